package com.lorlazo.android.util;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonHelper provides useful methods related to marshaling the JSON api response to and from Java Objects.
 */
public class JsonHelper {

    @Nullable
    public static String optString(JSONObject jsonObject, String tag){
        // Checked first because optString turns a JSON null into the text "null". A missing key
        // also yields null.
        if(jsonObject.isNull(tag)) {
            return null;
        }
        return jsonObject.optString(tag, null);
    }

    public static boolean getBoolean(JSONObject jsonObject, String tag) throws JSONException{

        Object o = jsonObject.get(tag);

        // Accepts numeric flags: 1 is true, while 0, -1 and 0.5 (truncated to 0) are false. A
        // missing key throws from get.
        if(o instanceof Number){
            return ((Number)o).intValue() > 0;
        }else{
            return jsonObject.getBoolean(tag);
        }
    }

    public static boolean optBoolean(JSONObject jsonObject, String tag) throws JSONException{

        Object o = jsonObject.opt(tag);

        // Same numeric rule as getBoolean, but a missing key gives false.
        if(o instanceof Number){
            return ((Number)o).intValue() > 0;
        }else{
            return jsonObject.optBoolean(tag);
        }
    }

    public static void jsonPutWithNull(JSONObject jsonObject, String tag, @Nullable String value) throws JSONException {
        jsonObject.put(tag, value == null ? JSONObject.NULL : value);
    }

    public static void jsonPutWithNull(JSONObject jsonObject, String tag, @Nullable Double value) throws JSONException {
        // NaN is stored as JSON null because JSONObject.put rejects NaN.
        jsonObject.put(tag, value == null || value.isNaN() ? JSONObject.NULL : value);
    }

    public static void jsonPutWithNull(JSONObject jsonObject, String tag, @Nullable List<?> value) throws JSONException {
        jsonObject.put(tag, value == null ? JSONObject.NULL : new JSONArray(value));
    }

    public static void jsonPutMilliTimestampWithNull(JSONObject jsonObject, String tag, @Nullable Date value) throws JSONException {
        jsonObject.put(tag, value == null ? JSONObject.NULL : value.getTime());
    }

    public static void jsonPutSecTimestampWithNull(JSONObject jsonObject, String tag, @Nullable Date value) throws JSONException {
        // Integer division truncates, so 1,500 ms becomes 1 second.
        jsonObject.put(tag, value == null ? JSONObject.NULL : value.getTime() / 1000);
    }

    /**
     * Merges two JSON objects into a single JSON object by repeatedly calling {@link JSONObject#put(String, Object)}.
     *
     * <p>Keys on the second object take precedence by the nature of the {@link JSONObject#put(String, Object)} call.
     *
     * @param firstObject - A {@link JSONObject}.
     * @param secondObject - A {@link JSONObject}.
     * @return a new {@link JSONObject} with the mixed values of both other objects.
     */
    public static JSONObject merge(JSONObject firstObject, JSONObject secondObject) {
        JSONObject merged = new JSONObject();
        JsonHelper.addAllFrom(firstObject, merged);
        JsonHelper.addAllFrom(secondObject, merged);
        return merged;
    }

    /**
     * Copies values from a JSONObject to a second object. Values of keys already present are overwritten.
     *
     * @param from - JSONObject to read from
     * @param to - JSONObject to copy into; nothing is deleted from it.
     */
    public static void addAllFrom(JSONObject from, JSONObject to) {
        Iterator keys = from.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            try {
                // The key came from this object's own iterator, so get should never fail here.
                to.put(key, from.get(key));
            } catch (JSONException e) {
                throw new RuntimeException("We should not be throwing a JSONException getting the " +
                        "mapping from the JSONObject key iterator: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Translates a Map to a JSONObject (recursively), and an Iterable to a JSONArray.
     */
    public static Object toJSON(Object value) throws JSONException {
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Object key : ((Map<?, ?>) value).keySet()) {
                json.put(key.toString(), toJSON(((Map<?, ?>) value).get(key)));
            }
            return json;
        } else if (value instanceof Iterable) {
            JSONArray json = new JSONArray();
            // Elements are put as they are; Maps or Iterables nested inside the Iterable are not
            // converted.
            for (Object o : (Iterable<?>) value)
                json.put(o);
            return json;
        } else {
            return value;
        }
    }

    /**
     * Checks if an object has no keys.
     *
     * @return true if it's empty, false if it does have keys
     */
    public static boolean isEmptyObject(JSONObject jsonObject) {
        // names() returns null for an object with no keys.
        return jsonObject.names() == null;
    }

    /**
     * Throws JSONException when the tag is missing or its value is not an object.
     */
    public static Map<String, Object> getMap(JSONObject jsonobj  , String tag) throws JSONException {
        JSONObject internalObj = jsonobj.getJSONObject(tag);
        Map<String, Object> map = toMap(internalObj);

        return map;
    }
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private static Object fromJson(Object obj) throws JSONException {
        // JSONObject.NULL becomes a Java null. Nested objects and arrays become Maps and Lists at
        // every depth.
        if(obj == JSONObject.NULL) {
            return null;
        } else if(obj instanceof JSONObject) {
            return JsonHelper.toMap((JSONObject) obj);
        } else if(obj instanceof JSONArray) {
            return JsonHelper.toList((JSONArray) obj);
        } else {
            return obj;
        }
    }

    public static String getJsonStringFromTag(JSONObject jsonObject, String tag) {
        String output = null;
        try {
            output = jsonObject.getString(tag);
        } catch (JSONException e) {
            // A missing key fails loudly, and the message includes the whole JSON text.
            throw new RuntimeException(
                    "Could not get string with key " +
                            tag +
                            " from JSON " +
                            jsonObject.toString(),
                    e
            );
        }

        return output;
    }

    public static JSONObject stringToJsonObject(String string) {
        JSONObject jsonObj = null;
        try {
            // Returns null when the string is not valid JSON, so callers must check for it.
            jsonObj = new JSONObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }
}
