/*
 * Defines the get_singer command: the Request identifies a singer by resId or by name, and the
 * Response returns one Singer element in result.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.Singer;

public class CmdGetSinger {
	public static final String cmdId="get_singer";
	public Request request;
	public Response response;
	
	public CmdGetSinger()
	{
		request=new Request();
		response=new Response();
	}
	
	public static class Request extends RequestHeader
	{
		public Long resId;
		public String singerName ;
	}
	public static class Response extends ResponseHeader
	{
		public Singer result;
	}
}
