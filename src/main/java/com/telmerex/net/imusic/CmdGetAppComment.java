/*
 * App comment command identified by the number 14 instead of a string id. The request and response
 * hold their headers as fields rather than extending them. The request starts with an empty
 * RequestHeader, and the response stays null until something assigns it. It pages by page and
 * pageCount and returns CommentInfo items.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.CommentInfo;

import java.util.List;

/**
 * 游戏 评论接口，获取
 * 
 */
public class CmdGetAppComment {
	public static final int CMD = 14;
	public static class Request {
		public Long resId;
		public Integer page;
		public Integer pageCount;
		public RequestHeader reqHeader = new RequestHeader();
	}
	public static class Response {
		public Integer appId;
		public ResponseHeader resHeader;
		public Integer currentPage;
		public Integer totalPage;
		public List<CommentInfo> commentList;
	}
	public int cacheTimeOut = 6000;
	public Request request = new Request();
	public Response response;
}
