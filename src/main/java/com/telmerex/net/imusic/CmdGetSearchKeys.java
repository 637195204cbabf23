/*
 * Defines the get_search_keys command: the Request adds nothing to the header, and the Response
 * returns a list of plain strings named searchKindList.
 */
package com.telmerex.net.imusic;

import java.util.List;

public class CmdGetSearchKeys {
	public static final String cmdId="get_search_keys";
	public Request request;
	public Response response;
	public CmdGetSearchKeys(){
		request=new Request();
		response=new Response();
	}
	public static class Request extends RequestHeader{
		
	}
	public static class Response extends ResponseHeader{
		public List<String> searchKindList;
	}
}
