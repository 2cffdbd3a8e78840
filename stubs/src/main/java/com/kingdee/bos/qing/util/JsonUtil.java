// Stand-in for the analysis framework's JSON codec, on Gson: JSON numbers come back as Double.
package com.kingdee.bos.qing.util;

import com.google.gson.Gson;

public class JsonUtil {
    private static final Gson GSON = new Gson();

    public static <T> T decodeFromString(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static String encodeToString(Object object) {
        return GSON.toJson(object);
    }
}
