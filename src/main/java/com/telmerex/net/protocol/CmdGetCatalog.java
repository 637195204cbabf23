/*
 * Command "get_catalog", which asks for one page of a catalog by resource id and type and reads
 * back paging values and a list of catalog entries. CmdBase serializes the request field together
 * with the common header from RequestCommon, and fills the response field from the reply. The
 * response keeps only list items whose resType is the catalog column or blank type, each parsed
 * into a Catelog; items of other types are dropped.
 */
package com.telmerex.net.protocol;

import com.telmerex.net.JSONAble;
import com.telmerex.net.protocol.element.Catelog;
import com.telmerex.net.protocol.element.ResBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmdGetCatalog extends CmdBase{
    public Request request = new Request();
    public Response response = new Response();

    @Override
    public String getCmdId() {
        return "get_catalog";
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
        public Long resId;
        public int resType;
        public int pageNum;
        public int maxRows;

        @Override
        public JSONObject toJSON(JSONObject reqJSON) {
            if(reqJSON==null){
                reqJSON=new JSONObject();
            }
            super.toJSON(reqJSON);
            try {
                // A null resId is put as null, which leaves the key out of the request; the int
                // fields are always sent, 0 when unset.
                reqJSON.put("resId", resId);
                reqJSON.put("resType", resType);
                reqJSON.put("pageNum", pageNum);
                reqJSON.put("maxRows",maxRows);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return reqJSON;
        }

        @Override
        public void fromJSON(JSONObject reqJSON) {
            if(reqJSON!=null) {
                super.fromJSON(reqJSON);
                Iterator<String> iter = reqJSON.keys();
                String key;
                Object value;
                while (iter.hasNext()) {
                    try {
                        key = iter.next();
                        value=reqJSON.get(key);

                        // Any key ending in "resId" matches here, not only "resId" itself; the
                        // value may be any JSON number and is widened to long.
                        if(key.endsWith("resId")) {
                            resId=((Number)value).longValue();
                        } else if(key.equals("resType")) {
                            // The int fields need values that are Integer objects; another type
                            // throws ClassCastException, which is caught below, and the field
                            // keeps its old value.
                            resType=(Integer)value;
                        }else if(key.equals("pageNum")) {
                            pageNum=(Integer)value;
                        }else if(key.equals("maxRows")) {
                            maxRows=(Integer)value;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static class Response extends ResponseCommon {
        public String totalPage;
        public String pageNum;

        /**
         * Never cleared, so each fromJSON call appends to the entries that earlier calls added.
         */
        public List<ResBase> resList = new ArrayList<ResBase>();

        @Override
        public JSONObject toJSON(JSONObject resJSon) {
            if(resJSon==null) {
                resJSon = new JSONObject();
            }
            super.toJSON(resJSon);
            try {
                resJSon.put("totalPage",totalPage);
                resJSon.put("pageNum",pageNum);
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

                        // Skips JSON nulls, whose text is "null", so a null field leaves the
                        // current value in place.
                        if(value==null||value.toString().equals("null")){
                            continue;
                        }

                        // Any key ending in "totalPage" matches; paging values must arrive as JSON
                        // strings, and a numeric value fails the cast, leaving the field
                        // unchanged.
                        if(key.endsWith("totalPage")) {
                            totalPage=(String)value;
                        } else if(key.equals("pageNum")) {
                            pageNum=(String)value;
                        }else if(key.equals("resList")){
                            // The try block wraps the whole loop, so an element without resType,
                            // or one that is not an object, stops parsing of the rest of the
                            // array; entries added before it stay.
                            JSONArray jsonArray= (JSONArray) value;
                            for(int i=0;i<jsonArray.length();i++){
                                JSONObject jsonRes=(JSONObject) jsonArray.get(i);
                                // resType must be an Integer; for example a value of 3 is kept
                                // only if it equals one of the two catalog type constants.
                                int resType=(int)(Integer)jsonRes.get("resType");
                                if(resType== ResBase.RES_TYPE_CATALOG_COLUMN.intValue()
                                ||resType==ResBase.RES_TYPE_CATALOG_BLANK.intValue()){
                                    Catelog res=new Catelog();
                                    res.fromJSON(jsonRes);
                                    this.resList.add(res);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
