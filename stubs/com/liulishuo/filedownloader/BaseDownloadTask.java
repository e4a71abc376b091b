/*
 * Stand-in for the download library's task, under the names a shrunk build gives it. c() downloads
 * the URL over HTTP on a worker thread into the target path's ".temp" file, which a later task for
 * the same path continues with a Range request; the file gets its name once it is complete. d()
 * pauses. The listener hears of each step on the main thread.
 */
package com.liulishuo.filedownloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BaseDownloadTask {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String url;
    private String path;
    private m listener;
    private volatile boolean paused;

    BaseDownloadTask(String url) {
        this.url = url;
    }

    public BaseDownloadTask a(m listener) {
        this.listener = listener;
        return this;
    }

    public BaseDownloadTask a(String path) {
        this.path = path;
        return this;
    }

    /** Starts the download and gives the task's id. */
    public int c() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(BaseDownloadTask.this);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, "download-" + f()).start();
        return f();
    }

    /** Pauses the download, reporting no more progress; the part already written stays for a later task. */
    public boolean d() {
        paused = true;
        return true;
    }

    public int f() {
        return (url + path).hashCode();
    }

    public String g() {
        return url;
    }

    public String j() {
        return path;
    }

    private void download() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.b(BaseDownloadTask.this);
            }
        });
        File target = new File(path);
        File temp = new File(path + ".temp");
        try {
            target.getParentFile().mkdirs();
            long done = temp.length();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            final boolean isContinue = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (!isContinue) {
                done = 0;
            }
            final String etag = connection.getHeaderField("ETag");
            long length = connection.getContentLength();
            final int total = length < 0 ? -1 : (int) (done + length);
            final int[] soFar = {(int) done};
            post(new Runnable() {
                @Override
                public void run() {
                    listener.a(BaseDownloadTask.this, etag, isContinue, soFar[0], total);
                }
            });
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp, isContinue);
            byte[] buffer = new byte[8192];
            int read;
            while (!paused && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                soFar[0] += read;
                final int now = soFar[0];
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (!paused) listener.a(BaseDownloadTask.this, now, total);
                    }
                });
            }
            out.close();
            in.close();
            connection.disconnect();
            if (paused) {
                final int now = soFar[0];
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.b(BaseDownloadTask.this, now, total);
                    }
                });
                return;
            }
            target.delete();
            temp.renameTo(target);
            post(new Runnable() {
                @Override
                public void run() {
                    listener.c(BaseDownloadTask.this);
                }
            });
        } catch (final Exception e) {
            e.printStackTrace();
            post(new Runnable() {
                @Override
                public void run() {
                    listener.a(BaseDownloadTask.this, e);
                }
            });
        }
    }

    private void post(Runnable runnable) {
        if (listener != null) {
            main.post(runnable);
        }
    }
}
