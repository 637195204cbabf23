/*
 * Sets RelativeLayout gravity through ViewXmlUtilHelper.getGravity when the name is exactly
 * gravity; every other attribute reaches ViewParser.parser unchanged.
 */
package com.telmerex.util.xmlparser4view;

import android.widget.RelativeLayout;

/**
 * 解析RelativeLayout的属性:gravity,其它交给ViewParser;子视图间的相对关系由ViewXMLUtil.dealRelationship处理
 */
public class RelativeLayoutParser extends ViewParser {

	public RelativeLayoutParser(ViewXMLUtil.ParserContext ctx, RelativeLayout view) {
		super(ctx, view);
	}

	@Override
	public void parser(String name, String value) {
		if(name.equals("gravity")){
			((RelativeLayout) view).setGravity(ViewXmlUtilHelper.getGravity(value));
		}else{
			super.parser(name, value);
		}
	}
}
