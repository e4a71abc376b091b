/*
 * Tests the page switcher round trip. The browser's page count button starts AddWebviewActivity
 * for a result. The test builds that activity from the captured intent, drives its list and hands
 * its result back to the browser. The browser and the last captured request are shared fields, so
 * back must follow an open on the same request. The second test skips the switcher and calls
 * onActivityResult with built extras, checking how the browser reads an index to open and a list
 * of indexes to remove. Page state is read from the count label and from which MainFragment is not
 * hidden.
 */
package com.bravonor.browser.white;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravonor.browser.white.homepage.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageSwitcherTest {
    /**
     * JUnit 4 builds a new instance for each test method, so every test starts from one freshly
     * started browser.
     */
    BrowserActivity browser = Pages.start();
    /**
     * Set by open and read by back, so a result is always delivered against the intent of the
     * latest switcher request.
     */
    ShadowActivity.IntentForResult request;

    /** Taps the page count and opens the switcher it starts. */
    AddWebviewActivity open() {
        // The click must have started an activity for result with request code 10086; setup then
        // takes the switcher through create, start and resume.
        browser.findViewById(R.id.rl_add_new_page).performClick();
        request = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(10086, request.requestCode);
        AddWebviewActivity switcher = Robolectric.buildActivity(AddWebviewActivity.class, request.intent).setup().get();
        layout(switcher);
        return switcher;
    }

    /**
     * Measuring and laying out by hand at an exact 320 by 480 gives the RecyclerView the child
     * rows that getChildAt reads; it is called again after every change so the rows match the
     * adapter's current items.
     */
    static RecyclerView layout(AddWebviewActivity switcher) {
        RecyclerView list = switcher.findViewById(R.id.lv_add_webview_window);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 480);
        return list;
    }

    /** The switcher's result goes back to the browser. */
    void back(AddWebviewActivity switcher) {
        // A result only counts once the switcher has finished itself; receiveResult passes its
        // code and data to the browser, and idle lets the resulting fragment work run.
        assertTrue(switcher.isFinishing());
        shadowOf(browser).receiveResult(request.intent, shadowOf(switcher).getResultCode(), shadowOf(switcher).getResultIntent());
        Pages.idle();
    }

    String count() {
        // Text of the browser's page count button, for example "3" after two adds.
        return ((TextView) browser.findViewById(R.id.btn_add_new_page)).getText().toString();
    }

    List<Fragment> shown() {
        List<Fragment> shown = new ArrayList<>();
        // Only one page is expected to be visible at a time, so callers compare this with a
        // single-element list.
        for (Fragment f : browser.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment && !f.isHidden()) shown.add(f);
        }
        return shown;
    }

    @Test
    public void switcherListsPagesDeletesOpensAndAdds() {
        // Each round opens the switcher, taps its add button and returns, so two rounds leave
        // three pages.
        for (int i = 0; i < 2; i++) {
            AddWebviewActivity switcher = open();
            switcher.findViewById(R.id.btn_add_webview_window).performClick();
            back(switcher);
        }
        assertEquals("3", count());
        // The page shown after the adds is the one the test later keeps, after deleting the two
        // rows before it.
        MainFragment last = (MainFragment) shown().get(0);

        AddWebviewActivity switcher = open();
        RecyclerView list = layout(switcher);
        assertEquals(3, list.getChildCount());
        assertEquals(browser.getString(R.string.first_page),
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_name_item_add_webview_list)).getText().toString());
        // Only the row of the current page, the third at index 2, has a plain colour background.
        assertTrue(list.getChildAt(2).getBackground() instanceof ColorDrawable);
        assertFalse(list.getChildAt(0).getBackground() instanceof ColorDrawable);
        // Thumbnails arrive late: after 500 ms of looper time, this polls up to 30 times, each
        // with a real 100 ms sleep plus 100 ms of looper time (about 3 s), until the first row
        // shows a bitmap.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (int i = 0; i < 30 && !(((ImageView) list.getChildAt(0).findViewById(R.id.wv_item_add_webview_list)).getDrawable() instanceof BitmapDrawable); i++) {
            try { Thread.sleep(100); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(((ImageView) list.getChildAt(0).findViewById(R.id.wv_item_add_webview_list)).getDrawable() instanceof BitmapDrawable);

        for (int i = 0; i < 2; i++) {
            // Row 0 is deleted twice, re-laying out before each click so row 0 is always the
            // current first page; one page remains, as the switcher's own count shows.
            layout(switcher).getChildAt(0).findViewById(R.id.iv_delete_item_add_webview_list).performClick();
        }
        assertEquals("1", ((TextView) switcher.findViewById(R.id.btn_cur_count)).getText().toString());
        // Tapping the only remaining row selects it, so the browser ends with one page, the same
        // fragment as last.
        layout(switcher).getChildAt(0).performClick();
        back(switcher);
        assertEquals("1", count());
        assertEquals(Arrays.asList(last), shown());

        switcher = open();
        // Deleting the only page and leaving with the back key still leaves the browser one page,
        // but a different fragment from last.
        layout(switcher).getChildAt(0).findViewById(R.id.iv_delete_item_add_webview_list).performClick();
        switcher.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back(switcher);
        assertEquals("1", count());
        assertEquals(1, shown().size());
        assertFalse(shown().contains(last));
    }

    /** Hands the browser a switcher result directly. */
    void result(int open, Integer... removed) {
        // Builds the two extras the browser reads, the index to open and the list of indexes to
        // remove, and delivers them as a 10086 OK result without running the switcher.
        Intent data = new Intent().putExtra("need_open_webview", open)
                .putIntegerArrayListExtra("need_remove_webview", new ArrayList<>(Arrays.asList(removed)));
        browser.onActivityResult(10086, Activity.RESULT_OK, data);
        Pages.idle();
    }

    @Test
    public void resultOpensClampedPagesAndFallsBackToTheFirst() {
        // An open index of -1 adds a page, so two calls give three fragments, kept in manager
        // order as the page order.
        result(-1);
        result(-1);
        List<Fragment> pages = new ArrayList<>();
        for (Fragment f : browser.getSupportFragmentManager().getFragments()) pages.add(f);
        assertEquals(3, pages.size());

        // Index 7 is past the end and shows the last page, index 2.
        result(7);
        assertEquals(Arrays.asList(pages.get(2)), shown());
        result(0);
        assertEquals(Arrays.asList(pages.get(0)), shown());
        // Removing index 0 with -2 drops the count to 2 and shows the former second page.
        result(-2, 0);
        assertEquals("2", count());
        assertEquals(Arrays.asList(pages.get(1)), shown());
        // Removing index 5, which is out of range, changes neither the count nor the shown page.
        result(-2, 5);
        assertEquals("2", count());
        assertEquals(Arrays.asList(pages.get(1)), shown());
        // Index 0 is removed and -1 adds a page, so the count stays 2 and the shown page is a new
        // one, not the old third.
        result(-1, 0);
        assertEquals("2", count());
        assertEquals(1, shown().size());
        assertFalse(shown().contains(pages.get(2)));
        // An intent with no removal list is still handled: the count and the single shown page are
        // unchanged.
        browser.onActivityResult(10086, Activity.RESULT_OK, new Intent().putExtra("need_open_webview", 0));
        Pages.idle();
        assertEquals("2", count());
        assertEquals(1, shown().size());
    }
}
