/*
 * Defines the get_res_comments command, which fetches one page of Comment items for a resource id.
 * The Request gives resId, page number and page size. The Response carries the comment list plus
 * total rows, page number and total pages for further paging.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.Comment;

import java.util.List;

public class CmdGetResComments {
	public static final String cmdId="get_res_comments";
	public Request request;
	public Response response;
	
	public CmdGetResComments()
	{
		request=new Request();
		response=new Response();
	}
	public static class Request extends RequestHeader
	{
		public Long resId;		
		public Integer pageNum;
		public Integer maxRows;
		
	}
	public static class Response extends ResponseHeader
	{
		public List<Comment> list;
		public Integer totalRows;
		public Integer pageNum;
		public Integer totalPage;
	}
}
