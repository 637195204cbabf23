/*
 * Converts layout attribute strings for color and gravity into Android int values.
 */
package com.telmerex.util.xmlparser4view;

import android.view.Gravity;

public class ViewXmlUtilHelper {
	/**
	 * "#336699" gets opaque alpha as "ff336699", while eight digits keep their own alpha. Taking
	 * intValue of the Long keeps the low 32 bits, so opaque colors come out negative. Bad input is
	 * logged and gives 0.
	 */
	public static int getColor(String value){
		int result = 0;
		if(value.startsWith("#")){
			value = value.substring(1);
		}
		if(value.length()==6){
			value = "ff"+value;
		}
		try{
			result = Long.valueOf(value,16).intValue();
		}catch(NumberFormatException e){e.printStackTrace();}
		return result;
	}

	/** "center|left"这样的gravity串转成Gravity值 */
	public static int getGravity(String value){
		// Unknown parts are ignored; "center_vertical|right" gives CENTER_VERTICAL | RIGHT.
		int result = Gravity.NO_GRAVITY;
		for(String item:value.split("\\|")){
			if(item.equals("center")){
				result |= Gravity.CENTER;
			}else if(item.equals("center_vertical")){
				result |= Gravity.CENTER_VERTICAL;
			}else if(item.equals("center_horizontal")){
				result |= Gravity.CENTER_HORIZONTAL;
			}else if(item.equals("left")){
				result |= Gravity.LEFT;
			}else if(item.equals("right")){
				result |= Gravity.RIGHT;
			}else if(item.equals("top")){
				result |= Gravity.TOP;
			}else if(item.equals("bottom")){
				result |= Gravity.BOTTOM;
			}
		}
		return result;
	}
}
