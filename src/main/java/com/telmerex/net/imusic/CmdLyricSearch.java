/*
 * Defines the lyric_search command: the Request names a song and a singer, and the Response
 * returns a list of Lyric elements in result for that pair.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.Lyric;

import java.util.List;

public class CmdLyricSearch {
	public static final String cmdId="lyric_search";
	public Request request;
	public Response response;
	
	public CmdLyricSearch()
	{
		request=new Request();
		response=new Response();
	}	
	
	public static class Request extends RequestHeader
	{
		public String song;
		public String singer;
	}
	public static class Response extends ResponseHeader
	{
		public List<Lyric> result;
	}
}
