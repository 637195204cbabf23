/*
 * Pairs the command id "batch_del_favorite" with a request naming resources and their shared type
 * as strings, and an empty response.
 */
package com.telmerex.net.imusic.element;

import com.telmerex.net.imusic.RequestHeader;
import com.telmerex.net.imusic.ResponseHeader;

/**
 * 批量删除收藏
 * 
 */
public class CmdBatchDelFavorite {

  public static final String cmdId = "batch_del_favorite";
  public Request request = new Request();
  public Response response = new Response();

  public static class Request extends RequestHeader {
    public String resId; // 资源ID,用英文逗号隔开
    public String resType; // 共同资源类型
  }
  public static class Response extends ResponseHeader {
    
  }
}
