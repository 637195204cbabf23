/*
 * Defines the read_notify command, which sends a notification id as a String and gets back only a
 * header.
 */
package com.telmerex.net.imusic;

public class CmdReadNotify {
	public static final String cmdId="read_notify";
	public CmdReadNotify(){
		request=new Request();
		response=new Response();
	}
	public Request request;
	public Response response;	
	public static class Request extends RequestHeader{
		public String id;
	}
	public static class Response extends ResponseHeader{
		
	}
}
