/*
 * Describes the "res_purchase_local" command: a request giving a resource id, resource type and
 * purchase type, and a response carrying a dialog element and a resource URL string, both created
 * up front.
 */
package com.telmerex.imusic.cmd;

import com.telmerex.net.imusic.RequestHeader;
import com.telmerex.net.imusic.ResponseHeader;
import com.telmerex.net.imusic.element.DialogElement;

public class CmdResPurchaseLocal {
    public static final String cmdId = "res_purchase_local";

    public Request request = new Request();
    public Response response = new Response();

    public static class Request extends RequestHeader {
        public long resId;
        public int resType;
        public int purchaseType;
    }

    public static class Response extends ResponseHeader {
        public DialogElement result;
        public String resUrl;
    }
}
