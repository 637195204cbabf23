/*
 * Common request header: on construction it copies protocol code, client version, sid, service
 * code, session id and format from NetConfig, and toJSON writes them into each request JSON that a
 * subclass builds on top of it. fromJSON reads the same keys plus "method" back, using null or 0
 * where a key is missing.
 */
package com.telmerex.net.protocol;

import com.telmerex.net.JSONAble;
import com.telmerex.net.Log;
import com.telmerex.net.NetConfig;
import com.telmerex.net.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * @Description 通用请求头
 * 包含了通讯层必须使用的协议头，所有返回的应答，都应该在应答中，返回协议头的内容；
 */
public class RequestCommon implements JSONAble {
    public String protocolCode;
    public String method;
    public String clientVer;
    public int sid;
    public String sessionId;
    public String serviceCode;
    public String format;
    /**
     * Values are read once, when the object is built; later NetConfig changes reach it only if
     * setNetConfig is called again.
     */
    public RequestCommon(){
        this.setNetConfig();
    }
    public void setNetConfig(){
        // Without an initialized NetConfig the error is logged and the fields stay null and 0, so
        // toJSON leaves the string keys out and sends sid as 0.
        if (!NetConfig.isInit()) {
            Log.error("联网参数初始化， RequestHeader 默认构造函数中初始化属性时netconfig 为null，请确保在联网之前，联网相关的配置已被初始化");
            return;
        }
        protocolCode = NetConfig.getStringConfig("protocolCode", "0");
        clientVer = NetConfig.getStringConfig("clientVer", "");
        sid = NetConfig.getIntConfig("sid", 0);
        serviceCode = NetConfig.getStringConfig("serviceCode", "0");
        sessionId = NetConfig.getStringConfig("sessionId", "0");
        format = NetConfig.getStringConfig("format", "json");
    }

    @Override
    public JSONObject toJSON(JSONObject reqJSON) {
        if(reqJSON==null){
            reqJSON=new JSONObject();
        }
        try {
            // "method" is not written here; CmdBase.getReqData adds it from the command id.
            reqJSON.put("protocolCode",this.protocolCode);
            reqJSON.put("clientVer",this.clientVer);
            reqJSON.put("sid",this.sid);
            reqJSON.put("sessionId",this.sessionId);
            reqJSON.put("serviceCode",this.serviceCode);
            reqJSON.put("format",this.format);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reqJSON;
    }

    @Override
    public void fromJSON(JSONObject resHeader) {
        if(resHeader!=null) {
            this.protocolCode=JSONUtil.getString(resHeader, "protocolCode", null);
            this.method=JSONUtil.getString(resHeader, "method", null);
            this.clientVer=JSONUtil.getString(resHeader,"clientVer",null);
            this.sid=JSONUtil.getInt(resHeader,"sid",0);
            this.sessionId=JSONUtil.getString(resHeader,"sessionId",null);
            this.serviceCode=JSONUtil.getString(resHeader,"serviceCode",null);
            this.format=JSONUtil.getString(resHeader,"format",null);
        }
    }
}
