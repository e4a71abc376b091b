/*
 * Runs a scan loop across two threads: the main-thread handler drives the camera and receives
 * results, while a HandlerThread created in onResume decodes frames. startCamera asks for one
 * preview frame for the decode thread and one focus result for the main handler. A failed decode
 * asks for the next frame and each focus result asks for another focus, so both loops continue
 * until a decode succeeds or onPause tears down the camera and the thread. The camera starts only
 * once a surface exists.
 */
package com.bravonor.browser.scanlibrary.zxing.qr_codescan;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bravonor.browser.base.ui.BaseActivity;
import com.bravonor.browser.imageloader.BrowserLog;
import com.bravonor.browser.scanlibrary.mining.app.zxing.camera.CameraManager;
import com.bravonor.browser.white.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Shows the camera preview and decodes its frames until a QR code or barcode is read; then
 * finishes with RESULT_OK and the text in the extra "result". Back finishes with RESULT_CANCELED.
 */
public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback {
    private final CameraManager cameraManager = new CameraManager();
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceHolder surfaceHolder;
    private boolean hasSurface;
    private HandlerThread decodeThread;
    private Handler decodeHandler;

    /**
     * Frames come back here after decoding; focus results arrive here too.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Asking again on each result keeps the camera focusing for as long as the scan runs.
            if (msg.what == R.id.auto_focus) {
                cameraManager.requestAutoFocus(this, R.id.auto_focus);
            } else if (msg.what == R.id.decode_failed) {
                // Only a failed frame triggers a new frame request, so at most one frame is being
                // decoded at any time.
                cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
            } else if (msg.what == R.id.decode_succeeded) {
                BrowserLog.warn("scan result --- > " + msg.obj);
                setResult(RESULT_OK, new Intent().putExtra("result", (String) msg.obj));
                finish();
            }
        }
    };

    @Override
    protected void initViews() {
        surfaceHolder = ((SurfaceView) findView(R.id.preview_view)).getHolder();
    }

    @Override
    protected void initData() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_capture;
    }

    @Override
    protected void onResume() {
        super.onResume();
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.decode) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };
        // On a first resume the surface is not ready, so startCamera waits for surfaceCreated;
        // after a pause in which the surface stayed alive, the camera restarts here directly.
        if (hasSurface) {
            startCamera();
        } else {
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        // Drops queued focus and decode results so none starts a new request or finishes the
        // activity after the camera closes; quit then discards frames still queued on the decode
        // thread.
        handler.removeCallbacksAndMessages(null);
        cameraManager.closeDriver();
        decodeThread.quit();
        super.onPause();
    }

    private void startCamera() {
        try {
            cameraManager.openDriver(surfaceHolder);
        } catch (Exception e) {
            BrowserLog.warn("open camera --- > " + e);
            // Without a camera the preview stays blank and no scan loop starts.
            return;
        }
        cameraManager.startPreview();
        cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
        cameraManager.requestAutoFocus(handler, R.id.auto_focus);
    }

    /**
     * Runs on the decode thread.
     */
    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            // An NV21 frame begins with width times height luminance bytes, read here with no
            // cropping: a 640 by 480 frame uses its first 307200 bytes.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception e) {
            // no code in this frame
        } finally {
            // decodeWithState throws when a frame holds no code, leaving result null; reset clears
            // the reader's state between frames either way.
            reader.reset();
        }
        if (result != null) {
            handler.obtainMessage(R.id.decode_succeeded, result.getText()).sendToTarget();
        } else {
            handler.obtainMessage(R.id.decode_failed).sendToTarget();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            startCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }
}
