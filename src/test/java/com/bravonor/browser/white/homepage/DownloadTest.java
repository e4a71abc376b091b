/*
 * Tests downloads through a page's DownloadListener. A local FolderServer serves a temp folder
 * holding a 300 KB random file, plus a /slow/ context that records each Range header. setUp opens
 * a page from that server and finds the HomePageFragment and WebViewFragment whose listeners the
 * tests call. offer fires onDownloadStart and returns the view of the "download" dialog. Tests
 * then read the proposed name, confirm or cancel, and watch the notification shadow and the
 * Download folder under external storage.
 */
package com.bravonor.browser.white.homepage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.bravonor.browser.base.utils.HashUtils;
import com.bravonor.browser.white.BrowserActivity;
import com.bravonor.browser.white.FolderServer;
import com.bravonor.browser.white.R;
import com.tencent.smtt.sdk.DownloadListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A page offers a file: the dialog names it, confirm saves it into Download under a notification. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * 300 * 1024 = 307200 bytes, which the dialog shows as 300.0KB.
     */
    final byte[] data = new byte[300 * 1024];
    /**
     * The server's handler thread adds to this while the test thread reads it, so a copy-on-write
     * list is used.
     */
    final List<String> ranges = new CopyOnWriteArrayList<>();
    File dir, downloads = new File(Environment.getExternalStorageDirectory(), "Download");
    FolderServer server;
    BrowserActivity activity;
    HomePageFragment home;
    WebViewFragment web;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same content every run; the saved file is compared with it byte
        // for byte.
        new Random(7).nextBytes(data);
        dir = Files.createTempDirectory("files").toFile();
        Files.write(new File(dir, "report.pdf").toPath(), data);
        server = new FolderServer(dir, 0);
        // serves the folder slowly (4 KB per 25 ms), from the Range asked for, so a pause lands mid-way
        server.server.createContext("/slow/", x -> {
            // The header is null on a first request and "bytes=N-" when a transfer resumes.
            String range = x.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // substring(6) drops "/slow/", so "/slow/report.pdf" reads report.pdf from the temp
            // folder.
            byte[] b = Files.readAllBytes(new File(dir, x.getRequestURI().getPath().substring(6)).toPath());
            FolderServer.send(x, b, 25);
        });
        FolderServer.hostDownloads();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(server.base + "/page.html"));
        activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // 300 ms lets the page load and the page fragments attach before their children are
        // searched.
        idle(300);
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            // Each top-level fragment's children are searched, and the last match of each type is
            // kept.
            for (Fragment f : page.getChildFragmentManager().getFragments()) {
                if (f instanceof HomePageFragment) home = (HomePageFragment) f;
                if (f instanceof WebViewFragment) web = (WebViewFragment) f;
            }
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void idle(int ms) throws InterruptedException {
        // Runs in 50 ms steps, rounding up: idle(100) is two steps of looper time plus a real
        // sleep each.
        for (int i = 0; i < ms; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    void until(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 200 rounds of about 50 ms (around 10 s), then asserts, so a timeout
        // fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) idle(50);
        assertTrue(done.getAsBoolean());
    }

    /** The page offers url; gives the dialog's view. */
    View offer(DownloadListener listener, String url, String mime) throws InterruptedException {
        // The content length passed is data.length, which is where the dialog's size text comes
        // from.
        listener.onDownloadStart(url, "Mozilla/5.0", null, mime, data.length);
        idle(100);
        return activity.getSupportFragmentManager().findFragmentByTag("download").getView();
    }

    String name(View dialog) {
        return ((TextView) dialog.findViewById(R.id.et_filename_download_dialogfragment)).getText().toString();
    }

    void confirm(View dialog, String name) {
        ((TextView) dialog.findViewById(R.id.et_filename_download_dialogfragment)).setText(name);
        dialog.findViewById(R.id.tv_confirm_download_dialogfragment).performClick();
    }

    Notification notification() {
        List<Notification> all = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        // The first notification, or null when none is posted.
        return all.isEmpty() ? null : all.get(0);
    }

    @Test
    public void savesFileWithProgressNotificationThatPausesAndResumes() throws Exception {
        // The /slow/ path makes the transfer last long enough to pause it partway.
        View dialog = offer(web.downloadListener, server.base + "/slow/report.pdf", "application/pdf");
        assertEquals("文件大小：300.0KB",
                ((TextView) dialog.findViewById(R.id.tv_filesize_download_dialogfragment)).getText().toString());
        assertEquals("文件路径：Download",
                ((TextView) dialog.findViewById(R.id.tv_filefolder_download_dialogfragment)).getText().toString());
        confirm(dialog, "report.pdf");
        // Waits until progress is above zero; the check below that it is under 100 shows the
        // transfer is still running.
        until(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification shown = notification();
        assertEquals("下载中", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shown.extras.getInt(Notification.EXTRA_PROGRESS) < 100);

        // Sending the notification's content intent pauses the download, and sending the next one
        // resumes it.
        shown.contentIntent.send(); // tap: pause
        idle(500);
        shown = notification();
        assertEquals("已暂停，点击继续下载", shown.extras.getString(Notification.EXTRA_TITLE));
        File saved = new File(downloads, "report.pdf");
        // While paused, nothing exists yet under the final name in Download.
        assertFalse(saved.exists());

        shown.contentIntent.send(); // tap: resume
        until(() -> saved.exists());
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        // The last request asked for "bytes=N-" with N of at least 1, so the resume continued from
        // an offset rather than from the start.
        assertTrue("resumed with a Range", ranges.get(ranges.size() - 1).matches("bytes=[1-9]\\d*-"));
        idle(100);
        assertNull("progress notification gone once complete", notification());
    }

    @Test
    public void namesFileFromUrlAndMimeType() throws Exception {
        String base = server.base + "/f/";
        // The last path segments are 40, 32 and 31 characters long: 32 or more are replaced by
        // HashUtils.hash of the whole URL, 31 is kept, and the MIME type adds .pdf; an unknown
        // type adds nothing.
        String long40 = base + "n".repeat(36) + ".bin", long32 = base + "n".repeat(32), short31 = base + "n".repeat(31);
        for (DownloadListener listener : new DownloadListener[]{home.downloadListener, web.downloadListener}) {
            assertEquals(HashUtils.hash(long40) + ".pdf", name(offer(listener, long40, "application/pdf")));
            assertEquals(HashUtils.hash(long32) + ".pdf", name(offer(listener, long32, "application/pdf")));
            assertEquals("n".repeat(31) + ".pdf", name(offer(listener, short31, "application/pdf")));
            assertEquals("n".repeat(31), name(offer(listener, short31, "application/x-unknown")));
            // A query string never ends up in the name: get?f=app.apk gives get.apk, and
            // report.pdf?v=2 gives report.pdf.
            assertEquals("get.apk", name(offer(listener, base + "get?f=app.apk", "application/octet-stream")));
            assertEquals("report.pdf", name(offer(listener, base + "report.pdf?v=2", "application/pdf")));
            assertEquals("tool.apk", name(offer(listener, base + "tool.apk", "application/octet-stream")));
        }
    }

    @Test
    public void cancelOrNameLeavingTheDownloadFolderDownloadsNothing() throws Exception {
        String url = server.base + "/slow/report.pdf";
        // One dialog is cancelled, and two are confirmed with names that step out of Download
        // through "../".
        offer(web.downloadListener, url, "application/pdf").findViewById(R.id.tv_cancel_download_dialogfragment).performClick();
        for (String name : new String[]{"../x", "../Download2/x"}) {
            confirm(offer(web.downloadListener, url, "application/pdf"), name);
        }
        idle(500);
        assertNull("dialogs closed", activity.getSupportFragmentManager().findFragmentByTag("download"));
        // No request reached /slow/, no file was written outside Download and no notification was
        // posted.
        assertTrue(ranges.isEmpty());
        assertFalse(new File(downloads, "../x").exists());
        assertFalse(new File(downloads, "../Download2").exists());
        assertNull(notification());
    }

    @Test
    public void offersFinishedPackageForInstall() throws Exception {
        // The build's packaged resources archive is copied into the folder as the body served at
        // /get.
        Files.copy(new File("target/aapt/resources.ap_").toPath(), new File(dir, "get").toPath());
        View dialog = offer(web.downloadListener, server.base + "/get?f=app.apk", "application/octet-stream");
        confirm(dialog, name(dialog));
        until(() -> new File(downloads, "get.apk").exists());
        idle(100);
        // Once the file is complete, the app starts a VIEW intent typed as an Android package
        // archive.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
