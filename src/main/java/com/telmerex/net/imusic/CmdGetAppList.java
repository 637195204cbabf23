/*
 * App list command identified by the number 12. The request sends resId with an embedded header,
 * and the response, null until assigned, returns App elements.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.App;

import java.util.List;

/**
 * 游戏 / 软件 分类接口，获取
 * 
 */
public class CmdGetAppList {
	public static final int CMD = 12;
	public static class Request {
		public Long resId;
		public RequestHeader reqHeader = new RequestHeader();
	}
	public static class Response {
		public List<App> appList;
		public ResponseHeader resHeader;
	}
	public int cacheTimeOut = 6000;
	public Request request = new Request();
	public Response response;
}
