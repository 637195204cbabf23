/*
 * Holds the fields every request sends (protocol code, method, sid, session id, format, network
 * type). The constructor fills them from NetConfig, so NetConfig must be initialized before any
 * request is built. headerToJSON and headerFromJSON are the shared helpers that the subclasses'
 * toJSON and fromJSON call first.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.Log;
import com.telmerex.net.NetConfig;
import com.telmerex.net.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHeader {

	public RequestHeader() {
		setNetConfig();
	}

	public void setNetConfig() {
		// When NetConfig is not initialized, this logs an error and returns. sid stays 0,
		// protocolCode stays "1.0", and the String fields stay null.
		if (!NetConfig.isInit()) {
			Log.error("联网参数初始化， RequestHeader 默认构造函数中初始化属性时netconfig 为null，请确保在联网之前，联网相关的配置已被初始化");
			return;
		}
		this.protocolCode = NetConfig.getStringConfig("protocolCode", "0");
		this.sid = NetConfig.getIntConfig("sid", 0);
		this.sessionId = NetConfig.getStringConfig("sessionId", "0");
		this.format = NetConfig.getStringConfig("format", "json");
		this.networkType = NetConfig.getStringConfig("networkType", "");
	}

	public int sid;

	public String sessionId;
	/**
	 * setNetConfig never sets method; it changes only through headerFromJSON or direct assignment.
	 */
	public String method;
	public String format;


	public String networkType;
	
	/**
	 * The initializer runs before the constructor body, so "1.0" is replaced by the configured
	 * value, or by "0" if no value is configured, whenever NetConfig is ready.
	 */
	public String protocolCode = "1.0";

	public JSONObject headerToJSON(JSONObject json) {
		if (json == null) {
			json = new JSONObject();
		}
		try {
            json.put("protocolCode", protocolCode);
			json.put("method", method);
			json.put("sid", sid);
			json.put("sessionId", sessionId);
			json.put("format", format);
			json.put("networkType", networkType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;

	}

	public void headerFromJSON(JSONObject json) {
		if (json == null) {
			return;
		}
        // Unlike the constructor, a missing protocolCode here gives "", and missing String fields
        // get null.
        this.protocolCode = JSONUtil.getString(json, "protocolCode", "");
		this.method = JSONUtil.getString(json, "method", null);
		this.sid = JSONUtil.getInt(json, "sid", 0);
		this.sessionId = JSONUtil.getString(json, "sessionId", null);
		this.format = JSONUtil.getString(json, "format", null);
		this.networkType = JSONUtil.getString(json, "networkType", null);

	}

}
