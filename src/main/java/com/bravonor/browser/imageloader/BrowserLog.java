/*
 * Writes warning and error lines to the Android log under the tag "browser", gated by one private
 * static flag that nothing here ever sets to false.
 */
package com.bravonor.browser.imageloader;

import android.util.Log;

public class BrowserLog {
    private static boolean enabled = true;

    public static void warn(String str) {
        if (enabled) {
            Log.w("browser", str);
        }
    }

    public static void error(String msg) {
        if (enabled) {
            Log.e("browser", msg);
        }
    }
}
