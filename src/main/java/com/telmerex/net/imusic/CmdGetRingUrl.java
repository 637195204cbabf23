/*
 * Defines the get_ring_url command: a ring chosen by resId or by singer and song, plus a kbps
 * rate, maps to a list of file entries with play time, size and URL.
 */
package com.telmerex.net.imusic;

import java.util.List;

public class CmdGetRingUrl {
	public static final String cmdId="get_ring_url";
	public Request request;
	public Response response;
	
	public CmdGetRingUrl()
	{
		request=new Request();
		response=new Response();
	}
	public static class Request extends RequestHeader
	{
		public int kbps;
		public Long resId;
		public String singer;
		public String song;
		public Integer type;
	}
	
	public static class Response extends ResponseHeader
	{
		public String singger;
		public String songer;
		public List<RingInfo> result;
	}
	
	/**
	 * This nested type is distinct from element.RingInfo, which CmdGetRing uses.
	 */
	public static class RingInfo
	{
		public int playTime;
		public String fileSize;
		public String url;
	}
}
