/*
 * Stand-in for the download library's entry point, under the names a shrunk build gives it:
 * a(String url) makes a task that downloads over HTTP (see BaseDownloadTask).
 */
package com.liulishuo.filedownloader;

import android.content.Context;

public class FileDownloader {
    private static final FileDownloader INSTANCE = new FileDownloader();

    public static FileDownloader a() {
        return INSTANCE;
    }

    /** Set-up with the application; this stand-in needs nothing from it. */
    public static void a(Context context) {
    }

    public BaseDownloadTask a(String url) {
        return new BaseDownloadTask(url);
    }
}
