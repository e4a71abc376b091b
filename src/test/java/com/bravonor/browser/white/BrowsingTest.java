/*
 * Drives the browser activity through its address bar, toolbar, back key, incoming links,
 * long-press dialog, full-screen video and file chooser. The helpers find the visible page's views
 * and play the renderer's part. open and type load a URL and then push it into the shadow
 * WebView's history, and finish replays the start, title and finish callbacks. loaded and finish
 * need a page that already holds a web view.
 */
package com.bravonor.browser.white;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bravonor.browser.white.Pages.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravonor.browser.white.homepage.MainFragment;
import com.bravonor.browser.white.model.BrowserHistoryDao;
import com.bravonor.browser.white.utils.BrowserUtils;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
    /**
     * The search address expected for "example words", with the spaces encoded as plus signs.
     */
    static final String SEARCH = "https://wap.sogou.com/web/sl?keyword=example+words&bid=YOUR_SOGOU_BID";

    /**
     * JUnit makes a new instance for each test, so each test starts with its own controller and
     * set-up activity.
     */
    ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
    BrowserActivity activity = controller.get();

    /** The page that shows now. */
    View page() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Several page fragments can exist; only the one that is not hidden is on screen, and
            // null means none is.
            if (fragment instanceof MainFragment && !fragment.isHidden()) return fragment.getView();
        }
        return null;
    }

    <T extends View> T find(int id) {
        return page().findViewById(id);
    }

    /** The page's web view; it takes focus as the platform's WebView does. */
    WebView web() {
        ViewGroup parent = find(R.id.rl_webview_parent);
        // No child means no page has loaded yet; the tests use this null to check that nothing
        // loaded.
        if (parent.getChildCount() == 0) return null;
        WebView web = (WebView) parent.getChildAt(0);
        web.setFocusable(true);
        return web;
    }

    /** Opens a link from another app. */
    void open(String url) {
        // Delivered as a new intent to the running activity, the same way a view link from another
        // app arrives.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        idle();
        loaded();
    }

    /** The renderer adds the loaded page to the history. */
    void loaded() {
        ((ShadowWebView) Shadow.extract(web().getView())).pushEntryToHistory(web().getUrl());
    }

    /** Types into the address bar and presses the action. */
    void type(String text) {
        EditText bar = find(R.id.et_url_webview_with_home_page);
        bar.requestFocus();
        bar.setText(text);
        // Clicking the action loads the bar's text; idle lets posted work run before the load is
        // recorded.
        find(R.id.tv_search_refresh_webview_with_home_page).performClick();
        idle();
        loaded();
    }

    /** The renderer reports the current page loaded with this title. */
    void finish(String title) {
        WebView web = web();
        // The callbacks run in the renderer's order (started, title, finished), so the title is
        // known when the finished callback updates the bar.
        web.getWebViewClient().onPageStarted(web, web.getUrl(), null);
        web.getWebChromeClient().onReceivedTitle(web, title);
        web.getWebViewClient().onPageFinished(web, web.getUrl());
        idle();
    }

    void key(int code) {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle();
    }

    boolean lit(int id) {
        // A fully opaque icon counts as enabled; any lower alpha makes this false.
        return ((ImageView) activity.findViewById(id)).getImageAlpha() == 0xff;
    }

    @Test
    public void addressBarSearchesLoadsAndRecordsHistory() {
        find(R.id.rl_search_header_include_home_page).performClick();
        idle();
        EditText bar = find(R.id.et_url_webview_with_home_page);
        TextView action = find(R.id.tv_search_refresh_webview_with_home_page);
        // Clicking the search header moves focus into the address bar.
        assertTrue(bar.isFocused());
        action.performClick();
        // Pressing the action before anything is typed creates no web view.
        assertNull(web());

        type("example words");
        assertEquals(SEARCH, web().getUrl());
        // While a page is loading, the action offers to stop it.
        web().getWebViewClient().onPageStarted(web(), SEARCH, null);
        assertEquals(activity.getString(R.string.stop), action.getText().toString());
        finish("Results");
        // The same page finished twice on one day leaves a single history row, as checked below.
        finish("Results");
        assertEquals("Results", bar.getText().toString());
        // After the finish, the action switches back to refresh and the progress bar hides.
        assertEquals(activity.getString(R.string.refresh), action.getText().toString());
        assertEquals(View.GONE, find(R.id.pb_home_page_layout_webview).getVisibility());
        assertEquals(1, BrowserHistoryDao.getInstance(activity).query(100).size());

        // This is set before the next load, so the desktop user agent applies to that load, as
        // checked below.
        BrowserUtils.setDesktopUa(activity, true);
        bar.requestFocus();
        bar.setText("127.0.0.1:8/a");
        // Editing the bar turns the action into go, and the delete icon then empties the bar.
        assertEquals(activity.getString(R.string.go), action.getText().toString());
        find(R.id.iv_delete_address_webview_with_home_page).performClick();
        assertEquals("", bar.getText().toString());
        bar.setText("127.0.0.1:8/a");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("http://127.0.0.1:8/a", web().getUrl());
        assertTrue(web().getSettings().getUserAgentString().contains("Windows NT"));
        // The renderer has no title for the page yet: the address bar shows its URL.
        ReflectionHelpers.setField(Shadow.extract(web().getView()), "originalUrl", null);
        // The finished callback falls back to the URL passed in here.
        web().getWebViewClient().onPageFinished(web(), "http://127.0.0.1:8/a");
        assertEquals("http://127.0.0.1:8/a", bar.getText().toString());
    }

    @Test
    public void toolbarAndBackFollowThePage() {
        // Two pages load in turn, so back and home are enabled and forward is not.
        open(SEARCH);
        finish("S");
        type("127.0.0.1:8/a");
        finish("A");
        assertTrue(lit(R.id.btnBack1) && lit(R.id.btnHome1));
        assertFalse(lit(R.id.btnForward1));

        activity.findViewById(R.id.btnBack1).performClick();
        assertEquals(SEARCH, web().getUrl());
        // After going back, finishing the page refreshes the toolbar, so forward lights up.
        finish("S");
        assertTrue(lit(R.id.btnForward1));
        activity.findViewById(R.id.btnForward1).performClick();
        assertEquals("http://127.0.0.1:8/a", web().getUrl());

        // Leaving for the home page disables back, since nothing lies before it, and enables
        // forward to return to the page.
        activity.findViewById(R.id.btnHome1).performClick();
        idle();
        assertFalse(lit(R.id.btnBack1));
        assertTrue(lit(R.id.btnForward1));
        activity.findViewById(R.id.btnForward1).performClick();
        idle();
        assertEquals("http://127.0.0.1:8/a", web().getUrl());

        // The back key walks the page history first, then returns to the home page.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(SEARCH, web().getUrl());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(find(R.id.ll_new_home_page).isShown());
        // On the home page, the first back press only shows the press-again-to-exit toast; the
        // second kills the process.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("再按一次退出浏览器", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void linksFromOtherAppsUseTheHomePageThenANewPage() {
        // The first link loads in the home page's tab and the second opens a new page, so the page
        // counter reads 2.
        open("http://127.0.0.1:8/one");
        assertEquals("http://127.0.0.1:8/one", web().getUrl());
        open("http://127.0.0.1:8/two");
        assertEquals("http://127.0.0.1:8/two", web().getUrl());
        assertEquals("2", ((TextView) activity.findViewById(R.id.btn_add_new_page)).getText().toString());
    }

    /** Long-presses the page on a hit of this type and picks a choice of the dialog. */
    void longPress(int type, String extra, int choice) {
        ((ShadowWebView) Shadow.extract(web().getView()))
                .setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        // The listener must consume the press for the choice dialog to show; choice is the index
        // of the radio button that gets clicked.
        assertTrue(shadowOf(web().getView()).getOnLongClickListener().onLongClick(web().getView()));
        RadioGroup choices = ShadowDialog.getLatestDialog().findViewById(R.id.rg_dialog_simple_choose);
        choices.getChildAt(choice).performClick();
        idle();
    }

    @Test
    public void longPressSavesOrCopiesImagesAndOpensLinks() throws Exception {
        // A three-byte image is served from a temp folder so a real download can run; port 0 lets
        // the system pick a free port.
        File folder = Files.createTempDirectory("site").toFile();
        Files.write(new File(folder, "pic.png").toPath(), new byte[]{1, 2, 3});
        FolderServer server = new FolderServer(folder, 0);
        open(server.base + "/");

        // Choice 1 on an image copies its URL to the clipboard.
        longPress(WebView.HitTestResult.IMAGE_TYPE, server.base + "/pic.png", 1);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(server.base + "/pic.png", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Choice 0 on an image saves it into the Download folder of external storage.
        longPress(WebView.HitTestResult.IMAGE_TYPE, server.base + "/pic.png", 0);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Download").listFiles();
        // The download writes on another thread, so this waits up to 50 × 100 ms, five seconds,
        // for a file that holds all three bytes.
        for (int i = 0; i < 50 && (saved == null || saved.length == 0 || saved[0].length() < 3); i++) {
            Thread.sleep(100);
            saved = new File(Environment.getExternalStorageDirectory(), "Download").listFiles();
        }
        // Advances the main looper so the download's posted reports run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, Files.readAllBytes(saved[0].toPath()).length);
        server.stop();

        // On a link, choice 0 opens it in a new page, which becomes the current one.
        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://127.0.0.1:8/linked", 0);
        assertEquals("2", ((TextView) activity.findViewById(R.id.btn_add_new_page)).getText().toString());
        assertEquals("http://127.0.0.1:8/linked", web().getUrl());
    }

    @Test
    public void pageVideoAndFileChooser() {
        open("http://127.0.0.1:8/v");
        finish("V");
        // One-element arrays let the anonymous callbacks record what they were given.
        final boolean[] hidden = {false};
        // Showing a custom view, such as full-screen video, hides the toolbar and the page's top
        // bar. Back closes it through the callback and brings both bars back.
        web().getWebChromeClient().onShowCustomView(new View(activity), new IX5WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar1).getVisibility());
        assertEquals(View.GONE, find(R.id.rl_webview_home_page_layout_webview).findViewById(R.id.fl_wb_toplayout).getVisibility());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar1).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.rl_webview_home_page_layout_webview).findViewById(R.id.fl_wb_toplayout).getVisibility());

        // Starting from Uri.EMPTY rather than null shows that a later null was delivered by the
        // callback.
        final Uri[] chosen = {Uri.EMPTY, Uri.EMPTY};
        // The first request is answered OK with a content URI and the second is cancelled. Each
        // request is a chooser intent, and each answer must reach its own callback.
        for (int i = 0; i < 2; i++) {
            final int call = i;
            web().getWebChromeClient().openFileChooser(new ValueCallback<Uri>() {
                @Override
                public void onReceiveValue(Uri uri) {
                    chosen[call] = uri;
                }
            }, "", "");
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, request.getAction());
            shadowOf(activity).receiveResult(request, i == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    new Intent().setData(Uri.parse("content://files/1")));
        }
        assertEquals(Uri.parse("content://files/1"), chosen[0]);
        assertNull(chosen[1]);
        web().getWebChromeClient().openFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri uri) {
                chosen[0] = uri;
            }
        }, "", "");
        // An OK result without data also delivers null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNull(chosen[0]);
    }
}
