/*
 * Forwards one camera auto-focus result to a Handler as a delayed message carrying the success
 * flag, then forgets the handler.
 */
package com.bravonor.browser.scanlibrary.mining.app.zxing.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class AutoFocusHandler implements android.hardware.Camera.AutoFocusCallback {

    private static final String TAG = AutoFocusHandler.class.getSimpleName();
    private Handler handler;
    private int messageWhat;

    /**
     * Has to be called again before each focus request, because onAutoFocus clears the handler
     * after one use.
     */
    void setHandler(Handler handler, int message) {
        this.handler = handler;
        messageWhat = message;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (handler != null) {
            Message message = handler.obtainMessage(messageWhat, success);
            // The receiver sees the result 1500 ms later; a callback that arrives after the
            // handler is cleared is only logged.
            handler.sendMessageDelayed(message, 1500L);
            handler = null;
        } else {
            Log.d(TAG, "Got auto-focus callback, but no handler for it");
        }
    }
}
