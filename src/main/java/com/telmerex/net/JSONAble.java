/*
 * Converts an object to and from org.json JSONObject form.
 */
package com.telmerex.net;

import org.json.JSONObject;

public interface JSONAble {

    JSONObject toJSON(JSONObject object);
    void fromJSON(JSONObject object);
}
