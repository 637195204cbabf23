/*
 * Plain field holders for the weibo_search command: a keyword and paging limits on the request,
 * and on the response the page counts and a list of Weibo results, with no JSON conversion of
 * their own.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.Weibo;

import java.util.List;


public class CmdWeiboSearch{
    
    
    
    public static class Request extends RequestHeader{
        
        public String keyword;
        
        
        public Integer page;
        
        
        public Integer maxRows;

        
    }
    
    
    
    public static class Response extends ResponseHeader{
        
        public Integer totalPage;
        
        
        public Integer pageNum;
        
        
        public List<Weibo> result;
    }
    
    
    public static final String cmdId = "weibo_search";
    
    public Request request = new Request();
    
    public Response response = new Response();

}
