/*
 * Describes an installable plugin or upgrade package and converts it to and from org.json objects
 * through the JSONAble contract. fromJSON reads each scalar with a fallback default and rebuilds
 * the picture list. toJSON writes every field back under the same keys, so a round trip keeps the
 * key names aligned.
 */
package com.telmerex.net.imusic.element;

import com.telmerex.net.JSONAble;
import com.telmerex.net.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plugin implements JSONAble {
	public Long id;
	/**
	 * 客户端使用			版本编号用于确定是否需要升级
	 */
	public String action;
	//客户端使用	版本编号名称
	public String version;
	//客户端使用	下载地址
	public String url;
	/**
	 * 客户端使用			是否必要版本，true时，则必须升级，false时，则看用户是否确定升级，false时，用于提示用户是否升级
	 */
	public Boolean required;
	/**
	 * 显示使用	版本名称
	 */
	public String name;
	/**
	 * 提示			文本
	 */
	public String note;
	/**
	 * 描叙			文本
	 */
	public String describe;
	/**
	 * 图片地址		图片url地址
	 */
	public String logo;
	/**
	 *  客户端使用	文件大小，单位：字节
	 */
	public Long fileSize;

	/**
	 * 大图地址list
	 */
	public List<String> pics;
	
	/**
	 * Does nothing for a null root. A missing id or fileSize becomes 0, a missing required becomes
	 * false, and a missing string becomes null.
	 */
	@Override
	public void fromJSON(JSONObject jsonRoot) {
		if(jsonRoot!=null) {
			id = JSONUtil.getLong(jsonRoot, "id", 0L);
			action = JSONUtil.getString(jsonRoot, "action", null);
			version = JSONUtil.getString(jsonRoot, "version", null);
			url = JSONUtil.getString(jsonRoot, "url", null);
			required = JSONUtil.getBoolean(jsonRoot, "required", false);
			name = JSONUtil.getString(jsonRoot, "name", null);
			note = JSONUtil.getString(jsonRoot, "note", null);
			describe = JSONUtil.getString(jsonRoot, "describe", null);
			logo = JSONUtil.getString(jsonRoot, "logo", null);
			fileSize = JSONUtil.getLong(jsonRoot, "fileSize", 0L);

            // The pics list is replaced only when the array is present; otherwise it keeps its
            // earlier value. If reading one element throws, the entries read before it stay in the
            // list.
            JSONArray jsonPics = JSONUtil.getJSONArray(jsonRoot,"pics");
            if(jsonPics != null) {
                pics = new ArrayList<String>();
                try {
                    for (int i = 0; i < jsonPics.length(); i++) {
                        String pic = jsonPics.getString(i);
                        pics.add(pic);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
		}

	}

	
	@Override
	public JSONObject toJSON(JSONObject jsonRoot) {
		if(jsonRoot == null) jsonRoot = new JSONObject();

		try {
			jsonRoot.put("id", id);
			jsonRoot.put("action", action);
			jsonRoot.put("version", version);
			jsonRoot.put("url", url);
			jsonRoot.put("required", required);
			jsonRoot.put("name", name);
			jsonRoot.put("note", note);
			jsonRoot.put("describe", describe);
			jsonRoot.put("logo", logo);
			jsonRoot.put("fileSize", fileSize);

			// The pics key is always written, as an empty array when pics is null, so a reader of
			// the output always finds it.
			JSONArray jsonPics = new JSONArray();
			if(pics != null) {
				for(String pic : pics) {
					jsonPics.put(pic);
				}
			}
			jsonRoot.put("pics", jsonPics);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonRoot;
	}

}
