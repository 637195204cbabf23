/*
 * Holds one parsed skin style: its name, parent, size, text and background colors, text size and
 * the background image names for each view state. ThemeXmlParser fills the public fields by
 * reflection, matching XML element names to field names, and clones a parent style before applying
 * a child's overrides. Int fields default to Integer.MIN_VALUE and most color fields to
 * Long.MIN_VALUE to mean "not set".
 */
package com.zenteza.crbtcool.ui.skin;

import java.lang.reflect.Field;

public class ThemeInfo implements Cloneable {

	public String name;
	public String parent;
	public String selector;
	public int width=Integer.MIN_VALUE;
	public int height=Integer.MIN_VALUE;
	/**
	 * Colors are long so any 32-bit ARGB value, even one with alpha 0xFF, stays non-negative and
	 * distinct from the Long.MIN_VALUE marker.
	 */
	public long textColor=-9223372036854775808l;
	public long textColor_normal=-9223372036854775808l;
	public long textColor_selected=-9223372036854775808l;
	public long textColor_pressed=-9223372036854775808l;
	public long textColor_focused=-9223372036854775808l;
	/**
	 * textColor_disenable, backgroundColor and backgroundColor_disenable default to 0 instead of
	 * the marker.
	 */
	public long textColor_disenable;
	public long backgroundColor;
	public long backgroundColor_focused=-9223372036854775808l;
	public long backgroundColor_normal=-9223372036854775808l;
	public long backgroundColor_pressed=-9223372036854775808l;
	public long backgroundColor_selected=-9223372036854775808l;
	public long backgroundColor_disenable;
	public String imageSource;
	public float textSize;
	public String backgroundImage;
	public String backgroundImage_focused;
	public String backgroundImage_pressed;
	public String backgroundImage_normal;
	public String backgroundImage_disenable;
	public String backgroundImage_selected;
	public String backgroundImage_checked;
	public String backgroundImage_tileMode;
	/**
	 * Copies every field one by one; a new field must also be added here, or styles that inherit
	 * through parent will lose it.
	 */
	@Override
	protected ThemeInfo clone() {
		ThemeInfo t = new ThemeInfo();
		t.backgroundImage = this.backgroundImage;
		t.backgroundImage_focused = this.backgroundImage_focused;
		t.backgroundImage_normal = this.backgroundImage_normal;
		t.backgroundImage_pressed = this.backgroundImage_pressed;
		t.backgroundImage_selected = this.backgroundImage_selected;
		t.backgroundImage_tileMode=this.backgroundImage_tileMode;
		t.backgroundImage_checked=this.backgroundImage_checked;
		t.backgroundImage_disenable=this.backgroundImage_disenable;
		t.height = this.height;
		t.imageSource = this.imageSource;
		t.name = this.name;
		t.parent = this.parent;
		t.selector = this.selector;
		t.width = this.width;
        t.backgroundColor = this.backgroundColor;
		
		t.backgroundColor_focused=this.backgroundColor_focused;
		t.backgroundColor_normal=this.backgroundColor_normal;
		t.backgroundColor_pressed=this.backgroundColor_pressed;
		t.backgroundColor_selected=this.backgroundColor_selected;
		t.backgroundColor_disenable=this.backgroundColor_disenable;
		t.textSize=this.textSize;
		t.textColor=this.textColor;
		t.textColor_focused=this.textColor_focused;
		t.textColor_normal=this.textColor_normal;
		t.textColor_pressed=this.textColor_pressed;
		t.textColor_selected=this.textColor_selected;
		t.textColor_disenable=this.textColor_disenable;
		return t;
	}

	// 列出所有字段的 name=value
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// getDeclaredFields lists only this class's fields, in no guaranteed order; since all are
		// public, get does not throw, and each pair ends with a comma, the last included.
		Field[] fs = this.getClass().getDeclaredFields();
		for (Field f : fs) {
			try {
				sb.append(f.getName()).append("=").append(f.get(this))
						.append(",");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
