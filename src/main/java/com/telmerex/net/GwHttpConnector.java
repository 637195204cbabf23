/*
 * Sends a command's request through the project's HttpClient and writes either the response text
 * or a status code and message back into the same command. The request URL is the command's URL
 * plus its GET parameters. For POST, the first File or byte array among the request data becomes
 * the body. For the get_mobile command on a ctwap network type, a stored config flag picks between
 * two connect calls, and a failed attempt clears that flag for later requests. The stream and the
 * client are released in the finally block.
 */
package com.telmerex.net;

import android.text.TextUtils;

import com.telmerex.net.client.HttpClient;
import com.telmerex.net.util.FileUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

public class GwHttpConnector implements IConnector {

    @Override
	public ICommand connector(ICommand command){
        conncet(command);
        return command;
    }
    /**
     * Exceptions anywhere in the try block are only printed, so a failure before setNetworkState
     * leaves the command's state as it was.
     */
    private void conncet(ICommand command){
        DataInputStream ds = null;
        HttpClient httpClient = null;
        String res = null;
        boolean isCtwapAPN = false;
        if("get_mobile".equals(command.getCmdId()) && "ctwap".equalsIgnoreCase(NetConfig.getStringConfig("networkType", ""))){
            isCtwapAPN = true;
        }
        // The stored flag defaults to true when never set, so the two-argument connect is used
        // until a failed attempt writes false.
        if(isCtwapAPN){
            isCtwapAPN = NetConfig.getBooleanConfig("ctwap_apn_success", true);
        }
        try {
            httpClient = new HttpClient();
            httpClient.setConnectionTimeout(NetConfig.getIntConfig("socketTimeout", 10000));
            String connectorType = command.getConnectorType();
            if(TextUtils.isEmpty(connectorType)){
                connectorType = "GET";
            }
            httpClient.setRequestMethod(connectorType);
            String requestUrl = command.getHttpUrl();
            if(requestUrl != null && requestUrl.contains("?")){
                requestUrl = requestUrl + "&" + command.getGETReqParams();
            }else if(requestUrl != null){
                requestUrl = requestUrl + "?" + command.getGETReqParams();
            }
            // Only POST attaches a body; other methods send no request data from this code.
            if(!connectorType.equals("GET")){
                if(connectorType.equals("POST")){
                    Map<String, Object> reqParams = command.getReqData();
                    if(reqParams != null && reqParams.size() > 0){
                        // the first file or byte array value becomes the request body
                        Object val = null;
                        // When several values qualify, the map's iteration order decides which one
                        // is sent.
                        for (String key : reqParams.keySet()){
                            val = reqParams.get(key);
                            if(val instanceof File){
                                httpClient.setRequestData(FileUtils.readFileToBytes((File)val));
                                break;
                            }else if(val.getClass().isArray()){
                                if(val.getClass().getComponentType() == Byte.TYPE || val.getClass().getComponentType() == Byte.class){
                                    httpClient.setRequestData((byte[])val);
                                    break;
                                }

                            }
                        }
                    }

                }
            }

            Log.info(">>>>>> GWRequest--"+connectorType+"--"+command.getCmdId()+":"+command.getHttpUrl());
            if(isCtwapAPN){
                httpClient.connect(requestUrl, true);
            }else{
                httpClient.connect(requestUrl);
            }
            httpClient.decodeResData();
            ds = httpClient.getDataInputStream();
            // Status codes from 1 to 399 count as success; 0, negative codes and anything from 400
            // up record the code with an error message.
            if(httpClient.getStatusCode()<400 && httpClient.getStatusCode()>0){
                res = httpClient.getJsonResData();
                // A success status with an empty body is still reported as a connection error,
                // carrying that status code.
                if(!TextUtils.isEmpty(res)){
                    command.setResResult(res);
                }else{
                    command.setNetworkState(String.valueOf(httpClient.getStatusCode()),"服务器连接异常");
                }
            }else{
                command.setNetworkState(String.valueOf(httpClient.getStatusCode()),"服务器连接异常");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            // The flag is cleared only on the ctwap path, and only when the command reports an
            // error after this attempt.
            if(isCtwapAPN){
                if(command.isError()){
                    // 接口访问失败
                    NetConfig.setConfig("ctwap_apn_success", false, false);
                }
            }
            if(ds!=null){
                try {
                    ds.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(httpClient!=null){
                httpClient.disconnect();
            }
        }
    }

}
