/*
 * Applies TextView attributes by exact name and hands any other name to ViewParser.parser.
 */
package com.telmerex.util.xmlparser4view;

import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 解析TextView的属性:text,textSize,textColor,gravity,singleLine,其它交给ViewParser
 */
public class TextViewParse extends ViewParser {

	public TextViewParse(ViewXMLUtil.ParserContext ctx, TextView view) {
		super(ctx, view);
	}

	@Override
	public void parser(String name, String value) {
		TextView textView = (TextView) view;
		if(name.equals("text")){
			textView.setText(value);
		}else if(name.equals("textSize")){
			// A value ending in px sets raw pixels; any other value uses setTextSize's
			// scaled-pixel default.
			if(value.endsWith("px")){
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getIntValue(value));
			}else{
				textView.setTextSize(getIntValue(value));
			}
		}else if(name.equals("textColor")){
			textView.setTextColor(ViewXmlUtilHelper.getColor(value));
		}else if(name.equals("gravity")){
			textView.setGravity(ViewXmlUtilHelper.getGravity(value));
		}else if(name.equals("singleLine")){
			// Boolean.valueOf is true only for "true" in any case, so other values turn
			// single-line off; when it is on, long text ends in an ellipsis.
			textView.setSingleLine(Boolean.valueOf(value));
			if(Boolean.valueOf(value)){
				textView.setEllipsize(TextUtils.TruncateAt.END);
			}
		}else{
			super.parser(name, value);
		}
	}
}
