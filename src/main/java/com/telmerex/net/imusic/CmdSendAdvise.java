/*
 * Holds the send_advise command's request, which adds an advise id and text to the shared request
 * header, and its header-only response.
 */
package com.telmerex.net.imusic;


public class CmdSendAdvise{
    
    public static class Request extends RequestHeader{
        public Integer adviseId;
        
        
        public String content;
    }
    
    
    public static class Response extends ResponseHeader{
        
    }
    
    
    public static final String cmdId = "send_advise";
    
    
    public Request request = new Request();
    
    
    public Response response = new Response();
}
