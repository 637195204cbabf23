/*
 * Defines the push_user_authorize command, which sends one authorizeResult string. The Response
 * adds nothing to the header, and cacheTimeOut defaults to 6000.
 */
package com.telmerex.net.imusic;

public class CmdPushUserAuthorize {
	public static final String cmdId="push_user_authorize";
	public int cacheTimeOut=6000;
	public Request request;
	public Response response;
	
	public CmdPushUserAuthorize(){
		request=new Request();
		response=new Response();
	}
	
	public static class Request extends RequestHeader{
		public String authorizeResult;
	}
	
	public static class Response extends ResponseHeader{
		
	}
}
