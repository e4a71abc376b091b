/*
 * Plain stand-in for a title bar widget library (not served): a TextView that shows the title.
 */
package com.toolbar.widget.title;

import android.content.Context;
import android.widget.TextView;

public class TitleBar extends TextView {
    public TitleBar(Context context) {
        super(context);
    }

    public void setTitle(int resId) {
        setText(resId);
    }
}
