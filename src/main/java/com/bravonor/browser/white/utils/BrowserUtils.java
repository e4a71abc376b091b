/*
 * Reads and writes the browser's switches, home config and data server in one private preferences
 * file, so every screen sees the same values. Writes use apply, so they reach memory at once and
 * disk later.
 */
package com.bravonor.browser.white.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The browser's settings, kept in SharedPreferences across restarts.
 */
public class BrowserUtils {
    /**
     * When set, for example to "http://127.0.0.1:8080", the home page's data URLs are fetched
     * from this server, keeping their paths.
     */
    public static final String KEY_DATA_SERVER = "home_data_server";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("browser_settings", Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Each switch reads false until its setter has run once.
     */
    public static boolean isDesktopUa(Context context) {
        return prefs(context).getBoolean("desktop_ua", false);
    }

    public static void setDesktopUa(Context context, boolean onOff) {
        put(context, "desktop_ua", onOff);
    }

    public static boolean isNoImageMode(Context context) {
        return prefs(context).getBoolean("no_image", false);
    }

    public static void setNoImageMode(Context context, boolean onOff) {
        put(context, "no_image", onOff);
    }

    public static boolean isFullscreen(Context context) {
        return prefs(context).getBoolean("fullscreen", false);
    }

    public static void setFullscreen(Context context, boolean onOff) {
        put(context, "fullscreen", onOff);
    }

    public static boolean isNoHistoryMode(Context context) {
        return prefs(context).getBoolean("no_history", false);
    }

    public static void setNoHistoryMode(Context context, boolean onOff) {
        put(context, "no_history", onOff);
    }

    public static void saveHomeConfig(Context context, String json) {
        prefs(context).edit().putString("home_config", json).apply();
    }

    /**
     * The body page of the saved home config, or null before one is saved.
     */
    public static String getHomeUrl(Context context) {
        try {
            // An unsaved or unparsable config makes the parse throw, and the catch returns null. A
            // saved config without bodyurl also gives null, through optString's fallback.
            return new JSONObject(prefs(context).getString("home_config", "")).optString("bodyurl", null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The given URL, or the same path and query on the data server when one is set.
     */
    public static String getDataUrl(Context context, String url) {
        String server = prefs(context).getString(KEY_DATA_SERVER, null);
        return TextUtils.isEmpty(server) ? url : url.replaceFirst("^https?://[^/]+", server);
    }
}
