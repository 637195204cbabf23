/*
 * Defines the get_notifies command: the Request adds nothing to the header and the Response holds
 * a list of Notification items. The constructor sets both fields even though they are declared
 * after it.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.imusic.element.Notification;

import java.util.List;

public class CmdGetNotifies {
	public static final String cmdId="get_notifies";
	public CmdGetNotifies(){
		request=new Request();
		response=new Response();
	}
	public Request request;
	public Response response;	
	public static class Request extends RequestHeader{
		
	}
	public static class Response extends ResponseHeader{
		public List<Notification> notifies;
	}
}
