/*
 * Pairs the command id "cr_purchase_local" with a request carrying a resource id and a response
 * that returns a DialogElement describing a dialog to show.
 */
package com.telmerex.net.imusic.crbt;

import com.telmerex.net.imusic.RequestHeader;
import com.telmerex.net.imusic.ResponseHeader;
import com.telmerex.net.imusic.element.DialogElement;

public class CmdCrPurchaseLocal {
    public static final String cmdId = "cr_purchase_local";
    public Request request = new Request();
    public Response response = new Response();

    public static class Request extends RequestHeader {
        /**
         * This is a primitive long, unlike the Long resId of the other requests, so it defaults to
         * 0 and can never be null.
         */
        public long resId;
    }

    public static class Response extends ResponseHeader {
        public DialogElement result;
    }
}
