/*
 * Command "get_catalog", the one shown that fills in CmdBase and converts itself to and from JSON.
 * Request and Response each write or read the shared header through headerToJSON and
 * headerFromJSON first, then their own fields. getMarkId combines the command id with the
 * requested resId.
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

public class CmdGetCatalog extends CmdBase {

	public static class Request extends RequestHeader implements	JSONAble {

		public Long resId;// 分类ID
		public int resType;// 资源类型
		public int pageNum;// 用于分页
		public int maxRows;// 用于分页
		
		@Override
		public JSONObject toJSON(JSONObject obj) {
			if(obj==null){
				obj=new JSONObject();
			}
			super.headerToJSON(obj);
			try {
				obj.put("resId", resId);
				obj.put("resType", resType);
				obj.put("pageNum", pageNum);
				obj.put("maxRows", maxRows);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}
		
		public void fromJSON(String JsonStr){
			if(JsonStr!=null&&JsonStr.length()!=0){
				try {
					JSONObject obj =new JSONObject(JsonStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void fromJSON(JSONObject jsonObj) {
			if(jsonObj!=null){
				super.headerFromJSON(jsonObj);
				resId=JSONUtil.getLong(jsonObj, "resId", 0L);
				resType=JSONUtil.getInt(jsonObj, "resType", 0);
				pageNum=JSONUtil.getInt(jsonObj, "pageNum", 0);
				maxRows=JSONUtil.getInt(jsonObj, "maxRows", 0);
			}
		}

	}

	public static class Response extends ResponseHeader implements JSONAble {

		public int totalPage;// 总页数
		public int pageNum;// 当前页号
		public List<ResBase> resList;// 栏目列表

		@Override
		public JSONObject toJSON(JSONObject obj) {
			if(obj==null){
				obj=new JSONObject();
			}
			super.headerToJSON(obj);
			try {
				obj.put("totalPage", totalPage);
				obj.put("pageNum", pageNum);
				JSONArray jsonArray = new JSONArray();
				if (resList != null) {
					for (ResBase res : resList) {
						jsonArray.put(res.toJSON(null));
					}
				}
				obj.put("resList", jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}

		@Override
		public void fromJSON(JSONObject jsonObj) {
			if(jsonObj!=null){
				super.headerFromJSON(jsonObj);
				resList=new ArrayList<ResBase>();
				totalPage = JSONUtil.getInt(jsonObj, "totalPage", 0);
				pageNum =  JSONUtil.getInt(jsonObj, "pageNum", 0);
				JSONArray array = JSONUtil.getJSONArray(jsonObj, "resList");
				if (array != null) {
					resList=ResBase.getResListFormJSONArray(array);
					
				}
			}
		}
	}

	public Request request = new Request();

	public Response response = new Response();

	/**
	 * For example, resId 5 gives "get_catalog_5", and a null resId gives "get_catalog_null".
	 */
	public String getMarkId() {
		String string = null;
		string = cmdId + "_" + request.resId;
		return string;
	}
	public static final String cmdId = "get_catalog";

	@Override
	public String getCmdId() {
		return cmdId;
	}

	@Override
	public JSONAble getRequest() {
		return request;
	}

	@Override
	public JSONAble getResponse() {
		return response;
	}

}
