/*
 * Common reply header that maps resCode, resInfo, nextHtml and nextCommand to and from JSON;
 * command responses extend it and add their own keys on top.
 */
package com.telmerex.net.protocol;

import com.telmerex.net.JSONAble;
import com.telmerex.net.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * @Description 通用应答头
 */
public class ResponseCommon implements JSONAble {
    public int resCode;
    public String resInfo;
    public String nextHtml;
    public String nextCommand;

    @Override
    public JSONObject toJSON(JSONObject resJSon) {
        if(resJSon==null) {
            resJSon = new JSONObject();
        }
        try {
            resJSon.put("resCode",resCode);
            resJSon.put("resInfo",resInfo);
            resJSon.put("nextHtml",nextHtml);
            resJSon.put("nextCommand",nextCommand);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resJSon;
    }

    @Override
    public void fromJSON(JSONObject resJSon) {
        if(resJSon!=null) {
            // A missing resCode reads as 0 here, while CmdBase.parseRes treats the same reply as
            // "-1", an error; null fields passed to toJSON are left out of the object.
            this.resCode=JSONUtil.getInt(resJSon,"resCode",0);
            this.resInfo=JSONUtil.getString(resJSon,"resInfo",null);
            this.nextHtml=JSONUtil.getString(resJSon,"nextHtml",null);
            this.nextCommand=JSONUtil.getString(resJSon,"nextCommand",null);
        }
    }

}
