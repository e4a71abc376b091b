/*
 * Starts a FileDownloader task for a URL and drives an Android progress notification whose tap
 * pauses or resumes the download through broadcasts. Each start builds one notification builder
 * and one DownloadActionReceiver that share it, checks that the save path stays under its base
 * folder, and attaches a listener whose callbacks update that builder. The receiver is registered
 * when the task connects and unregistered on completion, on error, or when a resume restarts the
 * download with a fresh builder and receiver. On completion an APK can be installed at once, or
 * later by an ApkInstallReceiver when an install broadcast arrives.
 */
package com.bravonor.browser.white.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.bravonor.browser.base.utils.LogUtils;
import com.bravonor.browser.base.utils.ObjectUtils;
import com.bravonor.browser.imageloader.ApkUtils;
import com.bravonor.browser.imageloader.BrowserLog;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * 下载工具类：使用FileDownloader下载文件
 */
public class DownloadNotifier {

    /**
     * 开始下载
     *
     * @param context
     * @param fileUrl
     * @param fileName
     */
    static void startDownload(Context context, String fileUrl, String fileName) {
        // Defaults are to show progress, install an APK as soon as it finishes, and save under the
        // FileDownloader default root.
        startDownloadWithOptions(context, fileUrl, fileName, true, true, null);
    }

    /**
     * 开始下载
     *
     * @param context
     * @param fileUrl
     * @param fileName
     * @param needNotify
     * @param installImmediately
     */
    public static void startDownloadWithOptions(Context context, String fileUrl, String fileName,
                                                boolean needNotify, boolean installImmediately, String downloadPath) {
        // The completion-notification flag is always false from here, so a finished APK is either
        // installed at once or left on disk.
        startDownloadWithNotification(context, fileUrl, fileName, needNotify, installImmediately, downloadPath, false);
    }

    /**
     * Each call gets its own builder and receiver, and the listener closes over both, so a pause
     * rewrites the same notification that the progress callback posts. Nothing starts when the
     * save path escapes the base folder.
     */
    private static void startDownloadWithNotification(final Context context, String fileUrl, final String fileName,
                                                      final boolean showNotification, final boolean installNow,
                                                      String downloadPath, final boolean showCompleteNotification) {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // 任务操作广播接收器
        final DownloadActionReceiver receiver = new DownloadActionReceiver();
        receiver.setBuilder(builder);
        receiver.setNotificationManager(notificationManager);
        receiver.setOptions(showNotification, installNow, showCompleteNotification);

        FileDownloadSampleListener listener = new FileDownloadSampleListener() {
            @Override
            protected void blockComplete(BaseDownloadTask task) {
                super.blockComplete(task);
            }

            // 连接成功后注册暂停/继续的广播
            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                super.connected(task, etag, isContinue, soFarBytes, totalBytes);
                BrowserLog.warn("downloading --- > connect " + etag + " " + isContinue);

                // The task is set before registering because the receiver ignores pause and resume
                // while it has no task.
                receiver.setTask(task);

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(DOWNLOAD_PAUSE);
                intentFilter.addAction(DOWNLOAD_RESUME);
                // The receiver stays registered through a pause, so the resume broadcast from the
                // paused notification still reaches it.
                context.registerReceiver(receiver, intentFilter);
            }

            //完成下载后运行
            @Override
            protected void completed(final BaseDownloadTask task) {
                super.completed(task);
                // This is guarded because unregistering a receiver that was never registered
                // throws IllegalArgumentException, for example when the task completes without a
                // connected callback.
                try {
                    context.unregisterReceiver(receiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //友盟统计
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("file_name", fileName);
                MobclickAgent.onEvent(context, "download_complete", map);
                BrowserLog.warn("downloading --- > completed " + task.getPath());
                final File file = new File(task.getPath());
                if (file.exists()) {
                    try {
                        if (ApkUtils.isApkFile(context, file)) {
                            if (installNow) { //是否立即安装下载的apk文件
                                ApkUtils.installApk(context, file);
                            } else {
                                // Without immediate install, an install receiver is bound only if
                                // completion notifications were requested; otherwise the APK stays
                                // on disk.
                                if (showCompleteNotification) { //是否绑定下载完成的通知显示事件
                                    IntentFilter intentFilter = new IntentFilter(INSTALL_APK_ACTION);
                                    ApkInstallReceiver apkInstallReceiver = new ApkInstallReceiver(context, file.getAbsolutePath());
                                    context.registerReceiver(apkInstallReceiver, intentFilter);
                                }
                            }
                        }
                        // The builder is marked finished, but the notification with the task id is
                        // then cancelled, so the bar is removed on completion.
                        if (ObjectUtils.isNotNull(builder)) {
                            builder.setContentText("完成");
                            builder.setProgress(100, 100, false);
                            notificationManager.cancel(task.getId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            //下载出错后注销广播
            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                super.error(task, e);
                try {
                    context.unregisterReceiver(receiver);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // 暂停后保留广播，通知栏的继续由它接收
            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                super.paused(task, soFarBytes, totalBytes);
                LogUtils.log("downloading --- > paused ");

            }

            //下载过程中，动态显示通知条内容
            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                super.progress(task, soFarBytes, totalBytes);
                // 暂停后才送到的进度不再改回通知条，以免点击又成了暂停
                if (!task.isRunning()) return;
                BrowserLog.warn("downloading --- > progress " + (float) soFarBytes / totalBytes);
                builder.setContentText("下载中");
                // Tapping the bar sends a pause broadcast that carries the task id.
                Intent intent = new Intent(DOWNLOAD_PAUSE);
                intent.putExtra("cur_id", task.getId());
                // With request code 0 and no flags, Android returns an existing matching
                // PendingIntent, so its extras stay those from the first call.
                builder.setContentIntent(PendingIntent.getBroadcast(context, 0, intent, 0)); //点击下载通知时执行的操作
                // This is the truncated percentage of bytes received: 512 of 2048 bytes gives 25.
                int progress = (int) ((soFarBytes * 1.0 / totalBytes) * 100);
                builder.setProgress(100, progress, false);
                // Only the posting depends on showNotification; the builder is updated either way,
                // and the task id doubles as the notification id.
                if (showNotification) {
                    notificationManager.notify(task.getId(), builder.build());
                }
            }

            //任务开始执行时运行
            @Override
            protected void started(BaseDownloadTask task) {
                super.started(task);
                BrowserLog.warn("downloading --- > started " + task.getPath());
                // This only prepares the builder; nothing is posted until the first progress
                // callback while the task is running.
                builder.setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(fileName)
                        .setContentText("连接中")
                        .setProgress(100, 0, false);
            }
        };

        BrowserLog.warn("start download --- > " + fileUrl + "\r\n " + FileDownloadUtils.getDefaultSaveRootPath() + fileName);

        // A null or empty downloadPath falls back to the default root, and the file name is
        // appended without a separator, so a base of /sdcard/dl gives /sdcard/dla.apk.
        String basePath = TextUtils.isEmpty(downloadPath) ? FileDownloadUtils.getDefaultSaveRootPath() : downloadPath;
        String savePath = basePath + fileName;
        // The method returns silently, with no callback, when a fileName such as ../x.apk would
        // resolve outside the base folder.
        if (!isInsideBase(basePath, savePath)) {
            BrowserLog.warn("download path rejected --- > " + savePath);
            return;
        }

        FileDownloader.getImpl().create(fileUrl)
                .setListener(listener)
                .setPath(savePath)
                .start();
    }

    /**
     * Appending a character and taking the parent gives the folder part of basePath, so
     * /sdcard/dl/ yields /sdcard/dl and /sdcard/dl yields /sdcard. Both sides are canonicalised so
     * that .. resolves, and the prefix ends in a separator so /sdcard/dl2/a is not inside
     * /sdcard/dl. Any IOException counts as outside.
     */
    private static boolean isInsideBase(String basePath, String savePath) {
        try {
            File baseDir = new File(basePath + "_").getAbsoluteFile().getParentFile();
            if (baseDir == null) {
                return false;
            }
            String base = baseDir.getCanonicalPath();
            String target = new File(savePath).getAbsoluteFile().getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The listener's filter and the notification intents must use these same action strings for
     * taps to reach the receiver.
     */
    private static final String DOWNLOAD_PAUSE = "com.example.action.DOWNLOAD_PAUSE";
    private static final String DOWNLOAD_RESUME = "com.example.action.DOWNLOAD_RESUME";

    /**
     * 通知栏任务的动作广播
     */
    public static class DownloadActionReceiver extends BroadcastReceiver {

        /**
         * This is set from the cur_id extra of the first broadcast that has one, and it is kept
         * once it is nonzero.
         */
        private int downloadId;
        private NotificationCompat.Builder builder;
        private NotificationManagerCompat notificationManager;
        private boolean showNotification, installNow, showCompleteNotification;
        /**
         * This stays null until the task connects, and broadcasts arriving before then are
         * ignored.
         */
        BaseDownloadTask task;

        public void setBuilder(NotificationCompat.Builder builder) {
            this.builder = builder;
        }

        public void setNotificationManager(NotificationManagerCompat notificationManager) {
            this.notificationManager = notificationManager;
        }

        public void setOptions(boolean showNotification, boolean installNow, boolean showCompleteNotification) {
            this.showNotification = showNotification;
            this.installNow = installNow;
            this.showCompleteNotification = showCompleteNotification;
        }

        public void setTask(BaseDownloadTask task) {
            this.task = task;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (downloadId == 0)
                downloadId = intent.getIntExtra("cur_id", 0);

            // Pause stops the task and turns the same notification id into a resume button.
            if (DOWNLOAD_PAUSE.equals(action)) {
                if (task != null) {
                    task.pause();

                    if (builder != null) {
                        //更改通知条内容
                        builder.setContentTitle("已暂停，点击继续下载");

                        builder.setContentIntent(PendingIntent.getBroadcast(context, 0, new Intent(DOWNLOAD_RESUME), 0));

                        notificationManager.notify(task.getId(), builder.build());
                    }

                }
            } else if (DOWNLOAD_RESUME.equals(action)) {
                if (task != null) {
                    // The receiver unregisters first because the restart below creates and later
                    // registers a fresh receiver for the new task.
                    context.unregisterReceiver(this);
                    // The stored full path is split at its last slash, so /sdcard/dl/a.apk gives
                    // a.apk and the folder /sdcard/dl/, which passes the path check again on
                    // restart.
                    String[] split = task.getPath().split("/");
                    String fileName = split[split.length - 1];
                    String folder = task.getPath().substring(0, task.getPath().length() - fileName.length());
                    startDownloadWithNotification(context, task.getUrl(), fileName, showNotification, installNow, folder, showCompleteNotification);
                }
            }
        }
    }

    private static final String INSTALL_APK_ACTION = "com.example.action.INSTALL_APK";

    /**
     * 收到安装广播时安装APK的接收器
     */
    public static class ApkInstallReceiver extends BroadcastReceiver {
        /**
         * This is the context the receiver was registered on, kept so the receiver can unregister
         * itself.
         */
        private Context mContext;
        private String mPath;

        public ApkInstallReceiver(Context context, String filePath) {
            this.mContext = context;
            this.mPath = filePath;
            FileDownloader.setup(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (INSTALL_APK_ACTION.equals(action)) {
                try {
                    File file = new File(mPath);
                    // 获取apk的基本信息，其中包含apk的包名
                    String packageName = ApkUtils.getApkInfo(context, mPath).packageName;
                    // The install is skipped when an app with the APK's package name is already
                    // installed, and any failure, such as unreadable APK info, is only printed.
                    if (!ApkUtils.isAppInstalled(context, packageName)) {
                        ApkUtils.installApk(context, file);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This runs whether or not the install succeeded, so each receiver handles a
                // single install broadcast.
                this.mContext.unregisterReceiver(this);
            }
        }
    }
}
