/*
 * Command "get_advise_list", which is paged. The request gives the page number and rows per page,
 * and the response returns that page's Advise list with the current page and total page count.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.Advise;

import java.util.List;

/**
 * 获取用户建议列表
 * **/
public class CmdGetAdviseList {

	public static final String cmdId = "get_advise_list";
	public static class Request extends RequestHeader{
	    public Integer pageNum;
	    public Integer maxRows;
	}
	public Request request=new Request();
	public static class Response extends ResponseHeader{
	    public List<Advise> results;
	    public Integer pageNum;
	    public Integer totalPage;
	}
	public Response response=new Response();
}
