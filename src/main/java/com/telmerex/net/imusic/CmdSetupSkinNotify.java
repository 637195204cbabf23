/*
 * Describes the setup_skin_notify exchange: the request adds an id, a type and a message to the
 * request header, and the response has header fields only.
 */
package com.telmerex.net.imusic;


public class CmdSetupSkinNotify{
    
    public static class Request extends RequestHeader{
        public Integer id;
        public Integer type;
        public String message;
        
    }
    
    
    public static class Response extends ResponseHeader{
    }
    
    public static final String cmdId = "setup_skin_notify";
    
    
    public Request request = new Request();
    
    
    public Response response = new Response();
}
