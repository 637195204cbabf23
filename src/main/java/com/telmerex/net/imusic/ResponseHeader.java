/*
 * Holds the header fields every response carries, a result code, result text and next page or
 * command hints, with helpers the subclasses' toJSON and fromJSON call first.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseHeader {
	public int resCode;
	public String resInfo;
	
	 public String nextHtml;
	 
	 
	 public String nextCommand;
	 
	 
	 public JSONObject headerToJSON(JSONObject json){
		 if(json == null){
			 json = new JSONObject();
		 }
		try {
			json.put("resCode", this.resCode);
			json.put("resInfo", this.resInfo);
			json.put("nextHtml", this.nextHtml);
			json.put("nextCommand", this.nextCommand);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 return json;
	 }
	 
	 public void headerFromJSON(JSONObject json){
		 // A null json leaves the fields unchanged; otherwise a missing resCode becomes 0 and
		 // missing strings null.
		 if(json == null)return;
			 this.resCode = JSONUtil.getInt(json, "resCode", 0);
			 this.resInfo = JSONUtil.getString(json, "resInfo", null);
			 this.nextHtml = JSONUtil.getString(json, "nextHtml", null);
			 this.nextCommand = JSONUtil.getString(json, "nextCommand", null);
	 }
}
