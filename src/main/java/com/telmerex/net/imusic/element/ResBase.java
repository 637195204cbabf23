/*
 * Base record for catalog resources: id, type code, name, description, owning module and a list of
 * Action entries, with JSON conversion in both directions. Subclasses call these methods first and
 * then read or write their own keys. The static factory inspects each element's resType and builds
 * the matching subclass, so a mixed server list becomes typed objects.
 */
package com.telmerex.net.imusic.element;

import com.telmerex.net.JSONAble;
import com.telmerex.net.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResBase implements JSONAble {
	//资源类型
	public final static int RES_TYPE_CATALOG_BLANK = 10;
	/**
	 * The type codes are not contiguous. The factory below maps 32 and 10 to Catalog and 5 and 6
	 * to Ring, and maps each other code declared here to one class.
	 */
	public final static int RES_TYPE_COLOR_RING = 4;
	public final static int RES_TYPE_CATALOG_COLUMN = 32;
	public final static int RES_TYPE_SINGER = 54;
	public final static int RES_TYPE_ALBUM = 44;
	public final static int RES_TYPE_RING_VOICE = 5;
	public final static int RES_TYPE_RING_VEDIO = 6;
	public final static int RES_TYPE_TEXT = 3;
	public final static int RES_TYPE_CATEGORY = 70;
	public final static int RES_TYPE_APP = 65;
	public final static int RES_TYPE_RING_BOX = 33;
	public final static int RES_TYPE_RADIO = 80;

	

	//资源id
	public Long resId;
	//资源类型
	public int resType;
	//资源名称
	public String resName;
	//资源描叙
	public String resDesc;
	/**
	 * Null until fromJSON finds an actionList array; toJSON treats null as empty.
	 */
	public List<Action> actionList;
	//资源所属模块key
	public String moduleKey;
	//资源所属模块版本
	public String moduleVersion;


    /**
     * 解析资源集合
     */
    public static List<ResBase> getResListFormJSONArray(JSONArray jsonResList) {
        // The result is never null: a null or empty input array gives an empty list.
        List<ResBase> resList = new ArrayList<ResBase>();

        if (jsonResList != null) {
            for (int i = 0; i < jsonResList.length(); i++) {
                JSONObject jsonRes;
                int resType;
                // An element that is not an object, lacks resType, or holds it as something other
                // than an Integer throws here and is skipped.
                try {
                    jsonRes = (JSONObject) jsonResList.get(i);
                    Object objResType = jsonRes.get("resType");
                    resType = (Integer)objResType;
                } catch (Exception e) {
                    continue;
                }
                // Dispatch on the type code; a code with no branch, such as 0, drops the element
                // silently. Example: resType 5 builds a Ring, whose fromJSON reads the base keys
                // and then its own.
                if(resType == ResBase.RES_TYPE_CATALOG_COLUMN || resType == ResBase.RES_TYPE_CATALOG_BLANK) {
                    Catalog res = new Catalog();
                    res.fromJSON(jsonRes);
                    resList.add(res);

                } else if(resType == ResBase.RES_TYPE_RING_VEDIO || resType == ResBase.RES_TYPE_RING_VOICE) {
                    Ring res = new Ring();
                    res.fromJSON(jsonRes);
                    resList.add(res);

                }
                else if (resType == ResBase.RES_TYPE_ALBUM) {
                    Album res = new Album();
                    res.fromJSON(jsonRes);
                    resList.add(res);
                }
                else if (resType == ResBase.RES_TYPE_APP) {
                    App res = new App();
                    res.fromJSON(jsonRes);
                    resList.add(res);

                }
                else if (resType == ResBase.RES_TYPE_CATEGORY) {
                    Category res = new Category();
                    res.fromJSON(jsonRes);
                    resList.add(res);

                }
                else if (resType == ResBase.RES_TYPE_SINGER) {
                    Singer res = new Singer();
                    res.fromJSON(jsonRes);
                    resList.add(res);

                }

                else if (resType == ResBase.RES_TYPE_TEXT) {
                    Text res = new Text();
                    res.fromJSON(jsonRes);
                    resList.add(res);

                }

                else if (resType == ResBase.RES_TYPE_RING_BOX) {
                    RingBox res = new RingBox();
                    res.fromJSON(jsonRes);
                    resList.add(res);
                }

                else if (resType == ResBase.RES_TYPE_COLOR_RING) {
                    ColorRing res = new ColorRing();
                    res.fromJSON(jsonRes);
                    resList.add(res);
                } else if (resType == ResBase.RES_TYPE_RADIO) {
                    Radio res = new Radio();
                    res.fromJSON(jsonRes);
                    resList.add(res);
                }
            }
        }
		return resList;
	}

	@Override
	public JSONObject toJSON(JSONObject jsonRoot) {
		// Builds a fresh object when given null. Subclasses pass their own root, so all keys end
		// up together.
		if(jsonRoot == null) jsonRoot = new JSONObject();

		try {
			jsonRoot.put("resId", resId);
			jsonRoot.put("resType", resType);
			jsonRoot.put("resName", resName);
			jsonRoot.put("resDesc", resDesc);
			jsonRoot.put("moduleKey", moduleKey);
			jsonRoot.put("moduleVersion", moduleVersion);

			// actionList is always written, empty when the field is null, with each Action
			// serialized into its own new object.
			JSONArray jsonActionList = new JSONArray();
			if(actionList != null) {
				for(Action action : actionList) {
					JSONObject jsonAction = action.toJSON(null);
					jsonActionList.put(jsonAction);
				}
			}
			jsonRoot.put("actionList", jsonActionList);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonRoot;
	}


	@Override
	public void fromJSON(JSONObject jsonRoot) {
		if(jsonRoot!=null) {
			// A missing resId becomes 0 and a missing resType becomes 0, a code that no factory
			// branch handles.
			resId = JSONUtil.getLong(jsonRoot,"resId",0L);
			resType = JSONUtil.getInt(jsonRoot,"resType",0);
			resName = JSONUtil.getString(jsonRoot,"resName",null);
			resDesc = JSONUtil.getString(jsonRoot,"resDesc",null);
			moduleKey = JSONUtil.getString(jsonRoot,"moduleKey",null);
			moduleVersion = JSONUtil.getString(jsonRoot,"moduleVersion",null);

			JSONArray jsonActionList = JSONUtil.getJSONArray(jsonRoot,"actionList");
			// The action list is rebuilt only when the array exists. Elements that fail to read
			// are skipped, so the list may be shorter than the array.
			if(jsonActionList != null) {
				actionList = new ArrayList<Action>();
				for(int i = 0; i < jsonActionList.length(); i++) {
					JSONObject jsonAction = null;
					try {
						jsonAction = (JSONObject)jsonActionList.get(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if(jsonAction != null) {
						Action action = new Action();
						action.fromJSON(jsonAction);
						actionList.add(action);
					}
				}
			}
		}
	}
}
