/*
 * Record, built on EntityBase, of a module's name, package path, display name and description,
 * icon path, action, version, class name, numeric type and install date.
 */
package com.telmerex.module.db.entity;

import com.telmerex.module.db.EntityBase;

public class ModuleEntity extends EntityBase{
	public String name;
	public String packagePath;
	public String dispName;
	public String dispDesc;
	public String iconPath;
	public String action;
	public String version;
	public String className;
	public int moduleType;
	public String installDate;
}
