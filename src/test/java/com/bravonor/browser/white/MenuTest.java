/*
 * Walks the More menu through each item, first on the home page and then after a page loads. It
 * checks the toasts, the started intents, the stored favourite and the process kill.
 */
package com.bravonor.browser.white;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.view.View;

import com.bravonor.browser.white.history.FavoriteHistoryActivity;
import com.bravonor.browser.white.model.BrowserHistoryDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The More menu: share, add favourite, favourites & history, settings, exit. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Test
    public void menu() {
        BrowserActivity a = Pages.start();
        ShadowActivity sa = shadowOf(a);
        // On the home page, share only shows a toast and starts nothing, and add favourite is
        // disabled and dimmed.
        Pages.menu(a, R.id.iv_share_menu_more);
        assertEquals(a.getString(R.string.need_not_share_first_page), ShadowToast.getTextOfLatestToast());
        assertNull(sa.getNextStartedActivity());
        View add = a.menuPopup.getContentView().findViewById(R.id.iv_add_favorite_menu_more);
        assertFalse(add.isEnabled());
        assertTrue(add.getAlpha() < 1);

        String url = Pages.U + "a";
        Pages.visit(a, url);
        Pages.menu(a, R.id.iv_add_favorite_menu_more);
        // Once a page has loaded, the add item is fully opaque again and stores the page as a
        // type-101 favourite.
        assertEquals(1f, add.getAlpha(), 0);
        assertEquals(a.getString(R.string.toast_favorite_web_added), ShadowToast.getTextOfLatestToast());
        assertEquals(url, BrowserHistoryDao.getInstance(a).query(101).get(0).url);

        Pages.menu(a, R.id.iv_share_menu_more);
        // Share wraps a send intent in a chooser, with the page URL as its text.
        Intent chooser = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));

        Pages.menu(a, R.id.iv_favorite_history_menu_more);
        assertEquals(FavoriteHistoryActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        Pages.menu(a, R.id.iv_settings_menu_more);
        // Settings is started for a result with request code 10088, and the menu closes
        // afterwards.
        ShadowActivity.IntentForResult settings = sa.getNextStartedActivityForResult();
        assertEquals(BrowserSettings.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(10088, settings.requestCode);
        assertFalse(a.menuPopup.isShowing());
        // Exit kills the app's own process.
        Pages.menu(a, R.id.iv_exit_menu_more);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
