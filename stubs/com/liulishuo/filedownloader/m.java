/*
 * Stand-in for the download library's listener, under the names a shrunk build gives it. Its
 * methods run on the main thread in this order: a(task) pending, b(task) started,
 * a(task, etag, isContinue, soFar, total) connected, a(task, soFar, total) progress, then
 * c(task) completed, b(task, soFar, total) paused or a(task, error) failed.
 */
package com.liulishuo.filedownloader;

public abstract class m {
    protected void a(BaseDownloadTask task) {
    }

    protected void b(BaseDownloadTask task) {
    }

    protected void a(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
    }

    protected void a(BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    protected void b(BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    protected void c(BaseDownloadTask task) {
    }

    protected void a(BaseDownloadTask task, Throwable e) {
    }
}
