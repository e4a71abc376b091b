/*
 * Tests the QR scan path. A scan icon starts MipcaActivityCapture for request 1981. The test
 * builds that activity, fires surfaceCreated on its fake surface holder and pushes preview frames
 * drawn from a QR matrix into its camera. The capture's result then goes back to the browser. tap,
 * scan, show and deliver run in that order on the shared request field. The last test skips the
 * capture and feeds result extras straight to the browser to check where each kind of text goes.
 */
package com.bravonor.browser.white;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bravonor.browser.scanlibrary.zxing.qr_codescan.MipcaActivityCapture;
import com.bravonor.browser.white.homepage.MainFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** The scan icon starts the capture; its result opens in the browser. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Preview width and height in pixels for the frames that show builds.
     */
    static final int W = 240, H = 240;
    BrowserActivity browser;
    ShadowActivity.IntentForResult request;

    void idle() throws InterruptedException {
        // Six rounds of 50 ms looper time plus a real 50 ms sleep, about 300 ms, so work on other
        // threads can post back to the main thread.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    void start(Intent intent) throws InterruptedException {
        browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        idle();
    }

    MainFragment page() {
        return (MainFragment) browser.getSupportFragmentManager().findFragmentById(R.id.webView1);
    }

    /** Taps the scan icon: the capture screen is started for request 1981. */
    void tap(int icon) {
        browser.findViewById(icon).performClick();
        // The click is checked twice: the started component must be the capture screen, and the
        // for-result record must carry request code 1981.
        assertEquals(MipcaActivityCapture.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        request = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(1981, request.requestCode);
    }

    /** Taps the scan icon and gives the capture screen, its surface made. */
    MipcaActivityCapture scan(int icon) throws InterruptedException {
        tap(icon);
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, request.intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        // No real surface exists, so every registered callback is told by hand that the surface
        // was created.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return capture;
    }

    /** The camera delivers a frame showing text as a QR code (null: no code); like a device's, its one-shot callback is then used up. */
    void show(MipcaActivityCapture capture, String text) throws Exception {
        // The camera is read from the capture's private cameraManager field, then that object's
        // camera field.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(capture, "cameraManager"), "camera");
        Camera.Parameters parameters = camera.getParameters();
        // The preview size is set to W by H so the frame is read at the same dimensions as the
        // buffer built below.
        parameters.setPreviewSize(W, H);
        camera.setParameters(parameters);
        // NV21 is W*H luminance bytes followed by W*H/2 chroma bytes (86400 in all for 240 by
        // 240). Filling with 128 gives neutral chroma; each luminance byte is then 0 for a set
        // module and 255 otherwise, and an empty matrix gives an all-white frame.
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        BitMatrix code = text == null ? new BitMatrix(W, H) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, W, H);
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) nv21[y * W + x] = (byte) (code.get(x, y) ? 0 : 255);
        // The frame goes to the registered preview callback; clearing the one-shot callback
        // afterwards leaves none set until the capture asks again.
        shadowOf(camera).invokePreviewCallback(nv21);
        camera.setOneShotPreviewCallback(null);
        // until it finishes or asks for the next frame
        for (int i = 0; i < 40 && !capture.isFinishing()
                && ReflectionHelpers.getField(shadowOf(camera), "previewCallback") == null; i++) idle();
    }

    void deliver(MipcaActivityCapture capture) throws InterruptedException {
        // Hands the browser whatever result code and intent the capture set.
        shadowOf(browser).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        idle();
    }

    @Test
    public void scannedQrCodeOpensItsUrl() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        MipcaActivityCapture capture = scan(R.id.iv_scan_header_include_home_page);
        // A blank frame must not finish the capture; only the encoded URL ends it with RESULT_OK,
        // and that URL loads in the current page.
        show(capture, null);
        assertFalse("no code: keeps waiting", capture.isFinishing());
        show(capture, "http://127.0.0.1:8080/q");
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        deliver(capture);
        assertEquals("http://127.0.0.1:8080/q", page().getCurrentUrl());
    }

    @Test
    public void backFromScanOpensNothing() throws Exception {
        // The browser starts on a URL page; backing out of the capture cancels it, keeps that URL
        // and starts no other activity.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8080/p")));
        MipcaActivityCapture capture = scan(R.id.iv_scan_webview_with_home_page);
        capture.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        deliver(capture);
        assertEquals("http://127.0.0.1:8080/p", page().getCurrentUrl());
        assertNull(shadowOf(browser).getNextStartedActivity());
    }

    /** http(s) text opens in the page, 13 characters without "/" are a barcode, the rest goes to the system. */
    @Test
    public void resultOpensUrlBarcodeQueryOrSystemView() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        // Each case pairs scanned text with the data of the activity expected to start, or null
        // when the text loads in the page: 13 digits become a query carrying the barcode, and tel:
        // text is passed on unchanged.
        String[][] cases = {{"6901234567892", "?name=ewmjump&barcode=6901234567892"}, {"tel:10086", "tel:10086"},
                {"http://a.b/cd", null}};
        for (String[] c : cases) {
            tap(R.id.iv_scan_header_include_home_page);
            shadowOf(browser).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("result", c[0]));
            idle();
            Intent view = shadowOf(browser).getNextStartedActivity();
            // A null started intent means the result stayed inside the browser.
            assertEquals(c[1], view == null ? null : view.getDataString());
        }
        assertEquals("http://a.b/cd", page().getCurrentUrl());
    }
}
