/*
 * Defines the get_plugin command: the Request carries one action string and the Response returns a
 * Plugin list in result. The constructor creates both objects.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.Plugin;

import java.util.List;

public class CmdGetPlugin {
	public static final String cmdId="get_plugin";
	public Request request;
	public Response response;
	
	public CmdGetPlugin()
	{
		request=new Request();
		response=new Response();
	}	
	
	public static class Request extends RequestHeader
	{
		public String action;
	}
	public static class Response extends ResponseHeader
	{
		public List<Plugin> result;
	}
}
