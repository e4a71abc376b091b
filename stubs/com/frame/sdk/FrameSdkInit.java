/*
 * Plain stand-in for a vendor framework SDK's start-up (not served): it does nothing.
 */
package com.frame.sdk;

import android.content.Context;

public class FrameSdkInit {
    public static void init(Context context) {
    }
}
