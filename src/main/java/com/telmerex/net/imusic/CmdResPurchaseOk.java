/*
 * Defines the res_purchase_ok command: its Request matches res_purchase field for field, and its
 * Response adds a resUrl string.
 */
package com.telmerex.net.imusic;

public class CmdResPurchaseOk {
	public static final String cmdId="res_purchase_ok";
	public Request request;
	public Response response;
	
	public CmdResPurchaseOk() {
		this.request=new Request();
		this.response=new Response();
	}
	
	public static class Request extends RequestHeader {
		/**
		 * These constants are separate copies of those in CmdResPurchase.Request, so changing one
		 * set does not change the other.
		 */
		public static final int PURCHASE_TYPE_NONE = 0;
		public static final int PURCHASE_TYPE_PRE_LISTEN = 1;
		public static final int PURCHASE_TYPE_DOWNLOAD = 2;		
		
		public Integer purchaseType;	// 购买类型 0未定义 1预听 2下载
		public Long resId;
		public Integer resType;
	}
	public static class Response extends ResponseHeader {
		public String resUrl;
	}

}
