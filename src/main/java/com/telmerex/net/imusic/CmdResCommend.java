/*
 * Defines the res_commend command: a resource given by id and type is sent with a phone, nickname
 * and message, and only a header comes back. cacheTimeOut defaults to 6000.
 */
package com.telmerex.net.imusic;

public class CmdResCommend {
	public static final String cmdId="res_commend";
	public int cacheTimeOut=6000;
	public Request request;	
	public Response response;
	
	public CmdResCommend()
	{
		request=new Request();
		response=new Response();
	}
	public static class Request extends RequestHeader
	{
		public Long resId;
		public Integer resType;
		public String phone	;
		public String nickName;
		public String message;
	}
	public static class Response extends ResponseHeader
	{
		
	}
}
