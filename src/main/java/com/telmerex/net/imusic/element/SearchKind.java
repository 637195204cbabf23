/*
 * Holds a search category's type id, sample keys and display name.
 */
package com.telmerex.net.imusic.element;

public class SearchKind {
	/**
	 * 类型id
	 */
	public Integer        type;
	
	/**
	 * 类型标签示例
	 */
	public String keys;
	
	/**
	 * 类型名称
	 */
	public String         name;
}
