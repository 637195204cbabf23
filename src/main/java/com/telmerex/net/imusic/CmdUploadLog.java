/*
 * Bundles command 11. Its request holds its own RequestHeader plus a log count and a list of log
 * lines. The response is null until assigned, and cacheTimeOut is 6000.
 */
package com.telmerex.net.imusic;

import java.util.List;

public class CmdUploadLog{

    public int cacheTimeOut = 6*1000;
    
    public static final int CMD = 11;

    public static class Request{
        
        public RequestHeader reqHeader = new RequestHeader();
        
        public Integer logNum;
        
        public List<String> log;
    }

    public Request request = new Request();

    public static class Response{
        public ResponseHeader resHeader;
    };

    public Response response;
}
