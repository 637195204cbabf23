/*
 * Record linking a module to the place its shortcut sits, such as the value main, with a deadline
 * held as a long.
 */
package com.telmerex.module.db.entity;

import com.telmerex.module.db.EntityBase;

public class ShortcutEntity extends EntityBase{

	public static final String LOCATION_MAIN="main";
	
	public ModuleEntity plugin;
	/**
	 * 快捷方式所在位置：比如主界面
	 */
	public String location;
	/**
	 * 最后期限
	 */
	public long deadline;
}
