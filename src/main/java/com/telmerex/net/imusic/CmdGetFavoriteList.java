/*
 * Defines the get_favorite_list command as a pair of objects: a Request carrying paging and
 * resource-type filters, and a Response holding one page of favorites as mixed ResBase items. Only
 * the Response converts to and from JSON. On writing, it puts the header fields first, then the
 * paging fields, then each item through its own toJSON. On reading, it picks a concrete ResBase
 * subclass for each array entry from that entry's numeric resType.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.JSONAble;
import com.telmerex.net.imusic.element.Album;
import com.telmerex.net.imusic.element.App;
import com.telmerex.net.imusic.element.Catalog;
import com.telmerex.net.imusic.element.Category;
import com.telmerex.net.imusic.element.ResBase;
import com.telmerex.net.imusic.element.Ring;
import com.telmerex.net.imusic.element.Singer;
import com.telmerex.net.imusic.element.Text;
import com.telmerex.net.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmdGetFavoriteList {
	public static final String cmdId = "get_favorite_list";
	public Request request;
	public Response response;
	
	public CmdGetFavoriteList(){
		request = new Request();
		response = new Response();
	}
	
	public static class Request extends RequestHeader{
		public Integer pageNum;
		public Integer maxRows;
		public Integer resType;
	}
	
	public static class Response extends ResponseHeader implements JSONAble{
		public Integer totalPage;
		public Integer pageNum;
		public List<ResBase> resList;

		/**
		 * Fills the object passed in, or a new one when null is passed, and returns it. A
		 * JSONException is printed and the partly filled object is still returned. org.json drops
		 * a key whose value is null, so an unset totalPage or pageNum is simply absent from the
		 * output.
		 */
		@Override
		public JSONObject toJSON(JSONObject json) {
			if(json==null)
				json=new JSONObject();
			super.headerToJSON(json);
			try {
				json.put("totalPage", this.totalPage);
				json.put("pageNum", this.pageNum);
				JSONArray jarry=new JSONArray();
				// Items keep their list order, and each one serializes into a fresh object of its
				// own.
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
			// A null argument leaves every field as it was. Otherwise resList is replaced by a new
			// list, so entries from an earlier call do not carry over.
			if(json!=null){
				super.headerFromJSON(json);
				this.totalPage=JSONUtil.getInt(json, "totalPage", 0);
				this.pageNum=JSONUtil.getInt(json, "pageNum", 0);
				this.resList=new ArrayList<ResBase>();
				JSONArray jArray=JSONUtil.getJSONArray(json, "resList");
				// A missing resList array leaves resList as an empty, non-null list.
				if(jArray!=null)
				for(int i=0;i<jArray.length();i++){
					JSONObject jsonItem;
					int type;
					// Entries that are not objects, lack resType, or hold it as something other
					// than an Integer (for example the string "5") throw here and are skipped.
					try{
						jsonItem=(JSONObject)jArray.get(i);
						type=(Integer)jsonItem.get("resType");
					}catch(Exception e){
						// skip entries without a readable resType
						continue;
					}
					ResBase resITem=null;
					// Dispatch on resType: 10 and 32 both map to Catalog, and 5 and 6 both map to
					// Ring; an entry with resType 44, for example, becomes an Album. Any value not
					// listed, such as 7, is dropped without error.
					if(type==10||type==32){//目录
						resITem=new Catalog();
						resITem.fromJSON(jsonItem);
						resList.add(resITem);
					}else if(type==5||type==6){//铃声
						resITem=new Ring();
						resITem.fromJSON(jsonItem);
						resList.add(resITem);
					}else if(type==44){//专辑
						resITem=new Album();
						resITem.fromJSON(jsonItem);
						resList.add(resITem);
					}else if(type==65){//应用
						resITem=new App();
						resITem.fromJSON(jsonItem);
						resList.add(resITem);
					}else if(type==54){//歌手
						resITem=new Singer();
						resITem.fromJSON(jsonItem);
						resList.add(resITem);
					}else if(type==70){//分类
						resITem=new Category();
						resITem.fromJSON(jsonItem);
						resList.add(resITem);
					}else if(type==3){//文本
						resITem=new Text();
						resITem.fromJSON(jsonItem);
						resList.add(resITem);
					}
				}
			}
		}
	}
}
