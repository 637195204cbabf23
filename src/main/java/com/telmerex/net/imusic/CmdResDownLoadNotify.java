/*
 * Defines the res_download_notify command, which reports a resource by id and type and expects a
 * Response with no fields beyond its header.
 */
package com.telmerex.net.imusic;

public class CmdResDownLoadNotify {
	public static final String cmdId="res_download_notify";
	public Request request;
	public Response response;
	
	public CmdResDownLoadNotify()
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
