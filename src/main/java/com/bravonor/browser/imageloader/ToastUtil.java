/*
 * Shows long toasts from any thread by posting them to an Activity's UI thread, given either a
 * string resource id or literal text. A context that is not an Activity shows nothing.
 */
package com.bravonor.browser.imageloader;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showToast(final Context context, final int resId) {
        // Both public overloads use Toast.LENGTH_LONG; no shorter duration is offered.
        showToastOnUi(context, resId, Toast.LENGTH_LONG);
    }

    private static void showToastOnUi(final Context context, final int resId, final int duration) {

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Runs later when called off the UI thread, so showToast may return before the
                    // toast appears; on the UI thread runOnUiThread runs it at once.
                    Toast.makeText(context, resId, duration).show();
                }
            });
        }
    }

    public static void showToast(final Context context, final String text) {
        showToastOnUi(context, text, Toast.LENGTH_LONG);
    }

    /**
     * Same as the resource-id version, but with the message text itself.
     */
    private static void showToastOnUi(final Context context,
                                      final String text, final int duration) {

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }
}
