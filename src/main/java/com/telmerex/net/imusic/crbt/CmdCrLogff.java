/*
 * Pairs the command id "cr_logff" with a request carrying a password and a response that adds
 * nothing to ResponseHeader.
 */
package com.telmerex.net.imusic.crbt;

import com.telmerex.net.imusic.RequestHeader;
import com.telmerex.net.imusic.ResponseHeader;

public class CmdCrLogff {

    public static final String cmdId = "cr_logff";
    public Request request = new Request();
    public Response response = new Response();

    public static class Request extends RequestHeader {

        /**
         * This is held as a plain String inside a public field.
         */
        public String password;
    }

    public static class Response extends ResponseHeader {

    }
}
