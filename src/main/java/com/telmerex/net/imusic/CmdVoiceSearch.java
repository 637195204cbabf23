/*
 * Models the voice_search command, whose request is marked to be sent by POST. The request carries
 * a voice type code, an optional File of voice data, a search key and paging values. Only the
 * header and the scalar fields take part in its JSON conversion, so the File never appears in
 * toJSON. The response holds paging totals and a list of ResBase results, which fromJSON builds
 * through a ResBase helper from the "resList" array.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.JSONAble;
import com.telmerex.net.imusic.element.ResBase;
import com.telmerex.net.util.JSONUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class CmdVoiceSearch{
    
    public static final String reqMethod = "POST";
    
    
    public static class Request extends RequestHeader implements JSONAble{
        public Integer voiceType;
        /**
         * Allowed codes for voiceType: 1 singer, 2 song, 3 humming, 4 picture.
         */
        public static final int VOICE_TYPE_SINGER = 1;
        public static final int VOICE_TYPE_SONG = 2;
        public static final int VOICE_TYPE_HUMMING = 3;
        public static final int VOICE_TYPE_PICTURE = 4;
        
        /**
         * This field is not written by toJSON or read by fromJSON.
         */
        public File voiceData;
        
        
        public String searchKey;
        
        
        public Integer pageNum;
        
        
        public Integer maxRows;

        @Override
        public JSONObject toJSON(JSONObject json){
            if(json == null){
                json = new JSONObject();
            }
            try{
                // Null Integer or String fields are left out of the output, because org.json
                // removes a key when it is put with null.
                headerToJSON(json);
                json.put("voiceType", voiceType);
                json.put("searchKey", searchKey);
                json.put("pageNum", pageNum);
                json.put("maxRows", maxRows);
            }catch(JSONException e){
                e.printStackTrace();
            }
            return json;
        }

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
        public void fromJSON(JSONObject json){
            if(json == null){
                return;
            }
            // Missing keys get the fallback arguments 0 for the numbers and "" for searchKey.
            headerFromJSON(json);
            voiceType = JSONUtil.getInt(json, "voiceType", 0);
            searchKey = JSONUtil.getString(json, "searchKey", "");
            pageNum = JSONUtil.getInt(json, "pageNum", 0);
            maxRows = JSONUtil.getInt(json, "maxRows", 0);
        }
    }
    
    
    public static class Response extends ResponseHeader implements JSONAble{
        
        public Integer totalPage;
        
        
        public Integer pageNum;
        
        
        public Integer totalRows;
        
        
        public String searchKey;
        
        
        public List<ResBase> resList;

        @Override
        public JSONObject toJSON(JSONObject json){
            if(json == null){
                json = new JSONObject();
            }
            try{
                headerToJSON(json);
                json.put("totalPage", totalPage);
                json.put("pageNum", pageNum);
                json.put("totalRows", totalRows);
                json.put("searchKey", searchKey);

                JSONArray array = new JSONArray();
                // resList must be non-null here; the loop reads every element and writes its
                // toJSON(null) result into the array.
                for(ResBase resBase : resList){
                    array.put(resBase.toJSON(null));
                }
                json.put("resList", array);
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
            // This empty list is replaced two lines below by whatever getResListFormJSONArray
            // returns for the "resList" array.
            this.resList = new ArrayList<ResBase>();
            totalPage = JSONUtil.getInt(json, "totalPage", 0);
            totalRows = JSONUtil.getInt(json, "totalRows", 0);
            pageNum = JSONUtil.getInt(json, "pageNum", 0);
            searchKey = JSONUtil.getString(json, "searchKey", "");
            JSONArray arrResList = JSONUtil.getJSONArray(json, "resList");
            this.resList = ResBase.getResListFormJSONArray(arrResList);
            
        }
    }
    
    
    public static final String cmdId = "voice_search";
    
    
    public Request request = new Request();
    
    
    public Response response = new Response();
}
