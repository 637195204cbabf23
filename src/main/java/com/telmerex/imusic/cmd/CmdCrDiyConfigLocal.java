/*
 * Describes the "cr_diy_config_local" command: a request carrying a resource id with start and end
 * times, paired with a response that returns a dialog element, both created with the command.
 */
package com.telmerex.imusic.cmd;

import com.telmerex.net.imusic.RequestHeader;
import com.telmerex.net.imusic.ResponseHeader;
import com.telmerex.net.imusic.element.DialogElement;

public class CmdCrDiyConfigLocal {
    public static final String cmdId = "cr_diy_config_local";

    public Request request = new Request();
    public Response response = new Response();

    public static class Request extends RequestHeader {
        public long resId;
        public long startTime;
        public long endTime;
    }

    public static class Response extends ResponseHeader {
        public DialogElement result;
    }
}
