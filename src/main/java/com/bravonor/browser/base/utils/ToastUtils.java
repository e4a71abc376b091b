/*
 * Shows short toasts built from string resources, formatted with any given arguments. All of them
 * go through one Toast that is created lazily from the application context and then reused, so a
 * new message replaces the previous text instead of queueing a second toast.
 */
package com.bravonor.browser.base.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.bravonor.browser.base.common.app.BaseApplication;

public class ToastUtils {
    private static final String TAG = ToastUtils.class.getSimpleName();
    private static Toast toast;

    public static Context getContext() {
        // A missing application context is only logged here, and null is still returned to the
        // caller.
        if (ObjectUtils.isNull(BaseApplication.getContext())) {
            Log.e(TAG, "YOU MUST BE IMPLEMENT METHOD OF 'com.example.browser.base.utils.app.BRApplication' IN 'AndroidManifest.xml' ON 'application' NODE");
        }
        return BaseApplication.getContext();
    }

    /**
     * Show toast with res id
     */
    private static void showResToast(int duration, int resId, Object... args) {
        showToast(duration, getContext().getString(resId, args));
    }

    private static void showToast(int duration, CharSequence msg) {
        Toast toast = getToast();
        // Exceptions from the toast calls are printed and swallowed, so a failed toast never
        // reaches the caller.
        try {
            if(ObjectUtils.isNotNull(toast)){
                toast.setDuration(duration);
                toast.setText(msg);
                toast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void showShort(int resId, Object... args) {
        showResToast(Toast.LENGTH_SHORT, resId, args);
    }


    @SuppressLint("ShowToast")
    private static Toast getToast() {
        if (ObjectUtils.isNull(toast)) {
            toast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
        }
        return toast;
    }

}
