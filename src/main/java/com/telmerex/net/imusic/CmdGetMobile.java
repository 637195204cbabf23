/*
 * Defines the get_mobile command as a plain data pair: a Request with platform, device
 * identifiers, user agent and client version, and a Response with one mobile string.
 */
package com.telmerex.net.imusic;

public class CmdGetMobile {
	public static final String cmdId="get_mobile";
	public Request request;
	public Response response;
	
	public CmdGetMobile()
	{
		request=new Request();
		response=new Response();
	}
	public static class Request extends RequestHeader
	{
		public Integer platformId;
		public String imei;
		public String imsi;
		public String ua;
		public String clientVer;
	}
	public static class Response extends ResponseHeader
	{
		public String mobile;
	}
}
