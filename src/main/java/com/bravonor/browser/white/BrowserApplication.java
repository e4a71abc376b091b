/*
 * Configures process-wide libraries once in onCreate, before any screen runs: the file downloader
 * and its default save folder, two image loaders, the X5 web engine and the UMeng analytics SDK.
 * Logging through LogUtils is switched off, while UMeng logging is switched on.
 */
package com.bravonor.browser.white;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.frame.sdk.FrameSdkInit;
import com.bravonor.browser.base.utils.LogUtils;
import com.bravonor.browser.base.common.app.BaseApplication;
import com.bravonor.browser.imageloader.ImageLoader2;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.stat.d;
import com.tencent.stat.l;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;

public class BrowserApplication extends BaseApplication {
    private void initImageLoader(Context context) {
        // Universal Image Loader keeps its disk cache in browser_wc_cache at the external storage
        // root. The builder caps the memory cache at 10 * 1024 * 1024 = 10,485,760 bytes and
        // passes the same figure as the disk cache size.
        File cacheDir = new File(Environment.getExternalStorageDirectory() + "/browser_wc_cache");
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        builder.diskCache(new UnlimitedDiskCache(cacheDir));
        builder.memoryCacheSize(10 * 1024 * 1024);
        builder.diskCacheSize(10 * 1024 * 1024);
        ImageLoader.getInstance().init(builder.build());
    }
    @Override
    public void onCreate() {
        super.onCreate();
        FileDownloader.setup(this);
        // Downloads without an explicit path go to the public Downloads folder; the trailing slash
        // lets file names be appended directly.
        FileDownloadUtils.setDefaultSaveRootPath(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/");
        ImageLoader2.init(this);

        // The X5 setup reports back through callbacks; here the only reaction is to log whether
        // the X5 core was loaded.
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean isX5Core) {
                Log.d("@@", "加载x5内核:" + isX5Core);
            }

            @Override
            public void onCoreInitFinished() {

            }

        });
        LogUtils.setEnabled(false);
        initImageLoader(this);
        FrameSdkInit.init(this);
        UMConfigure.setLogEnabled(true);
        UMConfigure.setEncryptEnabled(true);
        // Channel tag reported to UMeng; encryption for its uploads is enabled just above.
        String channel = "wcbrowser";
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", channel, UMConfigure.DEVICE_TYPE_PHONE, "");
        d.a(false);
        l.a(this);
    }
}
