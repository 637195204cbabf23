/*
 * Plain holder of a plugin's action, version, name, description, icon and package size, with
 * toString rendering them as key:value pairs.
 */
package com.telmerex.module.db.entity;

public class MainPluginInfo {
	public String action;
	public String version;
	public String name;
	public String desc;
	public String icon;
	public long packageSize;
	
	@Override
	public String toString() {
		// String fields are wrapped in quotes and a null field prints as "null"; packageSize stays
		// unquoted and ends the text without a comma, e.g. ...icon:"a.png",packageSize:1024.
		StringBuilder sb=new StringBuilder();
		sb.append("action:\"").append(action).append("\",");
		sb.append("version:\"").append(version).append("\",");
		sb.append("name:\"").append(name).append("\",");
		sb.append("desc:\"").append(desc).append("\",");
		sb.append("icon:\"").append(icon).append("\",");
		sb.append("packageSize:").append(packageSize);
		return sb.toString();
	}
}
