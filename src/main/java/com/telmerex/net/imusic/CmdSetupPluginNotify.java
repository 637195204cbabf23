/*
 * Describes the setup_plugin_notify exchange: the request adds an id, a type and an action string
 * to the request header, and the response has header fields only.
 */
package com.telmerex.net.imusic;


public class CmdSetupPluginNotify{
    
    public static class Request extends RequestHeader{
        
        public Integer id;
        
        
        public Integer type;
        
        
        public String action;
    }
    
    
    public static class Response extends ResponseHeader{
        
    }
    
    
    public static final String cmdId = "setup_plugin_notify";
    
    
    public Request request = new Request();
    
    
    public Response response = new Response();
}
