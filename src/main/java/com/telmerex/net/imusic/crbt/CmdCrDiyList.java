/*
 * Pairs the command id "cr_diy_list" with a request that adds no fields and a response whose only
 * addition is a list of DiyRing entries.
 */
package com.telmerex.net.imusic.crbt;

import com.telmerex.net.imusic.RequestHeader;
import com.telmerex.net.imusic.ResponseHeader;
import com.telmerex.net.imusic.element.DiyRing;

import java.util.List;

public class CmdCrDiyList {
    
    public static final String cmdId = "cr_diy_list";
    public Request request = new Request();
    public Response response = new Response();

    public static class Request extends RequestHeader {

    }

    public static class Response extends ResponseHeader {
        
        /**
         * Nothing here creates the list, so it stays null until something assigns it.
         */
        public List<DiyRing> list;
    }
}
