/*
 * Logging helpers for long strings and JSON. printJson splits text into 1000-character debug
 * lines. logJson writes one verbose entry: either the JSON pretty-printed with a two-space indent,
 * or a concise tree built by logConciseJsonTree. That tree recurses through nested objects and
 * arrays and collapses containers that exceed a per-depth item limit into an item count. JSON
 * access errors are logged as errors instead of thrown.
 */
package com.lorlazo.android.util;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUtils {
    public static void printJson(String TAG, String log)
    {
        // Logs the text in chunks of at most maxLog characters
        final int maxLog = 1000;
        String stringLog = log;
        // With 2500 characters, i runs 0 to 2, giving chunks 0–1000, 1000–2000 and 2000–2500; the
        // end is clamped to the string length for the last chunk.
        for(int i=0; i <= stringLog.length() / maxLog; i++) {
            int start = i * maxLog;
            int end = (i+1) * maxLog;
            end = end > stringLog.length() ? stringLog.length() : end;
            Log.d(TAG, stringLog.substring(start, end));
        }
    }

    public static void logJson(@NonNull Object json, String tag, boolean showStructureOnly) {
        try {
            String log;

            if(showStructureOnly) {
                // Two spaces per level starting at depth 0, matching the indent used by the full
                // pretty-print branch.
                log = logConciseJsonTree(json, 2, 0);
            } else {
                if (json instanceof JSONObject) {
                    log = ((JSONObject) json).toString(2);
                } else if (json instanceof JSONArray) {
                    log = ((JSONArray) json).toString(2);
                } else {
                    log = json.toString();
                }
            }

            Log.v(tag, log);
        } catch (JSONException exception) {
            Log.e(tag, "Error logging JSON: " + exception.getMessage());
        }
    }

    /**
     * Indentation for a child line is indentDepth plus one indentLevel, and closing brackets use
     * indentDepth alone. With spaces 2 at depth 1, entries get 4 spaces and the closing brace gets
     * 2.
     */
    private static String logConciseJsonTree(@NonNull Object json, int spaces, int depth) throws JSONException {
        String result = "";

        String indentLevel = "";
        for(int i = 0; i < spaces; i++) {
            indentLevel += " ";
        }

        String indentDepth = "";
        for(int i = 0; i < depth; i++) {
            indentDepth += indentLevel;
        }

        if(json instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) json;
            if(jsonObject.length() == 0) {
                result += "{}";
            } else if(isTooManyItemsForLevel(depth, jsonObject.length())) {
                result = "{" + jsonObject.length() + " items}";
            } else {
                result += "{\n";
                Iterator<String> iterator = jsonObject.keys();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = jsonObject.get(key);

                    // Each value is rendered by a recursive call at depth + 1, so nested
                    // containers get stricter collapse limits. A comma is added only when another
                    // key follows.
                    result += indentDepth + indentLevel + "\"" + key + "\": " +
                            logConciseJsonTree(value, spaces, depth + 1) +
                            (iterator.hasNext() ? ",": "") +
                            "\n";
                }

                result += indentDepth + "}";
            }
        } else if(json instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) json;
            if(jsonArray.length() == 0) {
                result += "[]";
            } else if(isTooManyItemsForLevel(depth, jsonArray.length())) {

                result = "[" + jsonArray.length() + " items]";
            } else {
                result += "[\n";

                for(int i = 0; i < jsonArray.length(); i++) {
                    Object value = jsonArray.get(i);

                    result += indentDepth + indentLevel +
                            logConciseJsonTree(value, spaces, depth + 1) +
                            (i < jsonArray.length() - 1 ? ",": "") +
                            "\n";
                }

                result += indentDepth + "]";
            }
        } else {
            // Anything that is not an object or array, including JSONObject.NULL, is printed
            // through quoteIfString.
            result += quoteIfString(json);
        }

        return result;
    }

    private static String quoteIfString(Object data) {
        if(data instanceof String) {
            return "\"" + data + "\"";
        } else {
            return data.toString();
        }
    }

    /**
     * Limits tighten with depth: 12 at the top, 9 one level down and 6 deeper. A 10-element array
     * prints in full at depth 0 but becomes "[10 items]" at depth 1.
     */
    private static boolean isTooManyItemsForLevel(int depth, int actualItemCount) {
        switch (depth) {
            case 0:
                return actualItemCount > 12;
            case 1:
                return actualItemCount > 9;
            default:
                return actualItemCount > 6;
        }
    }
}
