/*
 * Defines the res_present_ok command. Its Request has the same five fields as res_present (resId,
 * resType, phone, nickName, message), and its Response has only a header.
 */
package com.telmerex.net.imusic;

public class CmdResPresentOk {
	public static final String cmdId="res_present_ok";
	public Request request;
	public Response response;
	
	public CmdResPresentOk()
	{
		request=new Request();
		response=new Response();
	}	
	
	public static class Request extends RequestHeader
	{
		public Long resId;
		public Integer resType;
		public String phone;
		public String nickName;
		public String message;
		}
	public static class Response extends ResponseHeader
	{
		
	}
}
