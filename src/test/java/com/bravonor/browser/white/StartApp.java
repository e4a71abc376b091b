/*
 * Runs the app rather than asserting on it. It starts BrowserActivity as a launcher tap or a link
 * would, optionally first pointing the app's data server at a local FolderServer. It lets the main
 * looper and real time run for about three seconds, draws the decor view to target/start.png and
 * prints the page count, the visible page and, with a server, the weather texts. System properties
 * choose the start URL, the data folder and the port. NATIVE graphics mode makes drawing produce
 * real pixels.
 */
package com.bravonor.browser.white;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.bravonor.browser.white.homepage.MainFragment;
import com.bravonor.browser.white.utils.BrowserUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app as Android would start it (BrowserApplication, then the launcher
 * activity), lets its main looper run, saves target/start.png and prints what shows.
 * -Dstart.url=URL opens a link as a VIEW intent; -Dhome.data=FOLDER serves the home page's data
 * (v1/browser/launcher for the weather, sdk/json1.html for the config, and their icons) from that
 * folder on this machine, on port -Dhome.port (any free one by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An empty home.data means no server is started and the app keeps its own data server
        // setting.
        String data = System.getProperty("home.data", "");
        FolderServer server = null;
        if (!data.isEmpty()) {
            // Port 0 lets the server pick a free one; its base URL is committed to
            // browser_settings under KEY_DATA_SERVER before the activity is built, so the app
            // reads it from the start.
            server = new FolderServer(new File(data), Integer.getInteger("home.port", 0));
            app.getSharedPreferences("browser_settings", Context.MODE_PRIVATE).edit()
                    .putString(BrowserUtils.KEY_DATA_SERVER, server.base).commit();
        }
        // The default is a launcher start; a non-empty start.url replaces it with a VIEW intent
        // for that link.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String url = System.getProperty("start.url", "");
        if (!url.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // Thirty rounds of 100 ms looper time plus a real 100 ms sleep, about 3 s, so replies from
        // other threads can reach the main thread.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        System.out.println("pages: " + ((TextView) activity.findViewById(R.id.btn_add_new_page)).getText());
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Prints each visible page: its URL and web status when it shows web content,
            // otherwise home page.
            if (fragment instanceof MainFragment && !fragment.isHidden()) {
                MainFragment page = (MainFragment) fragment;
                System.out.println("current: " + (page.isWebVisible()
                        ? page.getCurrentUrl() + " (" + page.getWebStatus() + ")" : "home page"));
            }
        }
        if (server != null) {
            // Weather texts are printed only when the local server supplied the data; the server
            // is stopped afterwards.
            TextView temp = activity.findViewById(R.id.tv_temp_header_include_home_page);
            TextView city = activity.findViewById(R.id.tv_city_header_include_home_page);
            TextView weather = activity.findViewById(R.id.tv_quality_header_include_home_page);
            System.out.println("weather: " + city.getText() + " " + temp.getText() + " " + weather.getText());
            server.stop();
        }
        System.out.println("screenshot: target/start.png");
    }
}
