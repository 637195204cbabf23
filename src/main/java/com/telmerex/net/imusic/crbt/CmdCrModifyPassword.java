/*
 * Pairs the command id "cr_modify_password" with a request carrying the new and old passwords, and
 * a response adding nothing to ResponseHeader.
 */
package com.telmerex.net.imusic.crbt;

import com.telmerex.net.imusic.RequestHeader;
import com.telmerex.net.imusic.ResponseHeader;

public class CmdCrModifyPassword {

    public static final String cmdId = "cr_modify_password";
    public Request request = new Request();
    public Response response = new Response();

    public static class Request extends RequestHeader {

        public String newPassword;
        public String oldPassword;
    }

    public static class Response extends ResponseHeader {

    }
}
