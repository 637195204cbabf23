package com.telmerex.util.xmlparser4view;

public class ViewXmlUtilHelper {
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
}
