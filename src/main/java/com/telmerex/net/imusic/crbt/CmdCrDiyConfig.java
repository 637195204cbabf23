/*
 * Pairs the command id "cr_diy_config" with a request carrying a resource id plus start and end
 * times, and a response adding nothing to ResponseHeader.
 */
package com.telmerex.net.imusic.crbt;

import com.telmerex.net.imusic.RequestHeader;
import com.telmerex.net.imusic.ResponseHeader;

public class CmdCrDiyConfig {
    
    public final static String cmdId = "cr_diy_config";
    public Request request = new Request();
    public Response response = new Response();

    public static class Request extends RequestHeader {
        public Long resId;
        /**
         * Start and end are Long wrappers, so either stays null unless the caller sets it.
         */
        public Long startTime;
        public Long endTime;
    }

    public static class Response extends ResponseHeader {

    }
}
