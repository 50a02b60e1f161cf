package oracle.wsc.android.session;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHandler {
    private static final String MAP_SIZE = "mapSize";
    private static final String ENTRY = "entry";

    /**
     * Null for a null json or a missing param. A stored JSON null is JSONObject.NULL, and the cast
     * rejects it and any other type mismatch with ClassCastException.
     */
    public static <T> T get(JSONObject json, String param, Class<T> type){
        if (json == null)
            return null;
        Object data = json.opt(param);
        
        if (data == null)
        	return null;
        
        return type.cast(data);
    }
    
    /**
     * A null value is skipped, leaving any earlier value for param in place; setNull writes an
     * explicit null instead.
     */
    public static void set(JSONObject json, String param, Object value){
        if (json == null)
            return;
        if (value != null) {
            try {
                json.put(param, value);
            } catch (JSONException e) {
                // put rejects, for instance, a null param or a non-finite number, and that is
                // reported as an IllegalArgumentException.
                throw new IllegalArgumentException("Invalid arguments. Param: " + param + ", value: " + value, e);
            }
        }
    }
    
    public static void setNull(JSONObject json, String param){
        if (json == null)
            return;
        try {
            json.put(param, JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid arguments to be set to null. Param: " + param + e);
        }
    }
    
    public static String getString(JSONObject json, String param){
        if (json == null)
            return null;
        // optString gives an empty string for a missing param, and a stored JSON null reads as the
        // text "null", mapped back to null here. A genuine string "null" therefore also returns
        // null.
        String data = json.optString(param);
        return "null".equals(data) ? null : data;
    }
    
    public static Integer getInteger(JSONObject json, String param){
        if (json == null)
            return null;
        // Missing or non-numeric values read as 0, so null only ever means json was null.
        return json.optInt(param);
    }
    
    public static Boolean getBoolean(JSONObject json, String param){
        if (json == null)
            return null;
        // Missing or unreadable values read as false; null only means json was null.
        return json.optBoolean(param);
    }
    
    public static JSONObject getJSONObject(JSONObject json, String param){
        if (json == null)
            return null;
        return json.optJSONObject(param);
    }
    
    public static String[] getStringArray(JSONObject json, String param) throws JSONException{
        if (json == null)
            return null;
        // Null when param is absent or not an array.
        JSONArray jsonArray = json.optJSONArray(param);
        if (jsonArray == null)
            return null;
        String[] data = new String[jsonArray.length()];
        for(int i=0; i< jsonArray.length() ; i++){
            data[i] = jsonArray.getString(i);
        }
        return data;
    }

    public static String[] getStringArray(JSONArray jsonArray) throws JSONException{
        if (jsonArray == null)
            return null;
        String[] data = new String[jsonArray.length()];
        for(int i=0; i< jsonArray.length() ; i++){
            data[i] = jsonArray.getString(i);
        }
        return data;
    }

    public static JSONObject[] getJSONObjectArray(JSONObject json, String param) throws JSONException{
        if (json == null)
            return null;
        JSONArray jsonArray = json.optJSONArray(param);
        if (jsonArray == null)
            return null;
        JSONObject[] data = new JSONObject[jsonArray.length()];
        for(int i=0; i< jsonArray.length() ; i++){
            // Every element must be an object, otherwise getJSONObject throws JSONException.
            data[i] = jsonArray.getJSONObject(i);
        }
        return data;
    }
    
    /*
    * To get the Map<String, JSONObject> from formatted JSONObject. Format:
    * {
    *   "mapSize":1,
    *   "entry":{
    *         "key":{JSONObject}
    *      }
    * } 
    *   
    * Param:
    * - json - Json needs to be parsed to get Map.
    * - param - Param for Map JSONObject.
    * Returns Map<String, JSONObject> or null when json is null.
    * Throws JSONException
    */
    public static Map<String, JSONObject> getJSONObjectMap(JSONObject json, String param) throws JSONException{
        if (json == null)
            return null;

        // Unlike the opt lookups above, a missing or non-object param throws JSONException instead
        // of returning null.
        JSONObject jsonEntryParent = json.getJSONObject(param);
        return getJSONObjectMap(jsonEntryParent);
    } 
    
    /*
    * To get the Map<String, JSONObject> from formatted JSONObject. Format:
    * {
    *   "mapSize":1,
    *   "entry":{
    *         "key":{JSONObject}
    *      }
    * } 
    *   
    * Param:
    * - json - Json needs to be parsed to get Map.
    * Returns Map<String, JSONObject> or null when json is null.
    * Throws JSONException
    */
    public static Map<String, JSONObject> getJSONObjectMap(JSONObject json) throws JSONException{
        if (json == null)
            return null;
        Map<String,JSONObject> jsonObjectMap= new HashMap<String,JSONObject>();
        // Only entry is read; mapSize is not checked against the number of keys, and a missing
        // entry throws.
        JSONObject jsonEntry = json.getJSONObject(ENTRY);
        Iterator iterator = jsonEntry.keys();
        String key=null;
        JSONObject value=null;
        while(iterator.hasNext()){
            key=(String)iterator.next();
            // A single non-object value throws, and no partial map is returned.
            value = jsonEntry.getJSONObject(key);
            jsonObjectMap.put(key,value);
        }
        return jsonObjectMap;
    }

    /*
    * To get the Map<String, JSONArray> from formatted JSONObject. Format:
    * {
    *   "mapSize":1,
    *   "entry":{
    *         "key":{JSONArray}
    *      }
    * } 
    *   
    * Param:
    * - json - Json needs to be parsed to get Map.
    * - param - Param for Map JSONObject.
    * Returns Map<String, JSONArray> or null when json is null.
    * Throws JSONException
    */
    public static Map<String, JSONArray> getJSONArrayMap(JSONObject json, String param) throws JSONException{
        if (json == null)
            return null;

        JSONObject jsonEntryParent = json.getJSONObject(param);
        return getJSONArrayMap(jsonEntryParent);
    } 
    
    /*
    * To get the Map<String, JSONArray> from formatted JSONObject. Format:
    * {
    *   "mapSize":1,
    *   "entry":{
    *         "key":{JSONArray}
    *      }
    * } 
    *   
    * Param:
    * - json - Json needs to be parsed to get Map.
    * Returns Map<String, JSONArray> or null when json is null.
    * Throws JSONException
    */
    public static Map<String, JSONArray> getJSONArrayMap(JSONObject json) throws JSONException{
        if (json == null)
            return null;
        Map<String,JSONArray> jsonArrayMap= new HashMap<String,JSONArray>();
        JSONObject jsonEntry = json.getJSONObject(ENTRY);
        Iterator iterator = jsonEntry.keys();
        String key=null;
        JSONArray value=null;
        while(iterator.hasNext()){
            key=(String)iterator.next();
            // A single non-array value throws, and no partial map is returned.
            value = jsonEntry.getJSONArray(key);
            jsonArrayMap.put(key,value);
        }
        return jsonArrayMap;
    }   

    /*
    * To get the formatted JSONObject of a Map. Format:
    * {
    *   "mapSize":1,
    *   "entry":{
    *         "key":[value1, value2 ...]
    *      }
    * } 
    *   
    * Param:
    * - Map<String, List<String>> - provides the entries in the Map.
    * Returns JSONObject of the Map in the format.
    * Throws JSONException
    */   
    public static JSONObject getJSONObjectFromListMap(Map<String, List<String>> map) throws JSONException{
        JSONObject jsonObject = new JSONObject();
        // A null or empty map still yields mapSize 0 and an empty entry, so readers always find
        // both keys.
        if(map != null && !map.isEmpty()){
            jsonObject.put(MAP_SIZE,map.size());
            JSONObject entryJSONObject = new JSONObject();
            Iterator<Map.Entry<String,List<String>>> mapIt = map.entrySet().iterator(); 
            while(mapIt.hasNext()){
                Map.Entry<String, List<String>> mapEntry = mapIt.next();
                String mapKey = mapEntry.getKey();
                // A null list turns into a null value, and put with null removes the key, so
                // mapSize can exceed the number of keys in entry.
                entryJSONObject.put(mapKey,getJSONArrayFromCollection(map.get(mapKey)));
            }
            jsonObject.put(ENTRY,entryJSONObject);
        }else{
            jsonObject.put(MAP_SIZE,0);
            jsonObject.put(ENTRY,new JSONObject());
        }

        return jsonObject;
    }

    /*
    * To get the formatted JSONObject of JSONObject Map. Format:
    * {
    *   "mapSize":1,
    *   "entry":{
    *         "key":{JSONObject}
    *      }
    * } 
    *   
    * Param:
    * - Map<String, JSONObject> - provides the entries in the Map.
    * Returns JSONObject of the Map in the format.
    * Throws JSONException
    */   
    public static JSONObject getFormatedJSONObjectMap(Map<String, JSONObject> map)throws JSONException{
        JSONObject jsonEntryObject = new JSONObject();
        int mapSize = 0;
        if(map != null && !map.isEmpty()){
            jsonEntryObject = new JSONObject(map);
            mapSize = map.size();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(MAP_SIZE,mapSize);
        jsonObject.put(ENTRY,jsonEntryObject);
        return jsonObject;
    }

    public static JSONArray getJSONArrayFromCollection(Collection collection){
        // Null input gives null, not an empty array.
        return collection == null ? null : new JSONArray(collection);
    }

    public static JSONArray getJSONArrayFromArray(Object[] arr){
        if(arr == null)
            return null;
        JSONArray jsonArray = new JSONArray();
        for(Object obj : arr)
            jsonArray.put(obj);
        return jsonArray;
    }
}
