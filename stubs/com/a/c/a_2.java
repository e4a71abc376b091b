/*
 * Stand-in for the view helper of a shrunk animation library (not served under this name):
 * it hands on to View.setAlpha.
 */
package com.a.c;

import android.view.View;

public class a_2 {
    public static void a(View view, float alpha) {
        view.setAlpha(alpha);
    }
}
