/*
 * Pairs the command id "cr_diy_open_ok" with a request and a response that add no fields to their
 * headers.
 */
package com.telmerex.net.imusic.crbt;

import com.telmerex.net.imusic.RequestHeader;
import com.telmerex.net.imusic.ResponseHeader;

public class CmdCrDiyOpenOK {

    public final static String cmdId = "cr_diy_open_ok";
    public Request request = new Request();
    public Response response = new Response();

    public static class Request extends RequestHeader {
    }

    public static class Response extends ResponseHeader {

    }
}
