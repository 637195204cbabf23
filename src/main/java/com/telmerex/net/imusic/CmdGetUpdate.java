/*
 * Defines the get_update command: the Request adds no fields beyond the header, and the Response
 * lists ModuleInfo entries in moduleList.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.ModuleInfo;

import java.util.List;

public class CmdGetUpdate {
	public static final String cmdId="get_update";
	public Request request;
	public Response response;
	
	public CmdGetUpdate()
	{
		request=new Request();
		response=new Response();
	}	
	
	public static class Request extends RequestHeader
	{
		
	}
	public static class Response extends ResponseHeader
	{
		public List<ModuleInfo> moduleList;
	}
}
