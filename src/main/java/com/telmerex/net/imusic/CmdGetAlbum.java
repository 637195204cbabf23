/*
 * Command "get_album", whose request names the album by albumName and resId and whose response
 * holds one Album.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.Album;

public class CmdGetAlbum {
	public static final String cmdId = "get_album";
	
	public static class Request extends RequestHeader{
	    public String albumName;
	    public Long resId;
	}
	public Request request=new Request();
	public static class Response extends ResponseHeader{
		public Album result;
	}
	public Response response=new Response();
}
