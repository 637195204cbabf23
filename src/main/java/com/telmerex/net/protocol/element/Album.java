/*
 * Plain holder of album fields, all public and nullable, with no methods or checks.
 */
package com.telmerex.net.protocol.element;

//专辑
public class Album {
	
	public Long resId;		
	public String resName;		        
	public String resPic;
	public String singer;		    
	public String language;		  
	public String resDesc;		
	public Byte resType;			    
	public String areaName;		
	public String publishTime;    

	
	
}
