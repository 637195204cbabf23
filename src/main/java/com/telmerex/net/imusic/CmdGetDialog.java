/*
 * Holds a DialogElement response and an httpUrl, with no request part and no command id.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.DialogElement;

public class CmdGetDialog{
	public static class Response extends ResponseHeader{
		public DialogElement result;
	}
	public Response response=new Response();
	public String httpUrl;
}
