/*
 * Reads typed values from a loosely typed parameter map and returns the caller's default when the
 * key is missing or holds a type that getter does not accept. Each getter does its own instanceof
 * checks. None parses text, so a value stored as the string "5" always gives the default.
 */
package kd.fi.fcc.business.handler;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class FccApiParamHandler {

    public static List<Long> getLongListOrDefault(Map<String, Object> params, String key, List<Long> defaultValue) {
        // JSONArray is tested before List because a fastjson JSONArray is itself a List. Its
        // getLong converts each element, so an Integer 7 becomes 7L.
        if (params.get(key) instanceof JSONArray) {
            JSONArray values = (JSONArray) params.get(key);
            List<Long> longValues = new ArrayList<>(values.size());
            for (int i = 0; i < values.size(); i++) {
                longValues.add(values.getLong(i));
            }
            return longValues;
        } else if (params.get(key) instanceof List) {
            // Any other List is returned as the same object through an unchecked cast, with no
            // per-element conversion.
            return (List<Long>) params.get(key);
        }else if (params.get(key) instanceof Long[]){
            // Arrays.asList returns a fixed-size list backed by the stored array.
            return Arrays.asList((Long[])params.get(key));
        }
        return defaultValue;
    }

    public static String getStringOrDefault(Map<String, Object> params, String key, String defaultValue) {
        if (params.get(key) instanceof String) {
            return (String) params.get(key);
        }
        return defaultValue;
    }

    public static Date getDateOrDefault(Map<String, Object> params, String key, Date defaultValue) {
        if (params.get(key) instanceof Date) {
            return (Date) params.get(key);
        }
        return defaultValue;
    }

    /**
     * Only an exact Long matches here, so an Integer value gives the default, unlike
     * getIntegerOrDefault.
     */
    public static Long getLongOrDefault(Map<String, Object> params, String key, Long defaultValue) {
        if (params.get(key) instanceof Long) {
            return (Long) params.get(key);
        }
        return defaultValue;
    }

    public static Boolean getBooleanOrDefault(Map<String, Object> params, String key, Boolean defaultValue) {
        if (params.get(key) instanceof Boolean) {
            return (Boolean) params.get(key);
        }
        return defaultValue;
    }

    public static List<String> getStringListOrDefault(Map<String, Object> params, String key, List<String> defaultValue) {
        if (params.get(key) instanceof List) {
            return (List<String>) params.get(key);
        }
        if (params.get(key) instanceof String[]){
            return Arrays.asList((String[])params.get(key));
        }
        return defaultValue;
    }

    public static Integer getIntegerOrDefault(Map<String, Object> params, String key, Integer defaultValue) {
        if (params.get(key) instanceof Integer) {
            return (Integer) params.get(key);
        } else if (params.get(key) instanceof Number) {
            return ((Number) params.get(key)).intValue();
        }
        return defaultValue;
    }
}
