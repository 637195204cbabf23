/*
 * Plain holder of three nullable public fields, with no methods.
 */
package com.telmerex.net.protocol.element;

//文本
public class Text {
	
	public Long resId;		
	public String resName;		
	public Byte resType;			       
	
}
