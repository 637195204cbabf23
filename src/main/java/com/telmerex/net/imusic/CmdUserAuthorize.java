/*
 * Models the user_authorize command. The request packs device, client and channel details,
 * together with the shared header fields, into JSON. The response reads back session identity, a
 * string config map and lists of actions, catalogs and plugins. Each toJSON begins with
 * headerToJSON and each fromJSON begins with headerFromJSON, and then handles its own keys. The
 * outer class returns request and response through the CmdBase getters and builds a mark id from
 * the command id, IMSI and session id. Bad values are printed with printStackTrace and skipped
 * rather than thrown.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.JSONAble;
import com.telmerex.net.Log;
import com.telmerex.net.imusic.element.Action;
import com.telmerex.net.imusic.element.Catalog;
import com.telmerex.net.imusic.element.Plugin;
import com.telmerex.net.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class CmdUserAuthorize extends CmdBase {



    public static class Request extends RequestHeader implements JSONAble{
        
        public String msid;
        
        public Long memory;
        
        public String cpu;
        
        public String locate;
        
        public String cellId;
        
        public String softVersion;
        
        public String appdata;
        
        public String serviceCode;
        
        public String ua;
        
        public String clientVer;
        
        public int screenWidth;
        
        public int screenHeight;
        
        public String clientProps;
        
        /**
         * toJSON writes this field, but neither the key loop nor the JSONUtil reads in fromJSON
         * assign it, so it keeps its current value on read.
         */
        public int platformId;
        
        public String imei;
        
        public String imsi;
        
        
        
        public String clientMD5;
        
        public String channelId;
        
        public String channelPassword;
        
        public String subChannelId;
        
        public void fromJSON(String saveStr){
            try{
                if(saveStr == null || saveStr.length() == 0){
                    return;
                }
                JSONObject json = new JSONObject(saveStr);

            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        @Override
        public JSONObject toJSON(JSONObject json){
            // Callers may pass null to get a new object, or pass an existing one so these keys are
            // merged into it; the same object is returned.
            if(json == null){
                json = new JSONObject();
            }
            try{
                // Header keys go in first. The later put of networkType writes the same inherited
                // field again, so its value does not change. With org.json, putting a null value
                // removes the key, so unset String fields are left out of the output.
                headerToJSON(json);
                json.put("channelId", channelId);
                json.put("channelPassword", channelPassword);
                json.put("subChannelId", subChannelId);
                json.put("serviceCode", serviceCode);
                json.put("ua", ua);
                json.put("clientVer", clientVer);
                json.put("screenWidth", screenWidth);
                json.put("screenHeight", screenHeight);
                json.put("clientProps", clientProps);
                json.put("platformId", platformId);
                json.put("imei", imei);
                json.put("imsi", imsi);
                json.put("networkType", networkType);
                json.put("msid", msid);
                // Two keys differ from their field names: softVersion is written as "softversion"
                // and locate as "locale". fromJSON reads the same two spellings.
                json.put("softversion", softVersion);
                json.put("appdata", appdata);
                json.put("memory", memory);
                json.put("cpu", cpu);
                json.put("locale", locate);
                json.put("cellId", cellId);
                json.put("clientMD5", clientMD5);
            }catch(JSONException e){
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public void fromJSON(JSONObject json){
            if(json == null){
                return;
            }
            // Header fields are read first, so the networkType branch in the loop below then
            // overwrites the value headerFromJSON set.
            headerFromJSON(json);
            // Each key is handled on its own, with its own try. A failed cast, for example
            // screenWidth arriving as the string "480", throws ClassCastException, which is
            // caught. That field keeps its old value and the loop goes on to the next key.
            Iterator<String> iter = json.keys();
            while(iter.hasNext()){
                try{
                    String key = iter.next();
                    Object value = json.get(key);
                    // The suffix test matches "channelId" itself. It does not match
                    // "subChannelId", which ends in "ChannelId" with a capital C, so that key
                    // falls through to its own equals branch.
                    if(key.endsWith("channelId")){
                        channelId = (String)value;
                    }else if(key.equals("channelPassword")){
                        channelPassword = (String)value;
                    }else if(key.equals("subChannelId")){
                        subChannelId = (String)value;
                    }else if(key.equals("serviceCode")){
                        serviceCode = (String)value;
                    }else if(key.equals("ua")){
                        ua = (String)value;
                    }else if(key.equals("clientVer")){
                        clientVer = (String)value;
                    }else if(key.equals("screenWidth")){
                        screenWidth = (Integer)value;
                    }else if(key.equals("screenHeight")){
                        screenHeight = (Integer)value;
                    }else if(key.equals("clientProps")){
                        clientProps = (String)value;
                    }else if(key.equals("imei")){
                        imei = (String)value;
                    }else if(key.equals("imsi")){
                        imsi = (String)value;
                    }else if(key.equals("networkType")){
                        networkType = (String)value;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            // Keys not handled in the loop are read through JSONUtil, passing null, or 0L for
            // memory, as the third argument.
            msid = JSONUtil.getString(json, "msid", null);
            softVersion = JSONUtil.getString(json, "softversion", null);
            appdata = JSONUtil.getString(json, "appdata", null);
            memory = JSONUtil.getLong(json, "memory", 0L);
            cpu = JSONUtil.getString(json, "cpu", null);
            locate = JSONUtil.getString(json, "locale", null);
            cellId = JSONUtil.getString(json, "cellId", null);
            clientMD5 = JSONUtil.getString(json, "clientMD5", null);
        }
    }
    


    public static class Response extends ResponseHeader implements JSONAble{
        public int sid;
        
        public String serviceCode;
        
        public String protocolCode;
        
        public Map<String,String> config;
        
        public List<Action> actionList;
        
        public List<Catalog> topCatalogs;
        
        public String sessionId;
        
        public List<Plugin> pluginList;
        public Integer businessId;
        
        
        
        public Response(){
        }

        @Override
        public JSONObject toJSON(JSONObject json){
            if(json == null){
                json = new JSONObject();
            }
            try{
                // Each list is written even when null, as an empty JSONArray. topCatalogs is
                // written under the singular key "topCatalog".
                headerToJSON(json);
                json.put("protocolCode", this.protocolCode);
                json.put("serviceCode", this.serviceCode);
                json.put("sid", this.sid);
                json.put("sessionId", this.sessionId);
                json.put("businessId", this.businessId);
                JSONArray array = new JSONArray();
                if(actionList != null){
                    for(Action action : actionList)
                        array.put(action.toJSON(null));
                }
                json.put("actionList", array);
                array = new JSONArray();
                if(topCatalogs != null){
                    for(Catalog catalog : topCatalogs)
                        array.put(catalog.toJSON(null));
                }
                json.put("topCatalog", array);
                array = new JSONArray();
                if(pluginList != null){

                    for(Plugin plugin : pluginList)
                        array.put(plugin.toJSON(null));
                }
                json.put("pluginList", array);
                JSONObject configJson = new JSONObject();
                // config must be non-null here; fromJSON always assigns a new map, so a response
                // that has been read can be written back out.
                for(String key : config.keySet()){
                    configJson.put(key, config.get(key));
                }
                json.put("config",configJson);
            }catch(JSONException e){
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public void fromJSON(JSONObject json){
            if(json == null){
                return;
            }
            headerFromJSON(json);
            Iterator<String> iter = json.keys();
            while(iter.hasNext()){
                try{
                    String key = iter.next();
                    Object value = json.get(key);
                    // org.json's JSONObject.NULL prints as "null", so JSON nulls, and also the
                    // literal string "null", are skipped and the field keeps its earlier value.
                    if(value == null || value.toString().equals("null")){
                        continue;
                    }
                    // endsWith accepts "protocolCode" and any key ending with it; the value
                    // replaces what headerFromJSON stored from the same key.
                    if(key.endsWith("protocolCode")){
                        protocolCode = (String)value;
                    }else if(key.equals("serviceCode")){
                        serviceCode = (String)value;
                    }else if(key.equals("sid")){
                        sid = (Integer)value;
                    }else if(key.equals("sessionId")){
                        // Logs the runtime type before the cast; a non-String sessionId makes the
                        // cast throw, and the catch below skips it.
                        Log.debug(" value type:"+value.getClass() + " value:"+value);
                        sessionId = (String)value;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            // If "actionList" is absent, actionList keeps its old value (null on a new Response);
            // if present, it is replaced by a new list.
            JSONArray array = JSONUtil.getJSONArray(json, "actionList");
            if(array != null){
                actionList = new ArrayList<Action>();
                for(int i = 0; i < array.length(); i++){
                    Action action = new Action();
                    try{
                        // An element that throws JSONException is left out, so the list can be
                        // shorter than the array.
                        JSONObject object = (JSONObject)array.get(i);
                        action.fromJSON(object);
                        actionList.add(action);
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }
            }
            // "topCatalogs" is tried first, then "topCatalog", which is the key toJSON writes, so
            // a response written by toJSON can be read back.
            array = JSONUtil.getJSONArray(json, "topCatalogs");
            if(array == null){
                array = JSONUtil.getJSONArray(json, "topCatalog");
            }
            if(array != null){
                topCatalogs = new ArrayList<Catalog>();
                for(int i = 0; i < array.length(); i++){

                    try{
                        Catalog catalog = new Catalog();
                        JSONObject item = (JSONObject)array.get(i);
                        catalog.fromJSON(item);
                        topCatalogs.add(catalog);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
            JSONObject obj = JSONUtil.getJSONObject(json, "config");
            // The map is replaced on every call, even when "config" is absent, which leaves an
            // empty map.
            this.config = new HashMap<String, String>();
            if(obj != null){
                iter = obj.keys();
                while(iter.hasNext()){
                    String key = iter.next();
                    String value = null;
                    try{
                         // A value that is not a String fails the cast, but its key is still
                         // stored, mapped to null.
                         value = (String)obj.get(key);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    this.config.put(key, value);
                }
            }
            JSONArray arrPlugins = JSONUtil.getJSONArray(json, "pluginList");
            if(arrPlugins != null){
                pluginList = new ArrayList<Plugin>();
                for(int i = 0; i < arrPlugins.length(); i++){
                    try{
                        Plugin plugin = new Plugin();
                        JSONObject objPlugin = (JSONObject)arrPlugins.get(i);
                        plugin.fromJSON(objPlugin);
                        pluginList.add(plugin);
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    

    public static final String cmdId = "user_authorize";

    @Override
	public String getCmdId() {
        return cmdId;
    }
    
    public Request request = new Request();
    
    public Response response = new Response();

	/**
	 * For example, imsi "4600" and sessionId "s1" give "user_authorize-4600-s1"; a null field
	 * becomes the text "null" in the id.
	 */
	public String getMarkId() {
        return cmdId + "-" + request.imsi + "-" + request.sessionId;
    }

	@Override
	public JSONAble getRequest() {
		return request;
	}

	@Override
	public JSONAble getResponse() {
		return response;
	}
}
