/*
 * Shows a single page, passed as the "url" intent extra, in a Tencent X5 WebView, and closes right
 * away when the extra is missing. initViews finds the web view and progress indicator and stores
 * the activity as context. initData applies the shared settings, attaches the client, chrome
 * client and download listener, then loads the page. The client toggles the progress indicator and
 * hands non-http links to other apps, while downloads go through a confirmation dialog into the
 * public Downloads directory. Lifecycle callbacks forward pause, resume and destroy to the web
 * view.
 */
package com.bravonor.browser.white.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import com.bravonor.browser.base.utils.HashUtils;
import com.bravonor.browser.base.ui.BaseActivity;
import com.bravonor.browser.baseview.CircularProgress;
import com.bravonor.browser.imageloader.BrowserLog;
import com.bravonor.browser.white.R;
import com.bravonor.browser.white.utils.BrowserUtils;
import com.bravonor.browser.white.utils.DownloadNotifier;
import com.bravonor.browser.white.utils.X5WebView;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class SimpleWebViewActivity extends BaseActivity {
    X5WebView webView;
    CircularProgress progressBar;
    /**
     * Assigned in initViews and read by the anonymous clients, which need it when they start
     * activities or build the download dialog.
     */
    Context context;

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Visibility changes are posted with runOnUiThread so they run on the main thread,
            // whichever thread delivers the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;
            // Both http and https start with "http" and stay in the WebView by returning false.
            // Any other scheme, such as tel: or an intent: URI, returns true so the WebView never
            // loads it itself.
            if (!url.startsWith("http")) {
                try {
                    result = true;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The first attempt views the URL as data. If no app handles it or parsing
                    // fails, the catch retries it as an intent URI.
                    context.startActivity(intent);
                } catch (Exception e) {
                    try {
                        Intent intent = Intent.parseUri(url, 0);
                        // Adding the browsable category and clearing the component and selector
                        // limit the parsed intent to apps that accept browsable links, instead of
                        // a component the page named.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        context.startActivity(intent);
                    } catch (Exception ex) {
                    }
                    // Failures of the fallback are ignored, yet the URL still counts as handled.
                    result = true;
                }
            }
            return result;
        }
    };
    WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
        }
    };
    DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            BrowserLog.warn(" download from viewpage --- > " + url + " " + userAgent + " " + contentDisposition + " " + mimetype + " " + contentLength);
            if (url.endsWith(".apk")) {

            }
            // Nothing starts until the user confirms. The saved name comes from
            // HashUtils.getFileName applied to the URL.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.dialog_title_wether_download_file)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            DownloadNotifier.startDownloadWithOptions(SimpleWebViewActivity.this, url, HashUtils.getFileName(url), true, true, Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/");
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {

                }
            }).show();
        }
    };

    //初始化网页设置
    public static void configureSettings(Context context, X5WebView webView) {
        // Static so other screens can apply the same settings to their own X5WebView. The cache,
        // database and geolocation paths sit in private app directories created by getDir.
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(true);
        //设置内置的缩放控件
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(false);
        settings.setLoadWithOverviewMode(true);
        settings.setDisplayZoomControls(false);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        settings.setAppCachePath(context.getDir("appcache", Context.MODE_PRIVATE).getPath());
        settings.setDatabasePath(context.getDir("databases", Context.MODE_PRIVATE).getPath());
        settings.setGeolocationDatabasePath(context.getDir("geolocation", Context.MODE_PRIVATE).getPath());
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Serves cached copies whenever present, even if stale, and uses the network only when
        // nothing is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        //设置可以保存密码
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        // Image loading follows the app's no-image preference at the moment the settings are
        // applied.
        settings.setLoadsImagesAutomatically(!BrowserUtils.isNoImageMode(context));
    }

    @Override
    protected void initViews() {
        context = this;
        webView = findView(R.id.webview);
        webView.setVisibility(View.VISIBLE);
        progressBar = findView(R.id.pbLoading);
    }

    @Override
    protected void initData() {
        configureSettings(this, webView);
        webView.setWebChromeClient(chromeClient);
        webView.setDownloadListener(downloadListener);
        webView.setWebViewClient(webViewClient);
        String url = getIntent().getStringExtra("url");
        BrowserLog.warn("simple view --- >" + url);
        // Without a URL there is nothing to show, so the activity finishes.
        if (url != null) {
            webView.loadUrl(url);
        } else {
            finish();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.homepage_fragment;
    }

    @Override
    public void onDestroy() {
        if (webView != null)
            webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first walks the page history and consumes the key.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return result;
            }
            // With no history left, a back event whose action is ACTION_UP kills the whole process
            // rather than only finishing this activity. Any other event falls through to the
            // superclass.
            if (KeyEvent.ACTION_UP == event.getAction()) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        result = super.onKeyDown(keyCode, event);
        return result;
    }

    @Override
    public void onPause() {
        if (webView != null)
            webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        // super runs first here but last in onPause, so the web view resumes after the activity
        // and pauses before it.
        super.onResume();
        if (webView != null)
            webView.onResume();
    }
}
