/*
 * Command "get_advertise_list", whose request sends a catalogId and whose response returns a list
 * of Advertise elements on top of the shared header.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.Advertise;

import java.util.List;

/**
 * 获取广告列表API
 * **/
public class CmdGetAdvertiseList{
	public static final String cmdId = "get_advertise_list";
	public static class Request extends RequestHeader{
		public int catalogId;
	}
	public Request request=new Request();
	public static class Response extends ResponseHeader{
		public List<Advertise> result;
	}
	public Response response=new Response();

}
