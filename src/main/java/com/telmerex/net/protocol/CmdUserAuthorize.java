/*
 * Command "user_authorize", which sends channel credentials and device details (screen size,
 * platform, identifiers, network type) and reads back protocolCode, serviceCode, sid and
 * sessionId, the same names RequestCommon reads from NetConfig. As with every CmdBase subclass,
 * the public request field is what getReqData serializes and the response field is what
 * setResResult fills. Request and Response each layer their own keys over the common header
 * handled by RequestCommon or ResponseCommon.
 */
package com.telmerex.net.protocol;

import com.telmerex.net.JSONAble;
import com.telmerex.net.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CmdUserAuthorize extends CmdBase{
    public Request request = new Request();
    public Response response = new Response();

    @Override
    public String getCmdId() {
        return "user_authorize";
    }

    @Override
    public JSONAble getRequest() {
        return this.request;
    }

    @Override
    public JSONAble getResponse() {
        return this.response;
    }

    public static class Request extends RequestCommon{
        public String channelId;
        public String channelPassword;
        /**
         * Sent as "ua" alongside the header fields; this is the request's own value, not the "ua"
         * config key that getPublicRequestParams reads.
         */
        public String ua;
        public int screenWidth;
        public int screenHeight;
        public String clientProps;
        public int platformId;
        public String imei;
        public String imsi;
        public String networkType;

        @Override
        public JSONObject toJSON(JSONObject reqJSON) {
            if(reqJSON==null){
                reqJSON=new JSONObject();
            }
            // The header is written first and these keys after it; the two sets of keys do not
            // overlap, so none is overwritten.
            super.toJSON(reqJSON);
            try {
                // String fields left null are removed from the object by put rather than sent as
                // null; the int fields are always sent, 0 when unset.
                reqJSON.put("channelId", channelId);
                reqJSON.put("channelPassword", this.channelPassword);
                reqJSON.put("ua", this.ua);
                reqJSON.put("screenWidth", this.screenWidth);
                reqJSON.put("screenHeight", this.screenHeight);
                reqJSON.put("clientProps", this.clientProps);
                reqJSON.put("platformId", this.platformId);
                reqJSON.put("imei", this.imei);
                reqJSON.put("imsi", this.imsi);
                reqJSON.put("networkType", this.networkType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return reqJSON;
        }

        @Override
        public void fromJSON(JSONObject reqJSON) {
            super.fromJSON(reqJSON);
            if(reqJSON!=null) {
                super.fromJSON(reqJSON);
                Iterator<String> iter = reqJSON.keys();
                String key;
                Object value;
                while (iter.hasNext()) {
                    try {
                        key = iter.next();
                        value=reqJSON.get(key);

                        // JSON nulls are skipped, so the matching field keeps its previous value.
                        if(value==null||value.toString().equals("null")){
                            continue;
                        }

                        // Any key ending in "channelId" matches, not only the exact name.
                        if(key.endsWith("channelId")) {
                            this.channelId=(String)value;
                        } else if(key.equals("channelPassword")) {
                            this.channelPassword=(String)value;
                        }
                        else if(key.equals("ua")){
                            this.ua=(String)value;
                        }
                        else if(key.equals("screenWidth")){
                            // Screen sizes must arrive as Integer values; any other type fails the
                            // cast, is caught and printed, and only that key is skipped.
                            this.screenWidth=(Integer)value;
                        }
                        else if(key.equals("screenHeight")){
                            this.screenHeight=(Integer)value;
                        }
                        else if(key.equals("clientProps")){
                            this.clientProps=(String)value;
                        }
                        else if(key.equals("imei")){
                            this.imei=(String)value;
                        }
                        else if(key.equals("imsi")){
                            this.imsi=(String)value;
                        }
                        else if(key.equals("networkType")){
                            this.networkType=(String)value;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static class Response extends ResponseCommon{
        public String protocolCode;
        public String serviceCode;
        public Number sid;
        public String sessionId;

        @Override
        public JSONObject toJSON(JSONObject resJSon) {
            if(resJSon==null) {
                resJSon = new JSONObject();
            }
            super.toJSON(resJSon);
            try {
                resJSon.put("protocolCode",protocolCode);
                resJSon.put("serviceCode",serviceCode);
                resJSon.put("sid",sid);
                resJSon.put("sessionId",sessionId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return resJSon;
        }

        @Override
        public void fromJSON(JSONObject resJSon) {
            if(resJSon!=null){
                super.fromJSON(resJSon);

                Iterator<String> iter = resJSon.keys();
                String key;
                Object value;
                while (iter.hasNext()) {
                    try {
                        key = iter.next();
                        value=resJSon.get(key);

                        // Null values and JSON nulls are skipped, leaving the field as it was.
                        if(value==null||value.toString().equals("null")){
                            continue;
                        }

                        // Any key ending in "protocolCode" is taken, not only the exact name.
                        if(key.endsWith("protocolCode")) {
                            this.protocolCode=(String)value;
                        } else if(key.equals("serviceCode")) {
                            this.serviceCode=(String)value;
                        }
                        else if(key.equals("sid")){
                            // sid is declared as Number but set only from an Integer; a Long or
                            // Double value fails the cast and leaves sid unchanged.
                            this.sid=(Integer)value;
                        }
                        else if(key.equals("sessionId")){
                            // Logs the value's runtime class ahead of the cast; a session id that
                            // is not a string fails the cast and sessionId stays unchanged.
                            Log.debug(" value type:"+value.getClass()+" value:"+value);
                            this.sessionId=(String)value;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
