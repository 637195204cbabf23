/*
 * Defines the search command, with SEARCH_TYPE constants 0 to 4 for the Request's type field. Both
 * halves convert to JSON and write header fields first. The Request can also be read back from a
 * raw JSON string, while the Response rebuilds its mixed ResBase list through
 * ResBase.getResListFormJSONArray.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.JSONAble;
import com.telmerex.net.imusic.element.ResBase;
import com.telmerex.net.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmdSearch {
	public static final String cmdId="search";
	public static final int SEARCH_TYPE_ALL=0;
	public static final int SEARCH_TYPE_SONG=1;
	public static final int SEARCH_TYPE_SINGGER=2;
	public static final int SEARCH_TYPE_ALBUM=3;
	public static final int SEARCH_TYPE_LYRIC=4;
	
	public Request request;
	public Response response;
	
	public CmdSearch(){
		this.request=new Request();
		this.response=new Response();
	}
	
	public static class Request extends RequestHeader implements JSONAble{	
		public Integer type;
		public String key;
		public Integer pageNum;
		public Integer maxRows;

		
		/**
		 * Fills the object passed in, or a new one for null, and returns it; a JSONException is
		 * printed and the partial object is returned.
		 */
		@Override
		public JSONObject toJSON(JSONObject json) {
			if(json==null)
				json=new JSONObject();
			super.headerToJSON(json);
			try {
				json.put("type", this.type);
				json.put("key", this.key);
				json.put("pageNum", this.pageNum);
				json.put("maxRows", this.maxRows);
			} catch (JSONException e) {
				e.printStackTrace();
			}		
			return json;
		}
		/**
		 * A null or empty string returns at once without touching any fields. Text that fails to
		 * parse is printed and also leaves the fields unchanged.
		 */
		public void fromJSON(String jsonData)
		{
			if((jsonData==null)||(jsonData.length()==0))
				return;
			try {
				JSONObject jsonObject=new JSONObject(jsonData);
				fromJSON(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		/**
		 * A null object changes nothing. Absent keys give 0 for type, pageNum and maxRows, and an
		 * empty string for key, so a missing type reads as SEARCH_TYPE_ALL.
		 */
		@Override
		public void fromJSON(JSONObject jsonObject) {
			if(jsonObject!=null)
			{
				super.headerFromJSON(jsonObject);
				this.type=JSONUtil.getInt(jsonObject, "type", 0);
				this.key=JSONUtil.getString(jsonObject, "key", "");
				this.pageNum=JSONUtil.getInt(jsonObject,"pageNum", 0);
				this.maxRows=JSONUtil.getInt(jsonObject, "maxRows", 0);
			}		
		}
	}
	public static class Response extends ResponseHeader implements JSONAble {			
		public Integer totalRows;
		public Integer pageNum;
		public Integer totalPage;		
		public List<ResBase> resList;
		
		@Override
		public JSONObject toJSON(JSONObject json) {
			if(json==null)
				json=new JSONObject();
			super.headerToJSON(json);
			// Same layout as the favorites response plus totalRows; items are written in list
			// order, each into a new object.
			try {
				json.put("totalPage", this.totalPage);
				json.put("pageNum", this.pageNum);
				json.put("totalRows", this.totalRows);
				JSONArray jarry=new JSONArray();
				for(ResBase item:resList){
					jarry.put(item.toJSON(null));
				}
				json.put("resList", jarry);
			} catch (JSONException e) {
				e.printStackTrace();
			}	
			return json;
		}
		@Override
		public void fromJSON(JSONObject json) {
			// A null argument leaves all fields as they were.
			if(json!=null){
				super.headerFromJSON(json);
				this.resList=new ArrayList<ResBase>();
				// Absent paging keys read as 0; for example, {"pageNum":2} gives pageNum 2,
				// totalPage 0 and totalRows 0.
				this.totalPage=JSONUtil.getInt(json, "totalPage", 0);
				this.totalRows=JSONUtil.getInt(json, "totalRows", 0);
				this.pageNum=JSONUtil.getInt(json, "pageNum", 0);
				JSONArray jArray=JSONUtil.getJSONArray(json, "resList");
				this.resList=ResBase.getResListFormJSONArray(jArray);
			}
		}
	}
}
