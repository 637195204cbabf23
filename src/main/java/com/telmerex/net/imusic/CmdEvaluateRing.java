/*
 * Command "evaluate_ring", whose request sends resource id, type and evaType, and whose response
 * returns the two counts dingNum and caiNum.
 */
package com.telmerex.net.imusic;

public class CmdEvaluateRing {
	public static final String cmdId = "evaluate_ring";
	public static class Request extends RequestHeader{
		public Long resId;
		public Integer resType;
		public Integer evaType;
	}
	public Request request=new Request();
	public static class Response extends ResponseHeader{
		public Integer dingNum;
		public Integer caiNum;
	}
	public Response response=new Response();
}
