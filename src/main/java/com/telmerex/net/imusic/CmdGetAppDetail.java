/*
 * App detail command identified by the number 13. The request sends only resId and an empty
 * RequestHeader. The response holds the app's package, entry, size, download URL, text, picture
 * list, score, counts and version fields, with its header as a field. response stays null until
 * assigned. cacheTimeOut is 6000 here, as in the other numbered commands.
 */
package com.telmerex.net.imusic;

import java.util.List;

/**
 * 游戏 / 软件 详细接口，获取
 * 
 */
public class CmdGetAppDetail {
	public static final int CMD = 13;
	public static class Request {
		public Long resId;
		public RequestHeader reqHeader = new RequestHeader();
	}
	public static class Response {
		public String appEntry;
		public String appPackage;
		public Integer appSize;
		public String appUrl;
		public String category;
		public Integer commentCount;
		public String description;
		public String keywords;
		public String logo;
		public List<String> picList;
		public String produce;
		public ResponseHeader resHeader;
		public Integer score;
		public String systemVersion;
		public Integer totalCount;
		public String updateTime;
		public String version;
		public Integer weekCount;
		public Integer yesterdayCount;
		public Integer appId;
		public String applicationName;
		public Integer appType;
	}
	public int cacheTimeOut = 6000;
	public Request request = new Request();
	public Response response;
}
