/*
 * Registration record tying a key and value, with extra params, to a main module under a path,
 * with helpers to build a file path from it and to copy or print it.
 */
package com.telmerex.module.db.entity;

import android.content.Context;

import com.telmerex.module.db.EntityBase;

public class RegEntity extends EntityBase {

	public String mainModule;
	public String path;
	public String key;
	public String value;
	public String params;

	public String getResPath(Context c, String fileName) {

		// path is appended straight after the files directory, so it needs its own leading slash;
		// e.g. files dir /data/x/files, path /res, key k1 and fileName a.png give
		// /data/x/files/res/k1/a.png.
		return c.getFilesDir().getAbsolutePath() + this.path+"/"+this.key+"/" + fileName;
	}

	@Override
	public RegEntity clone() {
		// Only the five fields set below are copied; id is left at whatever a new RegEntity starts
		// with.
		RegEntity r = new RegEntity();
		r.mainModule = this.mainModule;
		r.path = this.path;
		r.key = this.key;
		r.value = this.value;
		r.params = this.params;
		return r;
	}

	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder();
		sb.append("id:").append(this.id).append(",");
		sb.append("mainModule:\"").append(this.mainModule).append("\",");
		sb.append("path:\"").append(this.path).append("\",");
		sb.append("key:").append(this.key).append(",");
		sb.append("value:\"").append(this.value).append("\",");
		sb.append("params:\"").append(this.params).append("\",");
		return "RegEntity{"+sb.toString()+"}";
	}

}
