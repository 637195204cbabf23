/*
 * Base for protocol commands: a subclass supplies a command id plus request and response objects,
 * and this class turns the request into parameters and feeds the reply back in. getReqData
 * serializes the request, tags it with the command id under "method" and merges values added
 * through appendReqParams; getGETReqParams turns that map into a query string. setResResult parses
 * the reply text, records its code and message through parseRes and then fills the response
 * object. resCode and resMsg are written by both the reply path and setNetworkState, and isError
 * reads whichever was written last.
 */
package com.telmerex.net.protocol;

import android.util.Log;

import com.telmerex.net.ICommand;
import com.telmerex.net.JSONAble;
import com.telmerex.net.NetConfig;
import com.telmerex.net.util.DataConvertUtil;
import com.telmerex.net.util.JSONUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * @Description 此类需要完成一下功能 1.根据JSONAble参数自动生成标准输，出数据列表 2.根据JSONObject自动解析JSONAble数据结构
 */
public abstract class CmdBase implements ICommand {
	public static final String TAG = "CmdBase";
	/**
	 * Starts as "0", so isError is false until a reply or setNetworkState writes another code; a
	 * reply that fails to parse sets "-1".
	 */
	private String resCode = "0"; // 解析出来的，应答码；
	private String resMsg = "";
	/**
	 * Created lazily by appendReqParams; it stays null until the first call, which getReqData
	 * treats as nothing to merge.
	 */
	protected Map<String, Object> mAppendReqParams;

	@Override
	public abstract String getCmdId();
	/**
	 * 返回请求数据格式，请求数据是继承 JSONAble接口的
	 * 
	 * @return
	 */
	public abstract JSONAble getRequest();

	/**
	 * 返回应答数据格式，应答数据是继承 JSONAble接口的
	 * 
	 * @return
	 */
	public abstract JSONAble getResponse();
    /**
     * 返回请求参数
     * @return
     * @throws Exception
     */
    @Override
	public Map<String,Object> getReqData() throws Exception{
        JSONAble requestObject = getRequest();
        if(requestObject==null){
            throw new Exception("protocol is error,can't get the request object.");
        }
        JSONObject reqParam= requestObject.toJSON(null);
        reqParam.put("method",getCmdId());
        // Appended values are written after "method" and the request fields, so an appended key
        // with the same name replaces the value already there.
        if(this.mAppendReqParams!=null){
            try {
                for(String key:this.mAppendReqParams.keySet()){
                    reqParam.put(key,this.mAppendReqParams.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "getGetParams:" + getCmdId());

        return DataConvertUtil.jsonToMap(reqParam);
    }
	/**
	 * URL 串中GET参数部分 GET 请求需要实现
	 * 
	 * @return
	 */
	@Override
	public String getGETReqParams() throws Exception {
        Map<String,Object> params=getReqData();
		return DataConvertUtil.mapToGetParams(params);
	}

	/**
	 * 将json 对象转换成 key=value&key=value&key=value
	 * 
	 * @param jsonObj
	 * @return
	 * @throws Exception
	 */
	public String jsonToGetParams(JSONObject jsonObj) throws Exception {
		// Joins pairs in keys() order with "&" and no trailing separator, e.g. {"a":"x","b":"y"}
		// gives "a=x&b=y"; values are written as they are, and an empty object gives "".
		StringBuilder sb = new StringBuilder();
		Iterator<String> iter = jsonObj.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			sb.append(key);
			sb.append("=");
			sb.append(jsonObj.getString(key));
			if (iter.hasNext()) {
				sb.append("&");
			}
		}
		return sb.toString();
	}

	/**
	 * @Description 获得请求参数
	 * @param reqParams
	 * @return
	 * @throws JSONException
	 */
	public JSONObject getPublicRequestParams(JSONObject reqParams)
			throws JSONException {
		if (reqParams == null) {
			reqParams = new JSONObject();
		}
		// Config keys with no value and a null default are put as null, which removes the key from
		// the object instead of storing it.
		reqParams.put("protocolCode", NetConfig.getStringConfig("protocolCode",
				"0"));
		reqParams.put("ua", NetConfig.getStringConfig("ua", null));

		reqParams.put("clientVer", NetConfig.getStringConfig("clientVer", null));
		reqParams.put("serviceCode", NetConfig.getStringConfig("serviceCode",
				null));

		reqParams.put("sid", NetConfig.getIntConfig("sid", 0));
		reqParams.put("sessionId",
				NetConfig.getStringConfig("sessionId", null));
		reqParams.put("format", "json");
		return reqParams;
	}

	/**
	 * 将应答数据写入到应答对象中
	 * 
	 * @param resData
	 */
	@Override
	public void setResResult(String resData) {
		System.out.println(resData);
		JSONObject json = null;
		// An empty reply leaves json null, so parseRes keeps the current code and the response's
		// fromJSON receives null.
		if (resData.length() > 0) {
			try {
				json = new JSONObject(resData);
			} catch (JSONException e) {
				e.printStackTrace();
				resCode = "-1";
			}
		}
		parseRes(json);
		// Runs after parseRes, so the response object is filled even when the reply carries an
		// error code.
		getResponse().fromJSON(json);
	}

	@Override
	public void appendReqParams(String key,Object value){
        if(this.mAppendReqParams==null){
            mAppendReqParams=new HashMap<String, Object>();
        }
        mAppendReqParams.put(key,value);
    }
	private void parseRes(JSONObject jsonRes){
		if (jsonRes != null) {
			// The code is kept as text here, and a reply without "resCode" counts as "-1", an
			// error.
			resCode = JSONUtil.getString(jsonRes, "resCode", "-1");
			resMsg = JSONUtil.getString(jsonRes, "resInfo", "");
		}
	}

	@Override
	public String getConnectorType() {
		return "GET";
	}

	@Override
	public void setNetworkState(String code, String message) {
		this.resCode = String.valueOf(code);
		this.resMsg = message;
	}

	@Override
	public boolean isError() {
		// Any code other than exactly "0" counts as an error, including the "-1" set for a reply
		// that failed to parse.
		return resCode.equals("0") == false;
	}

    @Override
    public String getResCode() {
        return resCode;
    }

    @Override
    public String getResInfo() {
        return resMsg;
    }

	@Override
	public String getHttpUrl() {
		return NetConfig.getStringConfig("httpUrl", null);
	}


    @Override
    public String getMarkID() {
        return this.getCmdId();
    }
}
