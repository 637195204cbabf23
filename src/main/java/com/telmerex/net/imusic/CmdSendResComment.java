/*
 * Pairs the send_res_comment request, which adds a resource id and comment text to the request
 * header, with a header-only response.
 */
package com.telmerex.net.imusic;


public class CmdSendResComment{
    
    public static class Request extends RequestHeader{
        public Long resId;
        
        public String content;
    }
    
    public static class Response extends ResponseHeader{

    }
    
    
    public static final String cmdId = "send_res_comment";
    
    
    public Request request = new Request();
    
    
    public Response response = new Response();

}
