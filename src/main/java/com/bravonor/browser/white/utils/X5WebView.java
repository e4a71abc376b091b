/*
 * Subclasses the X5 web view only to expose its two constructors, one for code and one for layout
 * inflation with attributes.
 */
package com.bravonor.browser.white.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

/**
 * The browser's web view, on the X5 core when it is loaded and on the system WebView otherwise.
 */
public class X5WebView extends WebView {
    public X5WebView(Context context) {
        super(context);
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
