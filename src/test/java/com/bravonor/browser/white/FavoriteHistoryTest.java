/*
 * Checks the favourites and history screen end to end. Pages are visited in the browser, the
 * screen is started from the menu's intent, and its lists, tabs and row clicks are checked. A
 * second test seeds the history store directly and drives both kinds of web view client to check
 * when a visit is recorded.
 */
package com.bravonor.browser.white;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravonor.browser.white.history.FavoriteHistoryActivity;
import com.bravonor.browser.white.homepage.HomePageFragment;
import com.bravonor.browser.white.model.BrowserHistoryDao;
import com.bravonor.browser.white.model.BrowserWebInfo;
import com.bravonor.browser.white.utils.X5WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Favourites and history: two tabs, newest first; a row opens its page. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteHistoryTest {
    @Test
    public void favoritesAndHistory() {
        BrowserActivity a = Pages.start();
        // All three pages enter history, but only a and b are favourited, which gives the 2 and 3
        // rows checked below.
        for (String page : new String[]{"a", "b", "c"}) {
            Pages.visit(a, Pages.U + page);
            if (!page.equals("c")) Pages.menu(a, R.id.iv_add_favorite_menu_more);
        }
        Pages.menu(a, R.id.iv_favorite_history_menu_more);
        Intent screen = shadowOf(a).getNextStartedActivity();
        FavoriteHistoryActivity f = open(screen);
        ListView favs = f.findViewById(R.id.lv_fragment_favorite);
        ListView history = f.findViewById(R.id.lv_fragment_history);
        assertEquals(2, favs.getAdapter().getCount());
        assertEquals(3, history.getAdapter().getCount());
        // Lists are newest first, so c leads history and b leads favourites; each row holds a
        // first line over the URL.
        assertEquals("T " + Pages.U + "c\n" + Pages.U + "c", row(history, 0));
        assertEquals(Pages.U + "b\n" + Pages.U + "b", row(favs, 0));
        ViewGroup tabs = f.findViewById(R.id.tab_activity_favorite_history);
        tabs.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) f.findViewById(R.id.vp_activity_favorite_history)).getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected());

        // Row 2 is the oldest visit, a. Clicking it finishes the screen and starts the browser
        // with that page, which is handed over here through onNewIntent.
        history.performItemClick(history.getChildAt(2), 2, 0);
        assertTrue(f.isFinishing());
        a.onNewIntent(shadowOf(f).getNextStartedActivity());
        Pages.idle();
        assertEquals(Pages.U + "a", Pages.web(a).getUrl());

        // After type 100 is cleared, reopening the screen with the same intent shows an empty
        // history list.
        BrowserHistoryDao.getInstance(a).clear(100);
        f = open(screen);
        assertEquals(0, ((ListView) f.findViewById(R.id.lv_fragment_history)).getAdapter().getCount());
    }

    /** A page is recorded once a day, and a failed page is not, nor does it stop later ones. */
    @Test
    public void historyRecording() {
        BrowserActivity a = Pages.start();
        BrowserHistoryDao dao = BrowserHistoryDao.getInstance(a);
        // A history row for a is dated a day ago. The same object is then stored again as a
        // favourite dated now, so today's history for a starts empty.
        BrowserWebInfo old = new BrowserWebInfo();
        old.url = Pages.U + "a";
        old.type = 100;
        old.date = System.currentTimeMillis() - 24 * 3600 * 1000;
        dao.insert(old);
        old.type = 101;
        old.date += 24 * 3600 * 1000;
        dao.insert(old);
        // Two visits today add one row to yesterday's, giving 2. The three-argument query with
        // today's time finds one row for a.
        X5WebView x5 = Pages.visit(a, Pages.U + "a");
        Pages.visit(a, Pages.U + "a");
        assertEquals(2, dao.query(100).size());
        assertEquals(1, dao.query(100, old.date, Pages.U + "a").size());

        HomePageFragment home = null;
        // The home page fragment is a child of the first top-level fragment.
        for (Fragment c : a.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments())
            if (c instanceof HomePageFragment) home = (HomePageFragment) c;
        // Loading a URL into the home page adds a web view to its body; that view is the last
        // child, taken below.
        home.loadUrl(Pages.U + "h", true);
        ViewGroup body = home.getView().findViewById(R.id.hp_webview_parent);
        X5WebView[] views = {x5, (X5WebView) body.getChildAt(body.getChildCount() - 1)};
        // The tab's web view and the home page's web view each get a failed load of x followed by
        // a good load of i. Only the good load is recorded, and the failure does not block it.
        for (int i = 0; i < 2; i++) {
            WebViewClient client = views[i].getWebViewClient();
            client.onPageStarted(views[i], Pages.U + "x", null);
            client.onReceivedError(views[i], -2, "", Pages.U + "x");
            client.onPageFinished(views[i], Pages.U + "x");
            client.onPageStarted(views[i], Pages.U + i, null);
            client.onPageFinished(views[i], Pages.U + i);
            assertEquals(1, dao.query(100, old.date, Pages.U + i).size());
        }
        assertEquals(0, dao.query(100, old.date, Pages.U + "x").size());
    }

    private static FavoriteHistoryActivity open(Intent intent) {
        // Builds and sets up the screen, then idles so posted work runs before the test reads it.
        FavoriteHistoryActivity f = Robolectric.buildActivity(FavoriteHistoryActivity.class, intent).setup().get();
        Pages.idle();
        return f;
    }

    /**
     * Builds a fresh row view from the adapter, so rows off screen can be read too.
     */
    private static String row(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(R.id.tv_item_favorite_history)).getText().toString();
    }
}
