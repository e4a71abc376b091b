/*
 * One scenario through BrowserSettings. It visits a page, favourites it, sets a cookie and opens
 * settings from the More menu. It then switches the user agent, clears cookies, history and saved
 * passwords, clears the cache and goes back with the result. Each action is checked by its effect:
 * a freshly built settings screen showing the stored choice, the cookie gone, history queries, a
 * toast, shadow flags on the web view database and the web view, and a desktop user agent on the
 * next visit.
 */
package com.bravonor.browser.white;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebViewDatabase;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bravonor.browser.white.model.BrowserHistoryDao;
import com.bravonor.browser.white.utils.X5WebView;
import com.tencent.smtt.sdk.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings: user agent, clear cache, cookies, history and passwords, back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void settings() {
        BrowserActivity a = Pages.start();
        X5WebView x5 = Pages.visit(a, Pages.U + "a");
        // The visited page is added to favorites before any clearing.
        Pages.menu(a, R.id.iv_add_favorite_menu_more);
        CookieManager.getInstance().setCookie(Pages.U, "k=v");
        assertNotNull(CookieManager.getInstance().getCookie(Pages.U));
        Pages.menu(a, R.id.iv_settings_menu_more);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        BrowserSettings s = open(started.intent);

        RadioGroup choices = ua(s);
        // The second choice is checked at first; tapping the first closes the dialog, and a new
        // settings screen built from the same intent shows it checked, so the choice was stored.
        assertTrue(((RadioButton) choices.getChildAt(1)).isChecked());
        choices.getChildAt(0).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((RadioButton) ua(open(started.intent)).getChildAt(0)).isChecked());

        s.findViewById(R.id.tv_clear_cookie_activity_settings).performClick();
        assertNull(CookieManager.getInstance().getCookie(Pages.U));
        s.findViewById(R.id.tv_clear_history_activity_settings).performClick();
        BrowserHistoryDao dao = BrowserHistoryDao.getInstance(s);
        assertEquals(0, dao.query(100).size());
        assertEquals(1, dao.query(101).size());
        s.findViewById(R.id.tv_clear_password_activity_settings).performClick();
        assertEquals("已清除密码", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(WebViewDatabase.getInstance(s)).wasClearFormDataCalled());
        s.setTitle(R.string.first_page);
        assertEquals(s.getString(R.string.first_page), s.getTitle().toString());
        s.findViewById(R.id.tv_clear_cache_activity_settings).performClick();
        s.findViewById(R.id.iv_back_activity_browser_settings).performClick();
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // The cache is cleared on the browser's web view only after this result is delivered by
        // hand, as the next line checks.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        assertTrue(shadowOf((android.webkit.WebView) x5.getView()).wasClearCacheCalled());

        // The next visited page reports the desktop user agent; the assertion message is the
        // actual string.
        String desktop = Pages.visit(a, Pages.U + "b").getSettings().getUserAgentString();
        assertTrue(desktop, desktop.contains("Windows NT"));
    }

    private static BrowserSettings open(Intent intent) {
        // Builds a fresh settings screen, so each call reads the stored settings again.
        return Robolectric.buildActivity(BrowserSettings.class, intent).setup().get();
    }

    private static RadioGroup ua(BrowserSettings s) {
        // Opens the user agent dialog and returns its radio group, taken from the latest dialog.
        s.findViewById(R.id.tv_webview_ua_activity_settings).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.rg_dialog_simple_choose);
    }
}
