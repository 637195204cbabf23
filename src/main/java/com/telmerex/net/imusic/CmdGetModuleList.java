/*
 * Defines the get_module_list command, whose Request adds no fields to the header and whose
 * Response holds a list of element Module objects.
 */
package com.telmerex.net.imusic;

import java.util.List;

public class CmdGetModuleList {
	public static final String cmdId="get_module_list";
	public Request request;
	public Response response;
	public CmdGetModuleList()
	{
		request=new Request();
		response=new Response();
	}	
	public static class Request extends RequestHeader
	{
		
	}
	public static class Response extends ResponseHeader
	{
		public List<com.telmerex.net.imusic.element.Module> moduleList;
	}
}
