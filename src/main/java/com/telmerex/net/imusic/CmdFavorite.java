/*
 * Command "favorite", whose request carries the resource id and type, and whose response adds
 * nothing beyond the shared header.
 */
package com.telmerex.net.imusic;

public class CmdFavorite {
	public static final String cmdId = "favorite";
	public static class Request extends RequestHeader{
		public Long resId;
		public Integer resType;
	}
	public Request request=new Request();
	public static class Response extends ResponseHeader{
		
	}
	public Response response=new Response();
}
