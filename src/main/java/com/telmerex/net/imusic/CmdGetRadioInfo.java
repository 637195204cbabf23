/*
 * Defines the get_radio_info command, which pages through the Ring items of one radio. radioId and
 * maxRows are primitives that default to 0, while page is an Integer left null until set. The
 * Response reports total rows, total pages and the current page.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.Ring;

import java.util.List;

public class CmdGetRadioInfo {
	public static final String cmdId="get_radio_info";
	public Request request;
	public Response response;
	
	public CmdGetRadioInfo()
	{
		request=new Request();
		response=new Response();
	}
	public static class Request extends RequestHeader
	{
		public int radioId;
		public int maxRows;
		public Integer page;
	}
	public static class Response extends ResponseHeader
	{
		public List<Ring> result;		
		public Integer totalRows;
		public Integer totalPage;
		public Integer pageNum;		
	}
}
