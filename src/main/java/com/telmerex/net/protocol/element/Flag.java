/*
 * Five nullable Byte flags grouped as a plain public holder.
 */
package com.telmerex.net.protocol.element;

public class Flag {
	public Byte priceFlag;
	public Byte crFlag;
	public Byte listenFlag;		// 是否 在线听		     	
	public Byte downFlag;		// 是否 下载		     	
	public Byte crListenFlag;
	
}
