/*
 * Pairs the command id "cr_purchase" with a request carrying one resource id and an empty
 * response; CmdCrPurchaseOk reuses both.
 */
package com.telmerex.net.imusic.crbt;

import com.telmerex.net.imusic.RequestHeader;
import com.telmerex.net.imusic.ResponseHeader;

public class CmdCrPurchase {

    public static final String cmdId = "cr_purchase";
    public Request request = new Request();
    public Response response = new Response();

    public static class Request extends RequestHeader {

        public Long resId;
    }

    public static class Response extends ResponseHeader {

    }
}
