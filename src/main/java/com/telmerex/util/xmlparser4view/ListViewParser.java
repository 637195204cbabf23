/*
 * Applies ListView attributes by exact name; divider is handled only for a value starting with
 * '#', and other divider values go to ViewParser.
 */
package com.telmerex.util.xmlparser4view;

import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

/**
 * 解析ListView的属性:divider(颜色),dividerHeight,cacheColorHint,其它交给ViewParser
 */
public class ListViewParser extends ViewParser {

	public ListViewParser(ViewXMLUtil.ParserContext ctx, ListView view) {
		super(ctx, view);
	}

	@Override
	public void parser(String name, String value) {
		ListView listView = (ListView) view;
		if(name.equals("divider") && value.startsWith("#")){
			// setDivider resets the height to the drawable's intrinsic height, which a
			// ColorDrawable lacks, so the current height is saved and put back.
			int height = listView.getDividerHeight();
			listView.setDivider(new ColorDrawable(ViewXmlUtilHelper.getColor(value)));
			listView.setDividerHeight(height);
		}else if(name.equals("dividerHeight")){
			listView.setDividerHeight(getPix(value));
		}else if(name.equals("cacheColorHint")){
			listView.setCacheColorHint(ViewXmlUtilHelper.getColor(value));
		}else{
			super.parser(name, value);
		}
	}
}
