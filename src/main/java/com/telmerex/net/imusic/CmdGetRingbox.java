/*
 * Defines the get_ringbox command: the Request names a resource by a primitive long resId that
 * defaults to 0, and the Response returns one RingBox.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.RingBox;

public class CmdGetRingbox {
	public static final String cmdId="get_ringbox";
	public Request request;
	public Response response;
	
	public CmdGetRingbox()
	{
		request=new Request();
		response=new Response();
	}	
	
	public static class Request extends RequestHeader
	{
		public long resId;
	}
	public static class Response extends ResponseHeader
	{
		public RingBox result;
	}
}
