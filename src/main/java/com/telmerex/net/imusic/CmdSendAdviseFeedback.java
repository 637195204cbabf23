/*
 * Pairs the send_advise_feedback request, which adds a reply id and a feedback value to the
 * request header, with a response that has header fields only.
 */
package com.telmerex.net.imusic;


public class CmdSendAdviseFeedback{
    
    public static class Request extends RequestHeader{
        public Integer replyId;
        public Integer feedback;
        
    }
    
    
    public static class Response extends ResponseHeader{
    }
    
    public static final String cmdId = "send_advise_feedback";
    
    public Request request = new Request();
    
    public Response response = new Response();
}
