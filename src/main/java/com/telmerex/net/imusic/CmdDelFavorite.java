/*
 * Command "del_favorite", whose request carries the resource id and type on top of the shared
 * request header.
 */
package com.telmerex.net.imusic;

public class CmdDelFavorite {
	public static final String cmdId = "del_favorite";
	public static class Request extends RequestHeader{
		public Long resId;
		public int resType;
	}
	public Request request=new Request();
	public static class Response extends ResponseHeader{
		
	}
	public Response response=new Response();
}
