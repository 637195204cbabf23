/*
 * Defines the get_ring command, which looks up a ring either by resId and resType or by singer and
 * song names, together with a kind value. The Response is a flat record of names, pictures, lyric,
 * URLs, prices, counters, play times, a Flag, and lists of RingInfo and RingMessage.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.Flag;
import com.telmerex.net.imusic.element.PicInfo;
import com.telmerex.net.imusic.element.RingInfo;
import com.telmerex.net.imusic.element.RingMessage;

import java.util.List;

public class CmdGetRing {
	public static final String cmdId="get_ring";
	public Request request;
	public Response response;
	
	public CmdGetRing()
	{
		request=new Request();
		response=new Response();
	}	
	
	public static class Request extends RequestHeader
	{
		public Long  resId;
		public Integer resType;
		public String singer;
		public String song;
		public Integer kind;
	}
	public static class Response extends ResponseHeader
	{
		public Long resId;
		public String resName;
		public String songer;
		public String singger;
		public String album;
		public Integer resType;
		public List<PicInfo> pics;
		public String lyric;
		public String playInfoUrl;	
		public String crUrl;
		public String crPrice;
		public String dlPrice;
		public String fullListUrl;	
		public String fullDownloadUrl;
		/**
		 * Numeric fields are Integer objects, so a value never set reads as null rather than 0.
		 */
		public Integer limitTime;	
		public Integer dingNum;
		public Integer caiNum;
		public String describe;
		public Flag flag;
		public Integer crPlayTime;
		public Integer fullListenPlayTime;
		public Integer fullDownloadPlayTime;	
		public List<RingInfo> rings;
		public List<RingMessage> messages;
		public Integer finishTime;
	}
}
