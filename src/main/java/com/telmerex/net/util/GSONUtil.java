/*
 * Lazily creates one Gson on the first call and returns that same instance afterwards.
 */
package com.telmerex.net.util;

import com.google.gson.Gson;

/**
 * gson单例类；gson线程安全，可放心使用
 */
public class GSONUtil {
	private static Gson mGson;
	
	/**
	 * 获取gson单例
	 * @return
	 */
	public static Gson getGsonInstence(){
		if(mGson==null){
			mGson=new Gson();
		}
		return mGson;
	}
}
