/*
 * Pairs the command id "cr_present" with a request holding a message, nick name, phone and
 * resource id, the same fields as CmdCrCommend, plus an empty response.
 */
package com.telmerex.net.imusic.crbt;

import com.telmerex.net.imusic.RequestHeader;
import com.telmerex.net.imusic.ResponseHeader;

public class CmdCrPresent {

    public static final String cmdId = "cr_present";
    public Request request = new Request();
    public Response response = new Response();

    public static class Request extends RequestHeader {

        public String message;
        public String nickName;
        public String phone;
        public Long resId;
    }

    public static class Response extends ResponseHeader {

    }
}
