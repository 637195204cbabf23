/*
 * Sets orientation to vertical only for the exact value "vertical" and to horizontal for anything
 * else, sets gravity through ViewXmlUtilHelper.getGravity, and passes every other name to
 * ViewParser.parser.
 */
package com.telmerex.util.xmlparser4view;

import android.widget.LinearLayout;

/**
 * 解析LinearLayout的属性:orientation,gravity,其它交给ViewParser
 */
public class LinearLayoutParse extends ViewParser {

	public LinearLayoutParse(ViewXMLUtil.ParserContext ctx, LinearLayout view) {
		super(ctx, view);
	}

	@Override
	public void parser(String name, String value) {
		LinearLayout layout = (LinearLayout) view;
		if(name.equals("orientation")){
			layout.setOrientation(value.equals("vertical") ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		}else if(name.equals("gravity")){
			layout.setGravity(ViewXmlUtilHelper.getGravity(value));
		}else{
			super.parser(name, value);
		}
	}
}
