/*
 * Stores the application context in a static field during onCreate, so static helpers can reach it
 * without a context of their own; getContext returns null until onCreate has run.
 */
package com.bravonor.browser.base.common.app;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for helpers that have none of their own, such as ToastUtils.
 */
public class BaseApplication extends Application {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
