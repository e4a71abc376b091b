/*
 * Robolectric tests that start the browser's main activity against a local FolderServer serving
 * files from a temporary folder, then check what the home page shows and where its controls lead.
 * serve writes an 8x8 PNG, a launcher weather JSON and a site config JSON, then calls start. start
 * writes the server base into shared preferences, builds the activity, and stores the MainFragment
 * and its first child HomePageFragment in fields that each test then reads. Loads run in the
 * background, so waitFor alternates real sleeps with advancing the paused main looper until a
 * condition holds.
 */
package com.bravonor.browser.white.homepage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravonor.browser.imageloader.ImageLoader2;
import com.bravonor.browser.white.BrowserActivity;
import com.bravonor.browser.white.FolderServer;
import com.bravonor.browser.white.R;
import com.bravonor.browser.white.utils.BrowserUtils;
import com.bravonor.browser.white.utils.X5WebView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Assigned only by serve; the server-down test uses a local server, so this stays null there.
     */
    FolderServer server;
    BrowserActivity activity;
    MainFragment page;
    HomePageFragment home;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * Creates parent folders first, so nested paths such as v1/browser/launcher can be written and
     * served.
     */
    void put(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** Serves the weather and a config of n websites with the extra keys given. */
    void serve(String weather, int n, String keys) throws Exception {
        server = new FolderServer(tmp.getRoot(), 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Every icon URL points at this one image, so each icon load receives a real, decodable
        // PNG.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(new File(tmp.getRoot(), "i.png").toPath(), png.toByteArray());
        String icon = "\"icon\":\"" + server.base + "/i.png\"";
        StringBuilder sites = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sites.append(i > 0 ? "," : "").append("{" + icon + ",\"title\":\"S" + i + "\",\"url\":\"http://127.0.0.1/s" + i + "\"}");
        }
        // The weather text is inserted raw, so an empty string yields {"weather_info":{}}.
        put("v1/browser/launcher", "{\"weather_info\":{" + weather + "}}");
        // keys is appended right after the nav object, so it must begin with a comma
        // (",\"rows\":\"3\"") or be empty.
        put("sdk/json1.html", "{\"nav\":{" + icon + ",\"url\":\"http://127.0.0.1/nav\"}" + keys + ",\"website\":[" + sites + "]}");
        start(server.base);
    }

    void start(String dataServer) {
        // commit writes synchronously, so the setting is stored before the activity is built and
        // begins loading.
        RuntimeEnvironment.getApplication().getSharedPreferences("browser_settings", 0).edit()
                .putString(BrowserUtils.KEY_DATA_SERVER, dataServer).commit();
        activity = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle(100);
        page = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.webView1);
        // The home page is taken to be the first child fragment of the MainFragment in the
        // webView1 container.
        home = (HomePageFragment) page.getChildFragmentManager().getFragments().get(0);
    }

    void idle(int ms) {
        // Advances the paused looper's clock and runs due tasks; background threads are not waited
        // for, which is why waitFor also sleeps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void waitFor(BooleanSupplier done) throws Exception {
        // Up to 100 rounds of 50 ms sleep plus 50 ms of looper time; the sleep lets background
        // work post results for idle to run, and the final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertTrue(done.getAsBoolean());
    }

    String labels() {
        return home.cityView.getText() + " " + home.tempView.getText() + " " + home.qualityView.getText();
    }

    void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(500);
    }

    void touch(int action, int t, int y) {
        // Arguments are down time 0, event time t, action, x 100, y and meta state 0; the event
        // goes straight to the header's scroll layout.
        home.scrollLayout.dispatchTouchEvent(MotionEvent.obtain(0, t, action, 100, y, 0));
    }

    @Test
    public void homePageShowsServedDataAndOpensItsLinks() throws Exception {
        // Seven sites with rows "3" should fill two rows of three, so the third child of row two
        // is site index 3 + 2 = 5, "S5".
        serve("\"city\":\"Hangzhou\",\"cur_temp\":\"21\",\"cur_weather\":\"Cloudy\"", 7,
                ",\"rows\":\"3\",\"bodyurl\":\"http://127.0.0.1/body.html\"");
        // Waits for both the second row to fill and the nav image to decode.
        waitFor(() -> home.iconRowTwo.getChildCount() == 3 && home.adIcon.getDrawable() instanceof BitmapDrawable);
        // The temperature "21" is shown with a degree sign appended.
        assertEquals("Hangzhou 21° Cloudy", labels());
        assertEquals(3, home.iconRowOne.getChildCount());
        ViewGroup last = (ViewGroup) home.iconRowTwo.getChildAt(2);
        assertEquals("S5", ((TextView) last.findViewById(R.id.tv_item_icon_web_header_home_page)).getText());
        ImageView icon = last.findViewById(R.id.iv_item_icon_web_header_home_page);
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
        ViewGroup body = home.getView().findViewById(R.id.hp_webview_parent);
        assertEquals("http://127.0.0.1/body.html", ((X5WebView) body.getChildAt(0)).getUrl());

        // Clicking a site shows the web view on that site's URL; back then hides it again.
        last.performClick();
        idle(100);
        assertTrue(page.isWebVisible());
        assertEquals("http://127.0.0.1/s5", page.getCurrentUrl());
        back();
        assertFalse(page.isWebVisible());
        // The ad icon carries the nav entry, so clicking it opens the nav URL.
        home.adIcon.performClick();
        idle(100);
        assertEquals("http://127.0.0.1/nav", page.getCurrentUrl());

        // Bound again while the old image is on its way, the icon keeps the new one.
        Files.copy(new File(tmp.getRoot(), "i.png").toPath(), new File(tmp.getRoot(), "old.png").toPath());
        ImageLoader2.getInstance().display("file://" + tmp.getRoot() + "/old.png", home.adIcon);
        // Sleeps until the main looper has a task queued, so the result for old.png is pending
        // before the second display call.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        ImageLoader2.getInstance().display(server.base + "/i.png", home.adIcon);
        // Read immediately, before the looper runs; the later assertSame shows the pending result
        // for old.png does not replace it.
        Bitmap shown = ((BitmapDrawable) home.adIcon.getDrawable()).getBitmap();
        idle(100);
        assertSame(shown, ((BitmapDrawable) home.adIcon.getDrawable()).getBitmap());
    }

    @Test
    public void pullingTheHeaderUpExpandsItAndBackCollapsesIt() throws Exception {
        serve("", 4, "");
        // The limit becomes positive only once the header has been laid out.
        waitFor(() -> home.scrollLayout.getScrollLimit() > 0);
        // Drags from y 400 to y 100 over 30 ms, 300 pixels upward.
        touch(MotionEvent.ACTION_DOWN, 0, 400);
        touch(MotionEvent.ACTION_MOVE, 10, 300);
        touch(MotionEvent.ACTION_MOVE, 20, 100);
        touch(MotionEvent.ACTION_UP, 30, 100);
        idle(500);
        assertFalse(home.scrollLayout.isCollapsed());
        // Expanded means scrolled exactly to the limit; collapsed means scroll 0.
        assertEquals((int) home.scrollLayout.getScrollLimit(), home.scrollLayout.getScrollY());
        // Back collapses the header instead of opening or leaving anything.
        back();
        assertTrue(home.scrollLayout.isCollapsed());
        assertEquals(0, home.scrollLayout.getScrollY());
        assertFalse(page.isWebVisible());
    }

    @Test
    public void withoutRowsOrBodyurlFiveAndFiveIconsShow_incompleteWeatherIsIgnored() throws Exception {
        // Without cur_weather the weather is ignored; 11 sites and no rows key give five icons per
        // row, so only 10 show.
        serve("\"city\":\"Hangzhou\",\"cur_temp\":\"21\"", 11, "");
        waitFor(() -> home.iconRowTwo.getChildCount() == 5);
        // Extra time confirms no further icons or web view arrive after the rows fill.
        idle(500);
        assertEquals(5, home.iconRowOne.getChildCount());
        assertEquals(5, home.iconRowTwo.getChildCount());
        assertEquals(0, ((ViewGroup) home.getView().findViewById(R.id.hp_webview_parent)).getChildCount());
        assertEquals("城市 -- 天气", labels());
    }

    @Test
    public void withTheServerDownTheLabelsKeepDefaultsAndTheHeaderStillWorks() throws Exception {
        // Stopped at once, so requests to its base address fail.
        FolderServer down = new FolderServer(tmp.getRoot(), 0);
        down.stop();
        start(down.base);
        // There is no condition to wait for, so a fixed ten rounds give the failing requests time
        // to finish.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertEquals("城市 -- 天气", labels());
        assertEquals(0, home.iconRowOne.getChildCount());

        // Clicking the city label opens a fixed search URL even without weather data.
        home.cityView.performClick();
        idle(100);
        assertEquals("https://m.baidu.com/from=844b/s?word=%E5%A4%A9%E6%B0%94", page.getCurrentUrl());
        back();
        // The search bar opens the web view with the URL field focused and the soft keyboard
        // shown.
        home.searchBar.performClick();
        idle(100);
        assertTrue(page.isWebVisible());
        assertTrue(activity.findViewById(R.id.et_url_webview_with_home_page).isFocused());
        assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }
}
