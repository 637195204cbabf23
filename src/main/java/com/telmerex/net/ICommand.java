/*
 * Contract for one network request and its outcome: connectors read the command id, URL, connector
 * type, request data and GET parameter string, then write back either the response text through
 * setResResult or a code and message through setNetworkState.
 */
package com.telmerex.net;

import java.util.Map;

/**
 * network data command base interface
 */
public interface ICommand {
	/**
	 * 交易ID
	 */
	public String getCmdId();
	/**
	 *  本次交易标识
	 */
    public String getMarkID();
	/**
	 * http 请求地址
	 */
	public String getHttpUrl();

    /**
     * 连接器类型
     */
    public String getConnectorType();
	/**
	 * 请求数据
	 */
	public Map<String, Object> getReqData() throws Exception;
    /**
     * 请求get参数
     */
    public String getGETReqParams()  throws Exception;

	/**
	 * 返回结果
	 */
	public void setResResult(String resData) throws Exception;
    public void appendReqParams(String key, Object val);

    /**
     * 返回状态代码
     */
    public String getResCode();


    public String getResInfo();

    /**
     * 判断返回是否出错
     */
    public boolean isError();
    public void setNetworkState(String code, String message);
}
