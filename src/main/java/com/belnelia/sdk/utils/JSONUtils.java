/*
 * Reads typed fields from an org.json object, returning the caller's default for a null object, an
 * absent key or an explicit JSON null before any conversion is tried.
 */
package com.belnelia.sdk.utils;

import org.json.JSONObject;

/**
 * 读 JSON 字段，缺少或为 null 时返回默认值。
 */
public class JSONUtils {

    public static String getString(JSONObject json, String key, String def) {
        if (json == null || !json.has(key) || json.isNull(key)) return def;
        // The opt methods coerce where they can, e.g. a string "12" read through getInt gives 12,
        // and fall back to def when the value cannot be converted.
        return json.optString(key, def);
    }

    public static boolean getBoolean(JSONObject json, String key, boolean def) {
        if (json == null || !json.has(key) || json.isNull(key)) return def;
        return json.optBoolean(key, def);
    }

    public static int getInt(JSONObject json, String key, int def) {
        if (json == null || !json.has(key) || json.isNull(key)) return def;
        return json.optInt(key, def);
    }
}
