/*
 * Static helpers that tests share. They start BrowserActivity, drain its main looper, open a link
 * and replay the web view callbacks of a page load, find the visible page's web view, and tap an
 * item in the More menu. Each action ends with idle, so queued main-thread work has run before the
 * caller asserts.
 */
package com.bravonor.browser.white;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.bravonor.browser.white.homepage.MainFragment;
import com.bravonor.browser.white.utils.X5WebView;

import org.robolectric.Robolectric;

/** Drives the browser as a user and the renderer would. */
class Pages {
    static final String U = "http://127.0.0.1:1/";

    static BrowserActivity start() {
        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens url from a link; the page loads as the renderer would. */
    static X5WebView visit(BrowserActivity a, String url) {
        // The link arrives as a VIEW intent; the client callbacks then follow in load order:
        // started, title "T " plus the url, finished.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        idle();
        X5WebView x5 = web(a);
        x5.getWebViewClient().onPageStarted(x5, url, null);
        x5.getWebChromeClient().onReceivedTitle(x5, "T " + url);
        x5.getWebViewClient().onPageFinished(x5, url);
        idle();
        return x5;
    }

    /** The current page's web view. */
    static X5WebView web(BrowserActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // The web view is the last child of rl_webview_parent in the visible page that shows
            // web content; null when that page shows the home screen.
            if (f instanceof MainFragment && !f.isHidden() && ((MainFragment) f).isWebVisible()) {
                ViewGroup parent = f.getView().findViewById(R.id.rl_webview_parent);
                return (X5WebView) parent.getChildAt(parent.getChildCount() - 1);
            }
        }
        return null;
    }

    /** Opens the More menu and taps one of its items. */
    static void menu(BrowserActivity a, int item) {
        a.findViewById(R.id.btnMore).performClick();
        // menuPopup is read only after the More click, which is expected to have created it.
        a.menuPopup.getContentView().findViewById(item).performClick();
        idle();
    }
}
