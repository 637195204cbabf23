/*
 * Bundles command 15. Its request holds a RequestHeader plus a score, text and resource id, and
 * its response is null until assigned. cacheTimeOut is 6000.
 */
package com.telmerex.net.imusic;

public class CmdSendAppComment{
    
    public int cacheTimeOut = 6*1000;
    
    public static final int CMD = 15;
    
    public static class Request{
        
        public RequestHeader reqHeader = new RequestHeader();
        public Byte score;
        
        public String content;
        
        public Long resId;
    }
    
    public Request request = new Request();

    public static class Response{
        public ResponseHeader resHeader;
    };

    public Response response;
}
