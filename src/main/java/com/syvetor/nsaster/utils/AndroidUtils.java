package com.syvetor.nsaster.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * org.json look-ups that give a default instead of throwing, and the registration of receivers for the app's own
 * broadcasts.
 */
public class AndroidUtils {

    /** Registers a receiver for the app's own broadcasts; from API 33 other apps can't deliver to it. */
    public static void registerOwnReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * null when the key is missing, null or not an object.
     */
    public static JSONObject getJsonObject(JSONObject obj, String key) {
        return obj.optJSONObject(key);
    }

    public static String getJsonString(JSONObject obj, String key, String def) {
        if (obj == null || obj.isNull(key)) {
            return def;
        }
        return obj.optString(key, def);
    }

    /**
     * Never null: a missing key gives an empty array.
     */
    public static JSONArray getJsonArray(JSONObject obj, String key) {
        JSONArray array = obj.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }

    public static int getJsonInt(JSONObject obj, String key, int def) {
        return obj.optInt(key, def);
    }

    public static long getJsonLong(JSONObject obj, String key, long def) {
        return obj.optLong(key, def);
    }
}
