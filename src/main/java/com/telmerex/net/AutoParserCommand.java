/*
 * Wraps an arbitrary command object and uses reflection to find its fields named request,
 * response, cmdId, cacheTimeOut, reqMethod and httpUrl, and its getMarkId method. prepare() must
 * run first, because it fills the field handles, reqFields and the fromJSON method that every
 * later step reads. getReqData and getGETReqParams build reqData once, from the request object's
 * field values plus appended parameters and a "method" entry set to cmdId. setResResult parses the
 * reply JSON into the response object and writes it back into the command object, then copies sid,
 * sessionId and businessId into NetConfig. isError, getResCode and getResInfo read the stored
 * reply unless setNetworkState has overridden them.
 */
package com.telmerex.net;

import android.text.TextUtils;

import com.telmerex.net.util.DataConvertUtil;
import com.telmerex.net.util.GSONUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自动命令更新器
 */
public class AutoParserCommand implements ICommand{
	public static final String TAG = "AutoParserCommand";
	/**
	 * 命令数据来源
	 */
	private Object cmdObject = null;
	/**
	 * 请求字段表
	 */
	public List<Field> reqFields = null;
	/**
	 * 请求参数集合
	 */
	public Map<String, Object> reqData = null;
	/**
	 * http提交地址
	 */
	public String reqHttpUrl = null;
	/**
	 * http请求方式：POST，GET
	 */
	public String reqMethod = "GET";
	/**
	 * 请求对象字段
	 */
	private Field fldRequest = null;
	/**
	 * 应答对象字段
	 */
	private Field fldResponse = null;
	/**
	 * 请求头参数对象
	 */
	private Field fldReqHeader = null;
	/**
	 * 调用请求头参数对象的方法
	 */
	private Method mthSetNetConfig = null;
	/**
	 * 指令的缓存时间控制值
	 */
	private int cacheTimeOut = 0;
	/**
	 * 参数对象字段
	 */
	private Field fldReqHdCmd = null;
	/**
	 * 网络请求对象
	 */
	private Object objRequest = null;
	/**
	 * 网络应答对象
	 */
	private Object objResponse = null;
	/**
	 * 网络请求对象
	 */
	private JSONObject jsonRequest = null;
	/**
	 * 网络应答对象
	 */
	private JSONObject jsonResponse = null;
	/**
	 * 处理网络反馈的方法
	 */
	private Method mthFromJson = null;
	/**
	 * 协议的命令号
	 */
	public String cmdId = "";
	/**
	 * 标识列表中的对象
	 */
	public String markId = "";
	/**
	 * 是否被用户设置了某种错误指配
	 */
	private boolean isUserSetErrorState = false;
	/**
	 * 用户设置的错误信息
	 */
	private String userResInfo = "";
	/**
	 * 用户设置的错误代码
	 */
	private String userResCode = "";
	/**
	 * 构造器
	 */
	private AutoParserCommand() {
	}
	/**
	 * 构造器
	 * @param cmdObject
	 */
	public AutoParserCommand(Object cmdObject) {
		this.cmdObject = cmdObject;
	}
	/**
	 * 返回命令对象
	 */
	public Object getCmdObject() {
		return this.cmdObject;
	}
	/**
	 * 获取业务对象
	 */
	public Object getObjResponse() {
		return this.objResponse;
	}
	/**
	 * 获取请求的对象
	 */
	public Object getObjRequest() {
		return this.objRequest;
	}
	/**
	 * 设置业务对象
	 */
	public void setObjResponse(Object resObject) {
		// The object is stored only when its runtime class equals the declared field type exactly,
		// so a subclass instance is silently ignored; failures of the reflective set are only
		// printed.
		if (resObject != null && this.fldResponse.getType().equals(
				resObject.getClass())) {
			if (this.fldResponse != null && resObject != null) {
				try {
					this.fldResponse.set(this.cmdObject, resObject);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * 准备数据
	 */
	public boolean prepare() {

		boolean __returnResult = false;

		if (this.cmdObject != null) {
			// reqFields is rebuilt on every prepare() call, so calling it twice does not duplicate
			// entries.
			this.reqFields = new ArrayList<Field>();

			Field[] flds = this.cmdObject.getClass().getDeclaredFields();
			
			for (Field fld : flds) {
				// Names are matched ignoring case, so a field called Request or REQUEST is treated
				// the same as request.
				if (fld.getName().equalsIgnoreCase("request")) {
					this.fldRequest = fld;
					try {
						this.objRequest = fld.get(this.cmdObject);
					} catch (Exception e) {
						e.printStackTrace();
					}
					this.reqFields = new ArrayList<Field>();
					// Collects the request class's own fields and then each superclass's fields;
					// these become the request parameter names.
					this.getAllField(this.objRequest.getClass(), reqFields);
				} else if (fld.getName().equalsIgnoreCase("response")) {
					this.fldResponse = fld;
					try {
						this.objResponse = fld.get(this.cmdObject);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Only methods declared directly on the response field's type are searched,
					// and the first one named fromJSON (ignoring case) wins; with none found,
					// setResResult falls back to GSON.
					Method[] methos = this.fldResponse.getType()
							.getDeclaredMethods();
					for (Method mth : methos) {
						if (mth.getName().equalsIgnoreCase("fromJSON")) {
							this.mthFromJson = mth;
							break;
						}
					}
				} else if(fld.getName().equalsIgnoreCase("cmdId")){
					try {
						this.cmdId = (String)fld.get(this.cmdObject);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if(fld.getName().equalsIgnoreCase("cacheTimeOut")){
					// The field must hold an int or Integer, because the value is cast and unboxed
					// here.
					this.cacheTimeOut = (Integer)this.getFieldValue(this.cmdObject, fld);
				} else if(fld.getName().equalsIgnoreCase("reqMethod")){
					this.reqMethod = (String)this.getFieldValue(this.cmdObject, fld);
				} else if(fld.getName().equalsIgnoreCase("httpUrl")){
					this.reqHttpUrl = (String)this.getFieldValue(this.cmdObject, fld);
				}
			}
			// getMarkId is called with no arguments and must return a String; only the first
			// declared method with that name (ignoring case) is used.
			Method mods[] = this.cmdObject.getClass().getDeclaredMethods();
			for(Method mod : mods){
				if(mod.getName().equalsIgnoreCase("getMarkId")){
					try {
						this.markId = (String)mod.invoke(this.cmdObject);
						android.util.Log.d("//", "//// get getMarkId:"+this.markId);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
			// Because && binds tighter than ||, this rejects a command without httpUrl that lacks
			// a request field, a response field or a cmdId, and a command with httpUrl that lacks
			// a response field. For example, httpUrl set with only a response field passes.
			if (this.reqHttpUrl == null
					&& (this.fldRequest == null || this.fldResponse == null 
							|| TextUtils.isEmpty(this.cmdId))
					|| this.reqHttpUrl != null && (this.fldResponse == null)) {
				System.out
						.print("Command object is error,does't containt request and response method, "
								+ "or request and response object is null");
			} else if(this.reqHttpUrl == null && TextUtils.isEmpty(this.cmdId)){
				Log.error("网络命令参数cmd号有误，请确保网络对象中包含正确的cmd号。");
			} else {
				__returnResult = true;
			}
		} else {
			System.out.println("module protocol:cmdObject is null");
		}
		return __returnResult;
	}

	/**
	 * 获取对象中所有字段包括子类中所有字段
	 * 
	 * @param cls
	 * @param list
	 */
	@SuppressWarnings("unchecked")
	private void getAllField(Class cls, List<Field> list) {
		Field[] flds = cls.getDeclaredFields();
		// The pattern accepts names made only of capitals and underscores, so constant-style
		// fields such as TAG or MAX_SIZE are kept out of the request parameters.
		Pattern ptn = Pattern.compile("[_A-Z]*");
		for (Field fld : flds) {
			if(!ptn.matcher(fld.getName()).matches()){
				list.add(fld);
			}
		}
		// The recursion stops at Object, whose generic superclass is null.
		if (cls.getGenericSuperclass() != null) {
			getAllField(cls.getSuperclass(), list);
		}
	}

	/**
	 * 获取字段对应的值
	 * 
	 * @param obj
	 * @param fld
	 */
	private Object getFieldValue(Object obj, Field fld) {
		// Returns null when either argument is null or the read fails, so callers that cast and
		// unbox the result must expect that.
		Object __returnResult = null;
		if (obj != null && fld != null) {
			try {
				__returnResult = fld.get(obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return __returnResult;
	}

	/**
	 * 设置对象中对应字段的值
	 * 
	 * @param obj
	 *            -- 需要操作的对象
	 * @param fld
	 *            -- 字段
	 * @param value
	 *            -- 值
	 */
	private void setFieldValue(Object obj, Field fld, Object value) {
		if (obj != null && fld != null) {
			try {
				fld.set(obj, value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setResResult(String strResponse) throws Exception {
		StringBuilder sb = new StringBuilder();
		Log.info("<<<<<< response " + this.getCmdId()+":"+ strResponse);
		// If the text is not a JSON object the constructor throws before anything else changes,
		// and the exception reaches the caller.
		this.jsonResponse = new JSONObject(strResponse);
		if (this.mthFromJson == null) {
			// GSON builds a fresh instance of the response field's declared type, which then
			// replaces whatever the command object held.
			this.objResponse = GSONUtil.getGsonInstence().fromJson(
					strResponse,
					this.fldResponse.getType());
			if (this.fldResponse != null) {
				try {
					this.fldResponse.set(this.cmdObject, this.objResponse);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {

			// newInstance needs an accessible no-argument constructor; an existing response object
			// is filled in place instead of being replaced.
			if (this.objResponse == null) {
				this.objResponse = this.fldResponse.getType().newInstance();
				this.mthFromJson.invoke(this.objResponse, jsonResponse);
				this.setObjResponse(this.objResponse);
			} else {
				this.mthFromJson.invoke(this.objResponse, jsonResponse);
			}
		}
		/**
		 * 处理请求的网络数据
		 */
		this.parserResHeader(this.objResponse);
	}

	/**
	 * 处理请求的网络数据
	 * 
	 * @param objResponse
	 */
	private void parserResHeader(Object objResponse) {

		if (this.jsonResponse == null) {
			Log.error("can't parse result data,the data is null");
		} else {
			try {
				if (this.jsonResponse.has("sid")) {
					int iSid = this.jsonResponse.getInt("sid");
					// A sid of zero is never stored, and an unchanged value is not written again.
					if (iSid!=0 && iSid != NetConfig.getIntConfig("sid", 0)) {
						NetConfig.setConfig("sid", iSid, true);
					}
				}
				if (this.jsonResponse.has("sessionId")) {
					String strSessionId = this.jsonResponse
							.getString("sessionId");
					// The stored sessionId is compared against a default of "0" when none is saved
					// yet.
					if (strSessionId != null
							&& !strSessionId.equals(NetConfig.getStringConfig(
									"sessionId", "0"))) {
						NetConfig.setConfig("sessionId", strSessionId, false);
					}
				}
				if (this.jsonResponse.has("businessId")) {
					int iBusinessId = this.jsonResponse.getInt("businessId");
					// Unlike sid, a businessId of zero is stored whenever it differs from the
					// saved value.
					if (NetConfig.getIntConfig("businessId", 0) != iBusinessId) {
						NetConfig.setConfig("businessId", iBusinessId, true);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getHttpUrl() {
		String strHttpUrl = "";
		// A per-command URL wins; when it is null or empty, the shared "httpUrl" setting from
		// NetConfig is used.
		if (this.reqHttpUrl == null || this.reqHttpUrl.length() == 0) {
			strHttpUrl = NetConfig.getStringConfig("httpUrl", "");
		} else {
			strHttpUrl = this.reqHttpUrl;
		}
		return strHttpUrl;
	}

	/**
	 * 准备请求数据
	 */
	private void prepareRequest() {
		if (this.objRequest != null) {
			// Keys are field names and values are read as they are now, null values included.
			this.reqData = this.getValuesFromFields(objRequest,
					this.reqFields);
		}
		if (this.reqData == null) {
			this.reqData = new HashMap<String, Object>();
		}
		/* ----- 追加数据 ----- */
		if (this.mAppendReqParams != null && this.mAppendReqParams.size() > 0) {
			Set<String> keys = this.mAppendReqParams.keySet();
			Iterator<String> iter = keys.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				// An appended key is skipped whenever it appears anywhere in the per-command URL.
				// With a URL ending in "?page=1", the key "page" is dropped, and so is any key
				// that is a substring of the URL text.
				if (this.reqHttpUrl == null
						|| !this.reqHttpUrl.contains(key)) {
					this.reqData.put(key, this.mAppendReqParams.get(key));
				}
			}
		}
		// Added last, so it overrides any request field or appended parameter also named "method".
		this.reqData.put("method", this.getCmdId());
	}

	/**
	 * 获取对象字段对应的值
	 * 
	 * @param obj
	 * @param flds
	 */
	private Map<String, Object> getValuesFromFields(Object obj,
			List<Field> flds) {
		Map<String, Object> __returnResult = null;
		if (obj != null && flds != null) {
			// A field that cannot be read is skipped, and the rest are still collected.
			__returnResult = new HashMap<String, Object>();
			for (Field fld : flds) {
				try {
					Object value = fld.get(obj);
					__returnResult.put(fld.getName(), value);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		return __returnResult;
	}

	/**
	 * 向JSONOBJECT中合并一个新的对象
	 * 
	 * @param srcJson
	 * @param strJson
	 */
	@SuppressWarnings("unchecked")
	private void JSONAppend(JSONObject srcJson, String strJson) {
		// Top-level keys of strJson overwrite same-named keys in srcJson; invalid JSON leaves
		// srcJson unchanged, because parsing happens before any put.
		if (srcJson != null && strJson != null && strJson.length() != 0) {
			try {
				JSONObject json = new JSONObject(strJson);
				Iterator<String> iter = json.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					Object value = json.get(key);
					srcJson.put(key, value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public JSONObject getPublicRequestParams(JSONObject pubParams)
			throws JSONException {
		// Fills the given object, or a new one when null, and returns it so calls can be chained.
		if (pubParams == null) {
			pubParams = new JSONObject();
		}
		pubParams.put("protocolCode",
				NetConfig.getStringConfig("protocolCode", "0"));
		pubParams.put("sid", NetConfig.getIntConfig("sid", 0));
		pubParams.put("sessionId", NetConfig.getStringConfig("sessionId", null));
		pubParams.put("format", "json");
		return pubParams;
	}

	/**
	 * 将json对象转成htto的get参数（name=value&name2=value2&...）字符串
	 * @param json
	 * @throws Exception
	 */
	public String jsonToGetParams(JSONObject json) throws Exception {
		// Keys are written unencoded and values are URL-encoded as UTF-8 from getString; the pairs
		// are joined with &, with no trailing separator. An empty object yields "".
		StringBuilder sb = new StringBuilder();
		Iterator<String> iter = json.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			sb.append(key);
			sb.append("=");
			sb.append(URLEncoder.encode(json.getString(key), "utf-8"));
			if (iter.hasNext()) {
				sb.append("&");
			}
		}
		return sb.toString();
	}
	
	public String getGETReqParams() throws Exception {
		// reqData is built only once, so parameters appended after the first call here or in
		// getReqData are not included.
		if (this.reqData == null) {
			this.prepareRequest();
		}
		String strParams = DataConvertUtil.mapToGetParams(this.reqData);
		Log.debug("request raw params:"+strParams);
		return strParams;
	}

	@Override
	public Map<String, Object> getReqData() {
		if (this.reqData == null) {
			this.prepareRequest();
		}
		return this.reqData;
	}
	/**
	 * -- 追加的数据集合
	 */
	protected Map<String, Object> mAppendReqParams;
	@Override
	public void appendReqParams(String key, Object obj) {
		// Appending the same key again replaces the earlier value; appended values override
		// request fields with the same name.
		if (this.mAppendReqParams == null) {
			this.mAppendReqParams = new HashMap<String, Object>();
		}
		this.mAppendReqParams.put(key, obj);
	}
	@Override
	public boolean isError() {
		// The default is an error, which covers the case where no reply has been parsed. Only a
		// resCode equal to "0" counts as success, whether it comes from setNetworkState or from
		// the reply JSON.
		boolean flag = true;
		if (this.isUserSetErrorState) {
			flag = this.userResCode.equals("0") ? false : true;
		} else {
			try {
				if (this.jsonResponse != null) {
					flag = this.jsonResponse.has("resCode")
							&& this.jsonResponse.getString("resCode").equals(
									"0") ? false : true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return flag;
	}
	@Override
	public String getResCode() {
		// Returns null before any reply is parsed or when the reply has no resCode, since
		// getString throws and the exception is caught here.
		String __returnResult = null;
		if (this.isUserSetErrorState) {
			__returnResult = this.userResCode;
		} else {
			try {
				if (this.jsonResponse != null) {
					__returnResult = this.jsonResponse.getString("resCode");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return __returnResult;
	}
	@Override
	public String getResInfo() {
		String __returnResult = null;
		if (this.isUserSetErrorState) {
			__returnResult = this.userResInfo;
		} else {
			try {
				if (this.jsonResponse != null) {
					__returnResult = this.jsonResponse.getString("resInfo");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return __returnResult;
	}
	@Override
	public String getConnectorType() {
		// Defaults to "GET" unless the command object's reqMethod field supplied a value;
		// ConnectorFactory compares it with SOCKET.
		return this.reqMethod;
	}
	@Override
	public String getMarkID() {
		return this.markId;
	}
	@Override
	public void setNetworkState(String userResCode, String userResInfo) {
		// Once set, the user state takes precedence in isError, getResCode and getResInfo for the
		// rest of this instance's life.
		this.isUserSetErrorState = true;
		this.userResCode = userResCode;
		this.userResInfo = userResInfo;
	}
	@Override
	public String getCmdId() {
		return this.cmdId;
	}
}
