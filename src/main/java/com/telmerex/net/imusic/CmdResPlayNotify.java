/*
 * Defines the res_play_notify command, which reports a resource by id and type; the Response has
 * nothing beyond its header.
 */
package com.telmerex.net.imusic;

public class CmdResPlayNotify {
	public static final String cmdId="res_play_notify";
	public Request request;
	public Response response;
	
	public CmdResPlayNotify()
	{
		request=new Request();
		response=new Response();
	}
	public static class Request extends RequestHeader
	{
		public Long resId;
		public Integer resType;
	}
	public static class Response extends ResponseHeader
	{
		
	}
}
