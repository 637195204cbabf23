/*
 * Defines the hot_word_query command: the Request sends a keyword with a maximum row count, and
 * the Response returns the keyword with a list of result strings.
 */
package com.telmerex.net.imusic;

import java.util.List;

public class CmdHotWordQuery {
	public static final String cmdId = "hot_word_query";
	public CmdHotWordQuery(){
		request=new Request();
		response=new Response();
	}
	public Request request;
	public Response response;	
	public static class Request extends RequestHeader{
		public String keyword;
		public int maxRows;
	}
	public static class Response extends ResponseHeader{
		public String keyword;
		public List<String> result;
	}
}
