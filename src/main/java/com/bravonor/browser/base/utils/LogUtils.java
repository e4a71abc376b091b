/*
 * Writes error-level logs under one fixed tag while a static flag, on by default, allows it;
 * setEnabled switches the flag for every caller.
 */
package com.bravonor.browser.base.utils;

import android.util.Log;

public class LogUtils {

    private static boolean enabled = true;

    public static void log(String str) {
        if (enabled) {
            Log.e("wc_sdk", str);
        }
    }

    public static void setEnabled(boolean enabled) {
        LogUtils.enabled = enabled;
    }
}
