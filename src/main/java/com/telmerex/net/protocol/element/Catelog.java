/*
 * Extends the shared resource base with three string fields and mirrors its JSON round trip. In
 * each direction the base handles resId, resType, resName and resDesc first, then this class
 * handles its three extra keys on the same object.
 */
package com.telmerex.net.protocol.element;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内容栏目
 *
 */
public class Catelog extends ResBase {

    public String resPic;
    public String iconUrl;
    public String moduleKey;

    @Override
    public JSONObject toJSON(JSONObject jobj) {
        if (jobj == null) {
            jobj = new JSONObject();
        }

        super.toJSON(jobj);

        try {
            jobj.put("resPic", resPic);
            jobj.put("iconUrl", iconUrl);
            jobj.put("moduleKey", moduleKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj;
    }

    @Override
    public void fromJSON(JSONObject jobj) {
        if (jobj == null) {
            return;
        }
        super.fromJSON(jobj);

        // Walks every key a second time after the base pass. A non-string value makes the cast
        // throw, which is printed, and only that field is skipped.
        Iterator<String> iter = jobj.keys();
        String key = null;
        Object val = null;
        while (iter.hasNext()) {
            try {
                key = iter.next();
                val = jobj.get(key);
                if (key.equals("resPic")) {
                    this.resPic = (String) val;
                } else if (key.equals("iconUrl")) {
                    this.iconUrl = (String) val;
                } else if (key.equals("moduleKey")) {
                    this.moduleKey = (String) val;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


}
