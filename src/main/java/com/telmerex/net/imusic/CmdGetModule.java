/*
 * Defines the get_module command: the Request names a module by key and version, and the Response
 * carries a single element Module written with its full package name.
 */
package com.telmerex.net.imusic;

public class CmdGetModule {
	public static final String cmdId="get_module";
	public Request request;
	public Response response;
	
	public CmdGetModule()
	{
		request=new Request();
		response=new Response();
	}
	public static class Request extends RequestHeader
	{
		public String moduleKey;
		public String moduleVersion;
	}
	public static class Response extends ResponseHeader
	{
		public com.telmerex.net.imusic.element.Module module;
	}
}
