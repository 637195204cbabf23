/*
 * Defines the get_text command, which asks for the text of a resource by id and type; the Response
 * holds resId and resType alongside the text.
 */
package com.telmerex.net.imusic;

public class CmdGetText {
	public static final String cmdId="get_text";
	public Request request;
	public Response response;
	
	public CmdGetText()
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
		public Long resId;
		public Integer resType;
		public String text;
	}
}
