/*
 * Defines command number 1. Its Request wraps a RequestHeader instead of extending it, and its
 * Response holds a ResponseHeader, update details, and resource and search-kind lists with their
 * counts.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.ResInfo;
import com.telmerex.net.imusic.element.SearchKind;

import java.util.List;

public class CmdGetRoot {
	public int cacheTimeOut=6000;	
	public static final int CMD=1;
	
	public Request request;
	public Response response;
	
	/**
	 * Only request is created here; response stays null until a caller assigns it.
	 */
	public CmdGetRoot()
	{
		request=new Request();		
	}	
	
	public static class Request
	{
		public RequestHeader reqHeader=new RequestHeader();
	}
	public static class Response
	{
		public ResponseHeader resHeader;
		public String crbtStatus;
		public String mdn;
		public String notice;
		public byte updateStatus;
		public String updateUrl;
		public String openCrbtInfo;
		public String updateInfo;
		public String updateVer;
		public short resNum;
		public List<ResInfo> resList;
		public short searchKindNum;
		public List<SearchKind> searchKindList;
	}
}
