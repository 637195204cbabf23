/*
 * Defines the paged guess_user_like command, which returns Ring items. page is a nullable Integer
 * while maxRows is a primitive int defaulting to 0, and the Response adds total rows, total pages
 * and the page number.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.Ring;

import java.util.List;

public class CmdGuessUserLike {
	public static final String cmdId="guess_user_like";
	public Request request;
	public Response response;
	
	public CmdGuessUserLike()
	{
		request=new Request();
		response=new Response();
	}	
	
	public static class Request extends RequestHeader
	{
		public Integer page;		
		public int maxRows;
	}
	public static class Response extends ResponseHeader
	{
		public Integer totalRows;
		public Integer pageNum;
		public Integer totalPage;
		public List<Ring> result;
		
	}
}
