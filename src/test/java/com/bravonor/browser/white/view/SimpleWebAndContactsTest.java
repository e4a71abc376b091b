/*
 * Two Robolectric tests. The first drives SimpleWebViewActivity against a local FolderServer,
 * calling the web view client and download listener by hand, because Robolectric's WebView loads
 * no pages. It covers finishing when no URL is given, the progress bar, handing a tel: link to
 * another activity, saving a download and going back in history. The second gives ContactsAdapter
 * three contacts, each missing a different field, and rebinds one recycled row to check that every
 * field is reset.
 */
package com.bravonor.browser.white.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravonor.browser.adapter.ContactsAdapter;
import com.bravonor.browser.base.utils.HashUtils;
import com.bravonor.browser.enitiy.ContactsInfo;
import com.bravonor.browser.white.FolderServer;
import com.bravonor.browser.white.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimpleWebAndContactsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void simpleWebScreenShowsPageProgressLinksDownloadsAndGoesBack() throws Exception {
        // Built without a url extra, the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(SimpleWebViewActivity.class).setup().get().isFinishing());

        Files.write(tmp.newFile("f.txt").toPath(), "data".getBytes());
        FolderServer server = new FolderServer(tmp.getRoot(), 0);
        FolderServer.hostDownloads();
        String url = server.base + "/p";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleWebViewActivity.class).putExtra("url", url);
        SimpleWebViewActivity activity = Robolectric.buildActivity(SimpleWebViewActivity.class, intent).setup().get();
        assertEquals(url, activity.webView.getUrl());
        // onPageStarted shows the progress bar and onPageFinished hides it.
        activity.webView.getWebViewClient().onPageStarted(activity.webView, url, null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        activity.webView.getWebViewClient().onPageFinished(activity.webView, url);
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        // True means the activity handled the link itself by starting an ACTION_VIEW intent, which
        // the shadow records.
        assertTrue(activity.webView.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "tel:10086"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:10086", started.getDataString());

        activity.downloadListener.onDownloadStart(server.base + "/f.txt", "", "", "text/plain", 4);
        // The download waits for confirmation; the positive button starts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The expected file is in Download, named by the hash of the URL with a .txt suffix.
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/" + HashUtils.hash(server.base + "/f.txt") + ".txt");
        // Checking the length as well as existence avoids reading a partly written file; gives up
        // after 50 rounds.
        for (int i = 0; i < 50 && !(saved.exists() && saved.length() == 4); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals("data", new String(Files.readAllBytes(saved.toPath())));
        server.stop();

        // The wrapper's platform WebView shadow gets its history filled by hand so going back has
        // an entry to return to.
        ShadowWebView renderer = shadowOf((WebView) activity.webView.getView());
        renderer.pushEntryToHistory(url);
        activity.webView.loadUrl(server.base + "/q");
        renderer.pushEntryToHistory(server.base + "/q");
        // With two history entries, back returns to the first URL instead of closing the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(url, activity.webView.getUrl());
    }

    @Test
    public void contactsAdapterShowsAvatarFirstNumberAndNameInRecycledRows() {
        Context context = RuntimeEnvironment.getApplication();
        List<ContactsInfo> contacts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ContactsInfo c = new ContactsInfo();
            c.setDisplayName("N" + i);
            // Contact 1 has no photo and contact 2 has no phone list; the photo URI names a
            // bundled drawable.
            if (i != 1) c.setPhoto("android.resource://" + context.getPackageName() + "/" + R.drawable.icon_more_normal);
            // Only the first number shown; "999" never appears.
            if (i != 2) c.setmPhoneList(new ArrayList<>(Arrays.asList("1380000000" + i, "999")));
            contacts.add(c);
        }
        ContactsAdapter adapter = new ContactsAdapter(context, contacts);
        FrameLayout list = new FrameLayout(context);
        assertEquals(3, adapter.getCount());
        // Drawables loaded from one resource share a constant state, so this identifies the
        // app_contacts placeholder shown when there is no photo.
        Object contactsIcon = context.getDrawable(R.drawable.app_contacts).getConstantState();

        View row = adapter.getView(0, null, list);
        assertEquals("13800000000", text(row, R.id.tv_phone_item_pick_contacts));
        assertNotEquals(contactsIcon, avatar(row));
        // Passing row as convertView gives back the same view, so each call must overwrite the
        // name, number and avatar left by the previous contact.
        assertSame(row, adapter.getView(1, row, list));
        assertEquals("N1", text(row, R.id.tv_name_item_pick_contacts));
        assertEquals("13800000001", text(row, R.id.tv_phone_item_pick_contacts));
        assertEquals(contactsIcon, avatar(row));
        adapter.getView(2, row, list);
        assertEquals("N2", text(row, R.id.tv_name_item_pick_contacts));
        // With no phone list the number is cleared, not left from contact 1.
        assertEquals("", text(row, R.id.tv_phone_item_pick_contacts));
        assertNotEquals(contactsIcon, avatar(row));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static Object avatar(View row) {
        return ((ImageView) row.findViewById(R.id.iv_item_pick_contacts)).getDrawable().getConstantState();
    }
}
