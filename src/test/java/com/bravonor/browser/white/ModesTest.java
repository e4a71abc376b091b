/*
 * Toggles fullscreen, no-history and no-image from the menu and checks their effect on open pages
 * and on new visits. It then starts a second activity to show the modes are read back from
 * storage.
 */
package com.bravonor.browser.white;

import static org.junit.Assert.*;

import android.view.View;

import com.bravonor.browser.white.model.BrowserHistoryDao;
import com.bravonor.browser.white.utils.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The menu's three modes, each kept across restarts. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    @Test
    public void modes() {
        BrowserActivity a = Pages.start();
        X5WebView first = Pages.visit(a, Pages.U + "a");
        X5WebView second = Pages.visit(a, Pages.U + "b");
        // Fullscreen hides the toolbar and the top bar of every open page, and attaches a float
        // button that brings the toolbar back.
        Pages.menu(a, R.id.iv_fullscreen_mode_menu_more);
        assertEquals(a.getString(R.string.toast_fullscreen_mode_enabled), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.toolbar1).getVisibility());
        assertEquals(View.GONE, topBar(first));
        assertEquals(View.GONE, topBar(second));
        assertNotNull(a.floatButton.getParent());
        a.floatButton.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar1).getVisibility());

        Pages.menu(a, R.id.iv_no_history_menu_more);
        Pages.menu(a, R.id.iv_no_image_mode_menu_more);
        // With no-history on, visiting c adds nothing, which leaves only a and b.
        Pages.visit(a, Pages.U + "c");
        BrowserHistoryDao dao = BrowserHistoryDao.getInstance(a);
        assertEquals(2, dao.query(100).size());

        // A second activity stands in for a restart: it reads the stored modes.
        BrowserActivity b = Pages.start();
        X5WebView x5 = Pages.visit(b, Pages.U + "d");
        assertFalse(x5.getSettings().getLoadsImagesAutomatically());
        // No-image reaches both the X5 settings and the system WebView under it.
        assertFalse(((android.webkit.WebView) x5.getView()).getSettings().getLoadsImagesAutomatically());
        assertEquals(2, dao.query(100).size());
        assertEquals(View.GONE, b.findViewById(R.id.toolbar1).getVisibility());
        assertEquals(View.GONE, topBar(x5));
        b.findViewById(R.id.btnMore).performClick();
        View menu = b.menuPopup.getContentView();
        // The menu items show their stored modes as selected.
        assertTrue(menu.findViewById(R.id.iv_fullscreen_mode_menu_more).isSelected());
        assertTrue(menu.findViewById(R.id.iv_no_history_menu_more).isSelected());
        assertTrue(menu.findViewById(R.id.iv_no_image_mode_menu_more).isSelected());
    }

    /** Turned off, each mode stays off after a restart. */
    @Test
    public void modesOff() {
        BrowserActivity a = Pages.start();
        Pages.visit(a, Pages.U + "a");
        int[] modes = {R.id.iv_fullscreen_mode_menu_more, R.id.iv_no_history_menu_more, R.id.iv_no_image_mode_menu_more};
        // Each mode is toggled on and then off. The last toast is no-image's because that mode
        // comes last in the array.
        for (int mode : modes) {
            Pages.menu(a, mode);
            Pages.menu(a, mode);
        }
        assertEquals(a.getString(R.string.toast_no_image_mode_disabled), ShadowToast.getTextOfLatestToast());
        // Leaving fullscreen detaches the float button.
        assertNull(a.floatButton.getParent());
        BrowserActivity b = Pages.start();
        X5WebView x5 = Pages.visit(b, Pages.U + "b");
        assertTrue(x5.getSettings().getLoadsImagesAutomatically());
        // Both a, visited before the toggles, and b, visited after the restart, are recorded.
        assertEquals(2, BrowserHistoryDao.getInstance(b).query(100).size());
        assertEquals(View.VISIBLE, topBar(x5));
        b.findViewById(R.id.btnMore).performClick();
        for (int mode : modes) {
            assertFalse(b.menuPopup.getContentView().findViewById(mode).isSelected());
        }
    }

    private static int topBar(X5WebView x5) {
        // The top bar sits in the web view's grandparent, the page layout around it.
        return ((View) x5.getParent().getParent()).findViewById(R.id.fl_wb_toplayout).getVisibility();
    }
}
