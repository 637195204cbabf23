/*
 * Base resource model that converts itself to and from org.json objects using four fields.
 * Subclasses call these methods first, then add their own keys.
 */
package com.telmerex.net.protocol.element;

import com.telmerex.net.JSONAble;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ResBase implements JSONAble {
    public static final Integer RES_TYPE_TEXT = 3;
    public static final Integer RES_TYPE_RING_VOICE = 5;
    public static final Integer RES_TYPE_RING_VEDIO =6;

    public static final Integer RES_TYPE_CATALOG_COLUMN = 32; //栏目
    public static final Integer RES_TYPE_CATALOG_BLANK = 10;

    public static final Integer RES_TYPE_ALBUM = 44;
    public static final Integer RES_TYPE_SINGER = 54;

    public static final Integer RES_TYPE_APP = 65;
    public static final Integer RES_TYPE_CATEGORY = 70;

    public Long resId;
    public int resType;
    public String resName; //资源名称
    public String resDesc;

    public JSONObject toJSON(JSONObject jobj) {
			if(jobj==null){
				jobj = new JSONObject();
			}
			
			try {
				// org.json drops a key whose value is null, so a null resId, resName or resDesc
				// leaves the key out rather than writing a null.
				jobj.put("resId", resId);
				jobj.put("resType", resType);
				jobj.put("resName", resName);
				jobj.put("resDesc", resDesc);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jobj;
		}
    
    public void fromJSON(JSONObject jobj) {
			if(jobj==null){
				return;
			}
			
			Iterator<String> iter = jobj.keys();
			String key = null;
			Object val = null;
			while (iter.hasNext()) {
				try {
					key = iter.next();
					val = jobj.get(key);
					// Matches any key ending in resId, not only resId itself. The Number cast
					// accepts either an Integer or a Long value.
					if(key.endsWith("resId")){
						this.resId = ((Number)val).longValue();
					}else if(key.equals("resType")){
						// Only an Integer value fits this cast; any other type throws, is printed,
						// and resType keeps its value.
						this.resType = (Integer)val;
					}else if(key.equals("resName")){
						this.resName = (String)val;
					}else if(key.equals("resDesc")){
						this.resDesc = (String)val;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
}
