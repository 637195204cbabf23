/*
 * Defines the paged get_skin_list command: the Request gives a page size and page number, and the
 * Response returns that page of Skin items with the total page count and the page number served.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.Skin;

import java.util.List;

public class CmdGetSkinList {
	public static final String cmdId="get_skin_list";
	public Request request;
	public Response response;
	
	public CmdGetSkinList()
	{
		request=new Request();
		response=new Response();
	}
	
	public static class Request extends RequestHeader{
		public Integer maxRows;
		public Integer pageNum;
	}
	
	public static class Response extends ResponseHeader{
		public List<Skin> result;
		public Integer totalPage;
		public Integer pageNum;
	}
}
