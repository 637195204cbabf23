/*
 * Command "get_config" with an empty request body. The response carries the HTTP port and URL, a
 * string property map, tab index and index module key. topCatalogs has no access modifier, so only
 * code in this package can read it.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.Catalog;

import java.util.List;
import java.util.Map;

public class CmdGetConfig {

	public static final String cmdId = "get_config";
	public static class Request extends RequestHeader{
	}
	public Request request=new Request();
	public static class Response extends ResponseHeader{
		public Integer httpPort; 
		public Map<String,String> configProp;
		public Integer tabIndex;
		public String httpUrl;
		public String indexModuleKey;
		List<Catalog> topCatalogs;
	}
	public Response response=new Response();

	public int cacheTimeOut = 6000;//缓存时间
}
