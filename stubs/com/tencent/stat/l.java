/*
 * Plain stand-in for an analytics SDK's service start (not served): it starts nothing and sends
 * nothing.
 */
package com.tencent.stat;

import android.content.Context;

public class l {
    public static void a(Context context) {
    }
}
