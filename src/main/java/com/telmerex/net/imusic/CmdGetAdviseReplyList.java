/*
 * Command "get_advise_reply_list", paged like the advise list. The request names the advise by
 * adviseId with page number and row count, and the response returns AdviseReply items with the
 * current page and total pages.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.AdviseReply;

import java.util.List;

/**
 * 获取用户建议回复列表
 * **/
public class CmdGetAdviseReplyList {
	
	public static final String cmdId = "get_advise_reply_list";
	
	public static class Request extends RequestHeader{
	    public Integer adviseId;
	    public Integer pageNum;
	    public Integer maxRows;
	}
	public Request request=new Request();
	public static class Response extends ResponseHeader{
		public List<AdviseReply> results;
	    public Integer pageNum;
	    public Integer totalPage;
	}
	public Response response=new Response();
}
