/*
 * Runs a command's request with the Apache HttpClient, choosing GET or POST from the command's
 * connector type, and returns the same command with its result or error state filled in. Each
 * request builds a fresh DefaultHttpClient whose connection and socket timeouts come from
 * NetConfig, 5000 and 10000 ms by default, and shuts its connection manager down afterwards. Both
 * request methods pass the response to parseResponse, which stores the body text and records the
 * status code otherwise.
 */
package com.telmerex.net;

import com.telmerex.net.util.DataConvertUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpConnector implements IConnector {

    @Override
	public ICommand connector(ICommand command) {
        // Matching is exact and case-sensitive; "post" or any other value returns the command with
        // no request made.
        if(command.getConnectorType().equals("POST")) {
            command = post(command);
        } else if(command.getConnectorType().equals("GET")) {
            command = get(command);
        }
        return command;
    }

    /**
     * 服务backend访问实现
     */
    public ICommand get(ICommand command) {
        // 定义一个HttpGet对象
        HttpGet httpRequest = null;
        // 定义HttpClient对象
        HttpClient httpClient = null;
        HttpResponse httpResponse = null;
        try {
            String uriAPI = command.getHttpUrl() + "?" + command.getGETReqParams();
            Log.info(">>>>>>>>>> request--" + command.getConnectorType() + "--" + command.getCmdId() + " >>>>>>>>>>\n" + command.getHttpUrl());
            httpRequest = new HttpGet(uriAPI);
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, NetConfig.getIntConfig("connectionTimeout", 5000));
            HttpConnectionParams.setSoTimeout(httpParameters, NetConfig.getIntConfig("socketTimeout", 10000));
            httpClient = new DefaultHttpClient(httpParameters);
            httpResponse = httpClient.execute(httpRequest);
            parseResponse(command, httpResponse);
        } catch (ClientProtocolException e) {
            command.setNetworkState("-1", "联网失败，请稍候重试");
            e.printStackTrace();
        } catch (IOException e) {
            command.setNetworkState("-1", "联网失败，请稍候重试");
            e.printStackTrace();
        } catch (Exception e) {
            command.setNetworkState("-1", "联网失败，请稍候重试");
            e.printStackTrace();
        } finally {
            // Runs whether or not the request succeeded, releasing the connections of this one-off
            // client.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return command;
    }

    /**
     * 解析请求返回的结果
     */
    private void parseResponse(ICommand command, HttpResponse httpResponse) {
        try {
            // Only exactly 200 stores a body; e.g. a 204 or 302 is recorded as a network error
            // carrying that code.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                // 获得响应信息
                InputStream is = httpResponse.getEntity().getContent();
                StringBuilder builder = new StringBuilder();
                try {
                    // Uses the platform default charset and drops line terminators while joining,
                    // so a multi-line body becomes one line.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line = reader.readLine();
                    while (line != null) {
                        builder.append(line);
                        line = reader.readLine();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
                String strJson = builder.toString();
                command.setResResult(strJson);
            } else {
                command.setNetworkState(String.valueOf(httpResponse.getStatusLine().getStatusCode()), "联网失败，请稍候重试");
            }
        } catch (Exception e) {
            // Exceptions here, including any from setResResult, are only printed and leave the
            // command's state unchanged.
            e.printStackTrace();
        }
    }

    /**
     * 功能描述:http post方式向服务器提交数据<br/>
     */
    public ICommand post(ICommand command) {
        // Request data values are converted to strings and sent as a URL-encoded form body; no
        // query string is added to the URL.
        HttpClient client = null;
        try {
            String uriAPI = command.getHttpUrl();
            Log.info(">>>>>>>>>> request--" + command.getConnectorType() + "--" + command.getCmdId() + " >>>>>>>>>>\n" + uriAPI);
            //定义HttpClient对象
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, NetConfig.getIntConfig("connectionTimeout", 5000));
            HttpConnectionParams.setSoTimeout(httpParameters, NetConfig.getIntConfig("socketTimeout", 10000));
            client = new DefaultHttpClient(httpParameters);
            HttpContext localContext = new BasicHttpContext();

            HttpPost httpPost = new HttpPost(uriAPI);
            try {
                Map<String, Object> reqParams = command.getReqData();
                // The capacity of 2 is only an initial size; the list grows with the map, and a
                // null or empty map sends an empty form.
                List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                if(reqParams != null && reqParams.keySet().size()>0){
                    String appValue = null;
                    for(String appKey : reqParams.keySet()){
                        appValue = DataConvertUtil.getStringValue(reqParams.get(appKey));
                        Log.debug("//// post key:" +appKey);
                        params.add(new BasicNameValuePair(appKey, appValue));
                    }
                }
                httpPost.setEntity(new UrlEncodedFormEntity(params));
                HttpResponse httpResponse = client.execute(httpPost, localContext);
                parseResponse(command, httpResponse);
            } catch (IOException e) {
                command.setNetworkState("-1", "联网失败，请稍候重试");
                e.printStackTrace();
            }
        } catch (Exception e) {
            command.setNetworkState("-1", "网络参数错误");
            e.printStackTrace();
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        return command;
    }

}
