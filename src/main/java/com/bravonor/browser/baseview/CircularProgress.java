/*
 * A ProgressBar subclass that adds nothing but the two constructors, so it can be built in code or
 * inflated from layout XML.
 */
package com.bravonor.browser.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A spinning circle shown while something loads.
 */
public class CircularProgress extends ProgressBar {
    public CircularProgress(Context context) {
        super(context);
    }

    public CircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
