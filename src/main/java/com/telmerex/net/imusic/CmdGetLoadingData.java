/*
 * Defines the get_loading_data command: the Request sends an id, and the Response reports whether
 * newer content exists, along with its picture URL, text, and start and end dates. Both halves
 * convert to and from JSON and write header fields before their own.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.JSONAble;
import com.telmerex.net.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CmdGetLoadingData {		
	public static final String cmdId="get_loading_data";
	/**
	 * A per-instance public value defaulting to 6000, so callers may change it on each command
	 * object.
	 */
	public int cacheTimeOut=6000;
	public Request request;
	public Response response;	
	public CmdGetLoadingData()
	{
		request=new Request();
		response=new Response();		
	}	
	public static class Request extends RequestHeader implements JSONAble
	{
		public Integer id;
		@Override
		public JSONObject toJSON(JSONObject json) {
			if(json==null)
				json=new JSONObject();
			super.headerToJSON(json);
			try {
				json.put("id", this.id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}
		@Override
		public void fromJSON(JSONObject json) {
			super.headerFromJSON(json);
			this.id=JSONUtil.getInt(json, "id", 0);
		}
	}	
	public static class Response extends ResponseHeader implements JSONAble
	{		
		public boolean hasNew;
		public Integer id;
		public String picUrl;
		public String content;
		public String startDate;
		public String endDate;
		@Override
		public JSONObject toJSON(JSONObject json) {
			if(json==null)
				json=new JSONObject();
			super.headerToJSON(json);
			try {
				// hasNew is a primitive, so it is always written; null strings drop their keys.
				json.put("hasNew", this.hasNew);
				json.put("id", this.id);
				json.put("picUrl", this.picUrl);
				json.put("content", this.content);
				json.put("startDate", this.startDate);
				json.put("endDate", this.endDate);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}
		@Override
		public void fromJSON(JSONObject json) {
			// A null argument changes nothing. Otherwise absent keys fall back to false for
			// hasNew, 0 for id, and null for the four strings.
			if(json!=null){
				super.headerFromJSON(json);
				this.hasNew=JSONUtil.getBoolean(json, "hasNew", false);
				this.id=JSONUtil.getInt(json, "id", 0);
				this.picUrl=JSONUtil.getString(json,"picUrl", null);
				this.content=JSONUtil.getString(json,"content", null);
				this.startDate=JSONUtil.getString(json,"startDate", null);
				this.endDate=JSONUtil.getString(json,"endDate", null);
			}
		}
	}
}
