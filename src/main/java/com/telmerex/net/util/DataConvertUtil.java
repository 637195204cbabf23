/*
 * Turns maps and JSON into request strings and parses text values. mapToGetParams joins each entry
 * as key=value, and getStringValue URL-encodes strings and Base64-encodes binary values. The get
 * helpers parse text and fall back to a caller-supplied default.
 */
package com.telmerex.net.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据转换类
 * 
 */
public class DataConvertUtil {
	

	/**
	 * 将map转化为get请求参数
	 * @param params
	 * @return
	 */
	public static String mapToGetParams(Map<String, Object> params) {
		 String strUrl = null;
		 // A null or empty map gives null, while a map holding only File values gives an empty
		 // string.
		 if(params != null && params.size() !=0){
			 StringBuilder buf = new StringBuilder();//使用StringBuilder比+效率更高
			 for (String key : params.keySet()) {//遍历所有参数
				 Object value=params.get(key);
				 if(value instanceof File){//对文件数据不做处理
					 continue;
				 }else{
					 // Keys are appended without encoding, and a value getStringValue cannot
					 // convert appears as the text null. For example, a=1 and b="x y" give
					 // a=1&b=x+y, in the map's iteration order.
					 buf.append(key).append("=");
					 buf.append(getStringValue(params.get(key))).append("&");
				 }
			 }
			 if(buf.length()>0){
				 buf.deleteCharAt(buf.length()-1);//去掉最后一个&符号
			 }
			 strUrl = buf.toString();
		}
		return strUrl;
	}
	
	/**
	 * 将json对象转换为Map
	 * @param jobj
	 * @return
	 */
	public static Map<String, Object> jsonToMap(JSONObject jobj){
		if(jobj == null){
			return null;
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		Iterator<String> iter = jobj.keys();
		String key = null;
		try {
			while (iter.hasNext()) {
				key = iter.next();
				params.put(key, jobj.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return params;
	}
	
	/**
	 * 获取String类型的值
	 * @param value
	 * @return
	 */
	public static String getStringValue(Object value){
		String strValue = null;
		if(value==null){
		}else if(value instanceof String){
			strValue = urlEncode((String)value);
		}else if( (value instanceof Integer)
				|| (value instanceof Float)
				|| (value instanceof Boolean)
				|| (value instanceof Long)
				|| (value instanceof Double)
				){
			strValue = String.valueOf(value);
		}else if (value instanceof byte[]){
			// Base64.DEFAULT inserts line breaks, and the URL encoding then escapes them along
			// with any padding and plus signs.
			strValue = urlEncode(Base64.encodeToString((byte[])value,Base64.DEFAULT));
		}else if(value instanceof File){
			byte[] datas = FileUtils.readFileToBytes((File)value);
			strValue =  urlEncode(Base64.encodeToString(datas,Base64.DEFAULT));
		}else if(value instanceof Bitmap ){
			ByteArrayOutputStream baos =new ByteArrayOutputStream();
			((Bitmap)value).compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] datas =baos.toByteArray();
			strValue =  urlEncode(Base64.encodeToString(datas,Base64.DEFAULT));
		}
		
		// Types not listed above, such as Short or Character, fall through and return null.
		return strValue;
	}

	private static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static int getInt(String strValue, int defaultValue) {
		int ret = defaultValue;
		if (strValue != null && strValue.trim().length() > 0) {
			try {
				// The value is not trimmed before parsing, so " 5" passes the blank check, fails
				// to parse, and yields the default.
				ret = Integer.valueOf(strValue);
			} catch (Exception ex) {
				ret = defaultValue;
			}
		}
		return ret;
	}

	public static long getLong(String strValue, Long defaultValue) {
		// The default is unboxed here, so it must not be null, even when strValue parses.
		long ret = defaultValue;
		if (strValue != null && strValue.trim().length() > 0) {
			try {
				ret = Long.valueOf(strValue);
			} catch (Exception ex) {
				ret = defaultValue;
			}
		}
		return ret;
	}

	public static boolean getBoolean(String strValue, Boolean defaultValue) {
		boolean ret = defaultValue;
		if (strValue != null && strValue.trim().length() > 0) {
			try {
				// Boolean.valueOf never throws: any text other than true, in any letter case,
				// becomes false, not the default.
				ret = Boolean.valueOf(strValue);
			} catch (Exception ex) {
				ret = defaultValue;
			}
		}
		return ret;
	}

	public static String getString(String strValue, String defaultValue) {
		String ret = defaultValue;
		if (strValue != null && strValue.trim().length() > 0) {
			// Returns the original untrimmed text; only blank or null input falls back to the
			// default.
			ret = strValue;
		}
		return ret;
	}
}
