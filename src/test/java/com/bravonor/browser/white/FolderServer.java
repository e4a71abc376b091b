/*
 * Test helper that serves a local folder over HTTP for pages and downloads, and wires the app's
 * download library to a service created in-process. The constructor starts serving at once, base
 * holds the address to build URLs from, and stop releases the port. send is static, so other
 * handlers can call it to stream data slowly.
 */
package com.bravonor.browser.white;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves the files of a folder over HTTP on 127.0.0.1, by path (the query is ignored); a Range
 * request gets that part of the file.
 */
public class FolderServer {
    public final HttpServer server;
    public final String base;

    public FolderServer(final File folder, int port) throws Exception {
        // Port 0 asks the system for a free port, which is read back into base below; backlog 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                File file = new File(folder, exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    // A missing file gets 404 with length -1, which sends no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                send(exchange, Files.readAllBytes(file.toPath()), 0);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sends data, or the part that a Range header asks for, 4 KB per delay ms. */
    public static void send(HttpExchange exchange, byte[] data, int delay) throws java.io.IOException {
        // The default is the whole file, bytes 0 to length - 1.
        int from = 0, to = data.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            // The -1 limit keeps a trailing empty bound. So the open range "bytes=2-" on 10 bytes
            // gives from 2 and to 9, the header "bytes 2-9/10", and 8 bytes.
            String[] bounds = range.replace("bytes=", "").split("-", -1);
            from = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) to = Math.min(to, Integer.parseInt(bounds[1]));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        // The length is to + 1 - from, sent with 206 for a range and 200 for the whole file.
        exchange.sendResponseHeaders(range != null ? 206 : 200, to + 1 - from);
        try (OutputStream out = exchange.getResponseBody()) {
            // Data goes out in chunks of 4096: 10000 bytes are sent as 4096, 4096 and 1808. Each
            // chunk is flushed and then followed by the delay, so delay 0 sends at full speed.
            for (int i = from; i <= to; i += 4096) {
                out.write(data, i, Math.min(4096, to + 1 - i));
                out.flush();
                Thread.sleep(delay);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Kept static so the one service lasts across tests in the same JVM.
     */
    private static IBinder downloadService;

    /**
     * Robolectric binds a service to nothing and reports no free space: this hands the app the
     * download service's binder and gives external storage room, as a device would. The service is
     * made once, as the library's singletons, shared here by app and service, expect. Robolectric
     * also empties the main looper after each test, which would strand the library's batched
     * reports to it, so each report is posted on its own.
     */
    public static void hostDownloads() {
        FileDownloader.setGlobalPost2UIInterval(0);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
        // Only the first call creates the service; later calls bind the app to that same binder.
        if (downloadService == null) {
            downloadService = Robolectric.setupService(FileDownloadService.SeparateProcessService.class).onBind(intent);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), downloadService);
    }

    public void stop() {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
