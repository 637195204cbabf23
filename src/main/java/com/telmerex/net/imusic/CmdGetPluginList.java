/*
 * Defines the paged get_plugin_list command: the Request asks for a page number and a row count,
 * and the Response returns that page of Plugin items with the total page count and the page number
 * served.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.Plugin;

import java.util.List;

public class CmdGetPluginList {
	public static final String cmdId="get_plugin_list";
	public Request request;
	public Response response;
	
	public CmdGetPluginList()
	{
		request=new Request();
		response=new Response();
	}
	public static class Request extends RequestHeader
	{
		public Integer maxRows;
		public Integer pageNum;
	}
	public static class Response extends ResponseHeader
	{
		public List<Plugin> result;
		public Integer totalPage;
		public Integer pageNum;
		
	}
}
