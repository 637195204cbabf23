/*
 * Plain holder of singer fields, all public and nullable, with no methods.
 */
package com.telmerex.net.protocol.element;

//歌手
public class Singer {
	
	public Long resId;		    
	public String resName;		
	public String resDesc;		
	public Byte resType;			              
	public String resPic;		
	public String gender;		
	public String areaName;		
	
	
}
