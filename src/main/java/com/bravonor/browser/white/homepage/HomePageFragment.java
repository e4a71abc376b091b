/*
 * Runs the browser home page: a header with a search bar, a scan button, weather text and a
 * banner; two rows of website icons; and an embedded X5 web view that shows a body page below
 * them. initData submits a weather request and a home-config request to a two-thread pool.
 * onResponse fills the weather views and passes the config JSON to applyHomeConfig, which lays out
 * the icons and, after a short delay, calls loadUrl to build a fresh web view for the body page.
 * Every web view from createWebView gets the shared client, download listener, chrome client and
 * long-click listener, and finished pages are written to the history DAO. Taps on the banner,
 * icons, search bar and weather text go through openUrl to the parent MainFragment, and the
 * lifecycle methods pause, resume and destroy the current web view.
 */
package com.bravonor.browser.white.homepage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravonor.browser.imageloader.ApkUtils;
import com.bravonor.browser.imageloader.BrowserLog;
import com.bravonor.browser.imageloader.ImageLoader2;
import com.bravonor.browser.imageloader.ToastUtil;
import com.bravonor.browser.http.HttpCallback;
import com.bravonor.browser.http.HttpRequestTask;
import com.bravonor.browser.base.utils.HashUtils;
import com.bravonor.browser.scanlibrary.UrlParams;
import com.bravonor.browser.scanlibrary.zxing.qr_codescan.MipcaActivityCapture;
import com.bravonor.browser.white.BrowserActivity;
import com.bravonor.browser.white.R;
import com.bravonor.browser.white.model.BrowserHistoryDao;
import com.bravonor.browser.white.model.BrowserWebInfo;
import com.bravonor.browser.white.utils.BrowserUtils;
import com.bravonor.browser.white.utils.FileUtils;
import com.bravonor.browser.white.utils.X5WebView;
import com.bravonor.browser.white.view.DownloadDialogFragment;
import com.bravonor.browser.white.view.ScrollLinearLayout;
import com.bravonor.browser.white.view.SimpleChooseDialog;
import com.tencent.smtt.export.external.interfaces.HttpAuthHandler;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HomePageFragment extends BaseFragment implements View.OnClickListener, HttpCallback {
    /**
     * Tapping the search bar calls openUrl with an empty string, so the parent MainFragment
     * decides what an empty address opens.
     */
    View searchBar;

    /**
     * Collapsible container. updateScrollLimit sets its scroll limit, and its collapsed state
     * drives handleBackPress and isContentScrolled.
     */
    ScrollLinearLayout scrollLayout;
    ImageView adIcon;
    /**
     * Each row holds at most the config's "rows" count of items (5 by default). Website entries
     * past twice that count are never added.
     */
    LinearLayout iconRowOne, iconRowTwo;
    /**
     * onResponse fills these from the weather reply. A tap on any of them opens a weather search
     * page through onClick.
     */
    TextView tempView, cityView, qualityView;

    /**
     * Runs the HTTP tasks on two threads. createExecutor replaces this pool and onDestroy shuts it
     * down.
     */
    private ExecutorService executor;
    /**
     * Created in initWebViews. onPageFinished queries it and inserts entries of type 100.
     */
    private BrowserHistoryDao history;
    /**
     * Told onFragmentShown when a page finishes loading or the web view gains focus. It may be
     * null, so every call is guarded.
     */
    MainFragment.PageListener listener;
    private ProgressBar progressBar;
    private RelativeLayout webViewContainer;
    /**
     * The web view that is currently shown. It stays null until the first loadUrl call, and
     * loadUrl with create set to true replaces it.
     */
    private X5WebView webView;
    /**
     * When set, the next finished page clears the web view's back list, and the flag is then reset
     * so the clearing happens once.
     */
    private boolean clearHistoryPending;
    /**
     * Fullscreen-video state kept by onShowCustomView: the view that was swapped in.
     */
    private View customView;
    /**
     * The web view's content view that the fullscreen view replaced. onHideCustomView puts it
     * back.
     */
    private View customViewParent;
    /**
     * Notified once when the fullscreen view is hidden, then nulled so a second hide does not
     * notify again.
     */
    private IX5WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Bound to the looper of the thread that constructs the fragment. The runnables posted to it
     * from applyHomeConfig and updateScrollLimit touch views, so that thread must be the main
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Created once in fetchHomeData and resubmitted on later fetches. Its task id lets onResponse
     * tell which reply arrived.
     */
    private HttpRequestTask weatherTask;
    private HttpRequestTask websiteTask;

    /**
     * Maps a URL to the name stored in history. onPageFinished falls back to the web view's title
     * when a URL has no entry.
     */
    HashMap<String, String> pageTitles = new HashMap<>();
    /**
     * One client instance is attached to every web view. It handles page visibility, history
     * recording, SSL errors, and links that are not http.
     */
    WebViewClient webViewClient = new WebViewClient() {
        // Shared by every web view created here, since this client is a single field. Each page
        // start resets it, so only a page that failed to load is left out of history.
        boolean hasError;

        @Override
        public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, final String host, final String realm) {
            // Only logs the request, then leaves the authentication prompt to the default
            // handling.
            BrowserLog.warn("save password --- > ? " + host + " " + realm);
            super.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm);
        }

        @Override
        public void onReceivedLoginRequest(WebView webView, String realm, String account, final String args) {
            // Only logs the login request and keeps the default behavior.
            BrowserLog.warn("save password --- > ? " + realm + " " + account + " " + args);
            super.onReceivedLoginRequest(webView, realm, account, args);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Makes the finished page visible, hides the progress bar, reattaches a detached
            // content view, then records the page in history.
            super.onPageFinished(view, url);
            webView.requestFocus();
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            if (webView.getView() != null) {
                BrowserLog.warn("load url --- > content view " + view.getView().getParent() + " " + webView.getView().getParent());
                webView.getView().setVisibility(View.VISIBLE);
                // A content view with no parent, as after onShowCustomView removed it from its
                // parent, is added back into the web view so the page can be seen again.
                if (webView.getView().getParent() == null) {
                    webView.addView(view.getView());
                }
            }
            // A name registered in pageTitles takes precedence. Otherwise the title reported by
            // the web view is used, which may be null or empty.
            String name = pageTitles.get(url);
            if (name == null)
                name = view.getTitle();

            // Clearing runs after the page has finished, so only the entries before this page are
            // dropped and the new page becomes the first entry.
            if (clearHistoryPending) {
                webView.clearHistory();
                clearHistoryPending = false;
            }

            if (listener != null) {
                listener.onFragmentShown();
            }

            BrowserLog.warn("on page opened 2 --- > " + url + " " + view.getTitle());
            // record the page in history once, unless loading failed or history is disabled
            if (!hasError && !BrowserUtils.isNoHistoryMode(context)) {
                long time = System.currentTimeMillis();
                // Looks up type-100 entries for this URL at the current time. A new entry is
                // inserted only when the lookup returns no rows, so a match blocks a duplicate
                // record.
                List<BrowserWebInfo> list = history.query(100, time, url);
                if (list.size() <= 0) {
                    BrowserWebInfo info = new BrowserWebInfo();
                    info.name = name;
                    info.url = url;
                    info.type = 100;
                    info.date = time;
                    history.insert(info);
                    // Logs the stored time in a fixed pattern, such as a date followed by a
                    // 24-hour clock time, together with the entry id.
                    BrowserLog.warn("on page opened 3 --- >" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(info.date)) + " " + info.id);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            hasError = false;
            // Forces the view visible at every page start, whatever state an earlier load left it
            // in.
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Marks this load as failed, so the onPageFinished that follows it skips writing
            // history. Hiding the bar here stops the progress indicator from staying on a failed
            // page.
            hasError = true;
            BrowserLog.warn("load url --- > error " + description + " " + failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.setVisibility(View.VISIBLE);
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
            // Returns the default result, so no request is replaced here. The only effect is
            // forcing the view visible.
            webView.setVisibility(View.VISIBLE);
            return super.shouldInterceptRequest(webView, webResourceRequest);
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            BrowserLog.warn("over ride url --- >  error " + sslError);
            // Cancelling refuses the page when its certificate fails, and no prompt lets the user
            // proceed.
            sslErrorHandler.cancel();
        }

        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            BrowserLog.warn("over ride url --- > eee ");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Any URL not starting with "http" (https also starts with it) goes to another app,
            // and true is returned so the web view does not load it. For example, "tel:123" is
            // opened through a plain VIEW intent, while an http or https link returns false and
            // loads normally.
            BrowserLog.warn("over ride url --- > " + url);
            if (!url.startsWith("http")) {
                Intent intent;
                try {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    try {
                        // A fallback for when the plain VIEW intent throws: the URL is parsed as
                        // an intent: URI, and its component and selector are cleared so only
                        // activities in the browsable category can receive it.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        context.startActivity(intent);
                    } catch (Exception e1) {
                        // When both attempts throw, only the first exception is printed, and the
                        // link is still consumed by the return below.
                        e.printStackTrace();
                    }
                }
                return true;
            }
            return false;
        }
    };
    DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            BrowserLog.warn(" download from viewpage --- > " + mimetype + "\r\n " + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype) + "\r\n " + userAgent + "\r\n " + url + "\r\n " + contentDisposition + "  " + contentLength / 1024F / 1024F);
            // A URL ending in ".apk" gets the package-archive MIME type whatever the server
            // reported, so the extension lookup below uses that type.
            if (url.endsWith(".apk")) {
                mimetype = "application/vnd.android.package-archive";
            }

            String extension = "";
            try {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String fileName = FileUtils.getFileName(url);
            // Names of 32 or more characters are replaced by a hash of the URL to keep the file
            // name short. An extension is appended only if the lookup found one; for example,
            // "report" with type application/pdf becomes "report.pdf".
            if (fileName.length() >= 32) {
                fileName = HashUtils.hash(url);
            }
            if (!TextUtils.isEmpty(extension)) {
                fileName = fileName + "." + extension;
            }
            String size = FileUtils.formatSize(contentLength);

            // The dialog takes over the download. The cast requires the host context to be a
            // FragmentActivity, which supplies the fragment manager.
            new DownloadDialogFragment()
                    .setMimeType(mimetype)
                    .setDownloadUrl(url)
                    .setFolder("文件路径：" + Environment.DIRECTORY_DOWNLOADS)
                    .setFileName("" + fileName)
                    .setContentDisposition(contentDisposition)
                    .setSize("文件大小：" + size)
                    .show(((FragmentActivity) context).getSupportFragmentManager());
        }
    };

    /**
     * Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating. For
     * example, 15 dp at density 1.5 gives 22.5 + 0.5 = 23.0, so 23 px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void openUrl(String url) {
        // Navigation is delegated to the parent. If the parent is not a MainFragment, the call
        // does nothing.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof MainFragment) {
            MainFragment mainFragment = (MainFragment) parentFragment;
            mainFragment.showWebPage(url);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void createWebView() {
        // Requires initWebViews to have run, because the new view is added to webViewContainer.
        final X5WebView view = new X5WebView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int height = ApkUtils.getScreenHeight(context);
        params.height = height;

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When a finger lifts or a gesture is cancelled in fullscreen, the activity
                // switches to floating mode. Returning false leaves the event to the web view, so
                // scrolling and clicks still work.
                if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    if (BrowserUtils.isFullscreen(context)) {
                        if (context instanceof BrowserActivity) {
                            BrowserActivity activity = (BrowserActivity) context;
                            activity.enterFloatingMode();
                        }
                    }
                }
                return false;
            }
        });
        view.setOnLongClickListener(new HitTestLongClickListener());
        view.setWebViewClient(webViewClient);
        // Each chrome client is built with the view it serves, but its methods act on the
        // fragment's current webView field.
        view.setWebChromeClient(new HomePageChromeClient(view));
        view.setDownloadListener(downloadListener);
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus on the web view counts as the page being shown, the same signal
                // onPageFinished sends.
                if (hasFocus) {
                    if (listener != null) {
                        listener.onFragmentShown();
                    }
                }
            }
        });

        setupWebView(view);
        // The field is set before the view is added, so callbacks from this view act on it rather
        // than on a destroyed predecessor.
        webView = view;
        webViewContainer.addView(webView);

        ViewGroup.LayoutParams webViewContainerLayout = webViewContainer.getLayoutParams();
        if (webViewContainerLayout != null) {
            // The container is sized to the screen height minus 60 dp. For example, a 2000 px
            // screen at density 3 gives 2000 - 180 = 1820 px, which applies at the next layout
            // pass.
            webViewContainerLayout.height = ApkUtils.getScreenHeight(context) - dpToPx(context, 60);
        }
    }

    public void setListener(MainFragment.PageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(int id, Exception e) {
        // A failed request is only logged, and the views keep whatever they showed before.
        BrowserLog.error(e.toString());
    }

    @Override
    public void onStart(int id) {

    }

    @Override
    public void onResponse(int id, HttpResponse response) {
        // View changes are posted through runOnUiThread, so this method works whichever thread
        // delivers the reply. The two id checks are independent, so each reply is matched against
        // both tasks.
        try {
            if (weatherTask != null && id == weatherTask.getTaskId()) {
                String info = EntityUtils.toString(response.getEntity(), "UTF-8");
                JSONObject object = new JSONObject(info);
                // Expects {"weather_info":{"city":…,"cur_temp":…,"cur_weather":…}}. A missing key
                // throws before any view changes, and the catch below swallows the error.
                JSONObject weatherInfo = object.getJSONObject("weather_info");
                final String city = weatherInfo.getString("city");
                final String temp = weatherInfo.getString("cur_temp");
                final String weather = weatherInfo.getString("cur_weather");
                ((Activity) context).runOnUiThread(new Runnable() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        // The temperature string gets a degree sign appended, so "21" is shown as
                        // "21°".
                        tempView.setText(temp + "°");
                        cityView.setText(city);
                        qualityView.setText(weather);
                    }
                });
            }
            if (websiteTask != null && id == websiteTask.getTaskId()) {
                String s = EntityUtils.toString(response.getEntity(), "UTF-8");
                // The raw body goes to saveHomeConfig before it is parsed, so a body that later
                // fails to parse has already been handed over.
                BrowserUtils.saveHomeConfig(context, s);
                applyHomeConfig(s);
            }
        } catch (Exception e) {
            // Any failure, whether in reading, parsing or a missing key, is printed and ignored,
            // leaving the page as it was.
            e.printStackTrace();
        }

    }

    public void loadUrl(String url, boolean create) {
        BrowserLog.warn("load url --- > " + url + " " + create);
        // With create set, the old view is removed and destroyed and a new one is built, so the
        // back list starts empty. Without it, the existing view is reused, and one is created only
        // if none exists yet.
        if (create) {
            if (webView != null) {
                webViewContainer.removeView(webView);
                webView.destroy();
            }
            createWebView();
        } else if (webView == null) {
            createWebView();
        }
        String userAgent = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36";
        // For http and https, a fixed desktop agent is set when desktop mode is on. Otherwise the
        // current agent string is written back unchanged, and the URL loads in the web view.
        if (url.startsWith("http")) {
            if (BrowserUtils.isDesktopUa(context)) {
                webView.getSettings().setUserAgentString(userAgent);
            } else {
                webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString());
            }
            webView.loadUrl(url);
        } else {
            // Any other scheme is handed to an external app, and the web view created above is
            // left without a new page.
            BrowserLog.warn("open view --- > " + url);
            Intent intent;
            try {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onWeatherClick(boolean userClick) {

    }

    // Applies the home config: nav banner, website icons laid out in up to two rows, and the body page.
    private void applyHomeConfig(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        // Expects an object like {"nav":{"icon":…,"url":…},"website":[…],"bodyurl":…}. A missing
        // nav key throws before any icon is posted, and the exception reaches onResponse's catch.
        JSONObject nav = object.getJSONObject("nav");
        final String icon = nav.getString("icon");
        final String navUrl = nav.getString("url");
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, loading the banner image and making it open nav.url
                // through openUrl.
                ImageLoader2.getInstance().display(icon, adIcon);
                adIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BrowserLog.warn("navUrl --- > " + navUrl);
                        openUrl(navUrl);
                    }
                });
            }
        });

        JSONArray website = object.getJSONArray("website");
        int rows = 5;
        // "rows" is read as a string and parsed, so "rows":"4" gives 4, and a non-numeric value
        // throws NumberFormatException. With 4 per row and 10 websites, positions 0–3 fill row
        // one, 4–7 fill row two, and 8–9 are never added.
        if (object.has("rows")) {
            rows = Integer.parseInt(object.getString("rows"));
        }
        for (int i = 0; i < website.length(); i++) {
            JSONObject web = website.getJSONObject(i);
            final String iconUrl = web.getString("icon");
            final String url = web.getString("url");
            final String title = web.getString("title");
            final int position = i;
            final int rowLimit = rows;
            // Each icon is built in its own runnable on the handler. Final copies of the index and
            // row limit keep each runnable's values fixed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The icon block is shown when the first item is built, so a config with an
                    // empty website list leaves it in its previous state.
                    findView(R.id.ll_icon_web_header_include_home_page).setVisibility(View.VISIBLE);
                    // Inflated without a parent, because the layout params are supplied when the
                    // item is added to a row.
                    View item = LayoutInflater.from(context).inflate(R.layout.item_icon_web_header_home_page, null);
                    ImageView itemIcon = findView(R.id.iv_item_icon_web_header_home_page, item);
                    TextView itemTitle = findView(R.id.tv_item_icon_web_header_home_page, item);
                    ImageLoader2.getInstance().display(iconUrl, itemIcon);
                    itemTitle.setText(title);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(url);
                        }
                    });
                    // Zero width with weight 1 makes the items share the row width equally.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.weight = 1;
                    // The child-count checks also stop a row from growing past the limit when the
                    // config is applied again, because extra items are skipped rather than
                    // appended.
                    if (position < rowLimit && iconRowOne.getChildCount() < rowLimit) {
                        iconRowOne.addView(item, params);
                    } else if (position >= rowLimit && position < rowLimit * 2 && iconRowTwo.getChildCount() < rowLimit) {
                        iconRowTwo.addView(item, params);
                    }
                }
            });
        }
        // Called after the icon runnables are queued. Its own 100 ms delay and retries wait until
        // the rows have been measured.
        updateScrollLimit();
        // "bodyurl" is read after the icons are queued, so a missing key leaves the icons posted
        // but the body page never loads.
        final String bodyUrl = object.getString("bodyurl");
        Log.i("pack", context.getApplicationInfo().packageName);

        // The 10 ms delay puts the body load behind the queued icon runnables on the same handler.
        // loadUrl with true then replaces any existing web view.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadUrl(bodyUrl, true);
            }
        }, 10);
        // One analytics event is sent for every config that gets this far.
        MobclickAgent.onEvent(context, "open_browser");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initData() {
        // fetchHomeData needs a non-null executor to submit to. createExecutor afterwards leaves a
        // fresh pool in the field for later use.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(2);
        }
        fetchHomeData();
        createExecutor();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.homepage_fragment;
    }

    public boolean goBackInWeb() {
        if (webView == null) {
            return false;
        } else {
            // Returns true only when a step back was taken, so callers can tell whether the back
            // press was consumed.
            boolean canGoBack = webView.canGoBack();
            if (canGoBack) {
                webView.goBack();
            }
            return canGoBack;
        }
    }

    protected void initWebViews() {
        // Must run before createWebView and onPageFinished, which use webViewContainer,
        // progressBar and history.
        history = new BrowserHistoryDao(context);

        webViewContainer = findView(R.id.hp_webview_parent);
        progressBar = findView(R.id.hp_home_page_layout_webview);
        // Progress values from onProgressChanged run from 0 to 100, matching this maximum.
        progressBar.setMax(100);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.color_progressbar));
    }

    protected void createExecutor() {
        // The first pool keeps only the tasks fetchHomeData has already given it.
        if (executor != null) executor.shutdown();
        // The new pool is the one that later fetchHomeData calls and onDestroy work with.
        executor = Executors.newFixedThreadPool(2);
    }

    public void clearWebCache() {
        if (webView != null) {
            // Passing true also deletes the cached files on disk, not only the in-memory cache.
            webView.clearCache(true);
        }
    }

    @Override
    protected void initViews() {

        scrollLayout = findView(R.id.ll_new_home_page);

        adIcon = findView(R.id.iv_ad_header_include_home_page);
        searchBar = findView(R.id.rl_search_header_include_home_page);
        searchBar.setOnClickListener(this);
        findView(R.id.iv_scan_header_include_home_page).setOnClickListener(this);
        iconRowOne = findView(R.id.ll_icon_web_1_header_include_home_page);
        iconRowTwo = findView(R.id.ll_icon_web_2_header_include_home_page);
        tempView = findView(R.id.tv_temp_header_include_home_page);
        // The font.ttf asset must exist, since Typeface.createFromAsset throws when it cannot
        // build the typeface.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "font.ttf");
        tempView.getPaint().setTypeface(typeface);
        cityView = findView(R.id.tv_city_header_include_home_page);
        qualityView = findView(R.id.tv_quality_header_include_home_page);
        // All three weather views, the search bar and the scan icon share onClick, which tells
        // them apart by view id.
        tempView.setOnClickListener(this);
        cityView.setOnClickListener(this);
        qualityView.setOnClickListener(this);
        initWebViews();
    }

    public boolean handleBackPress() {
        // Web history is used first. If the web view cannot go back and the layout is expanded,
        // the layout is collapsed and the press is consumed. If it is already collapsed, false
        // lets the caller handle the press.
        if (!goBackInWeb()) {
            BrowserLog.warn("is home page top --- > " + scrollLayout.isCollapsed());
            if (!scrollLayout.isCollapsed()) {
                scrollLayout.collapse();
                return true;
            }
        }
        return false;
    }

    public void fetchHomeData() {
        // Tasks are created once and resubmitted, so their ids stay stable and onResponse keeps
        // matching later replies. Both URLs pass through BrowserUtils.getDataUrl before use.
        if (weatherTask == null) {
            weatherTask = new HttpRequestTask(BrowserUtils.getDataUrl(context, "https://api.launcher-data.example/v1/browser/launcher?name=weather"));
            weatherTask.setCallback(this);
        }
        executor.submit(weatherTask);
        if (websiteTask == null) {
            websiteTask = new HttpRequestTask(BrowserUtils.getDataUrl(context, "https://sdk.browser-config.example/sdk/json1.html"));
            websiteTask.setCallback(this);
        }
        executor.submit(websiteTask);
    }

    // Retries until the icon rows have been laid out and have a real height.
    private void updateScrollLimit() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The limit is the top area height plus the icon block height. Below 10 px, the
                // block is treated as not yet laid out and another check is scheduled, with no cap
                // on retries. For example, top 300 and icons 0 give a limit of 300 and a retry; a
                // later 300 + 220 gives 520 and stops.
                int topHeight = findView(R.id.rl_home_page_top).getMeasuredHeight();
                int iconHeight = findView(R.id.ll_icon_web_header_include_home_page).getMeasuredHeight();
                scrollLayout.setLock(false);
                scrollLayout.setScrollLimit(topHeight + iconHeight);
                if (iconHeight < 10) {
                    updateScrollLimit();
                }
            }
        }, 100);
    }

    public boolean isContentScrolled() {
        // Returns false before initViews has set the layout, and while the layout is collapsed.
        return scrollLayout != null && !scrollLayout.isCollapsed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BrowserLog.warn("scan result --- > " + resultCode);
        // 1981 is the request code that onClick uses to start the scanner.
        if (resultCode == Activity.RESULT_OK && requestCode == 1981) {
            try {
                String result = data.getData().toString();
                BrowserLog.warn("scan result --- > " + result);
                if (!TextUtils.isEmpty(result)) {
                    // A 13-character result with no slash is sent to UrlParams.buildQuery as a
                    // barcode. A result starting with http opens in MainFragment, and anything
                    // else goes to an app through a VIEW intent. A null intent or a parent that is
                    // not a MainFragment throws, and the catch below absorbs it.
                    if (!result.contains("/") && result.length() == 13) {
                        String url = UrlParams.buildQuery("ewmjump", "barcode", result);
                        ((MainFragment) getParentFragment()).showWebPage(url);
                    } else if (result.startsWith("http")) {
                        ((MainFragment) getParentFragment()).showWebPage(result);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(result));
                        startActivity(intent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The checks are separate ifs rather than else-ifs, so the weather ids match two blocks:
        // onWeatherClick runs and then the weather search page opens.
        int id = view.getId();
        if (id == R.id.tv_temp_header_include_home_page ||
                id == R.id.tv_quality_header_include_home_page ||
                id == R.id.tv_city_header_include_home_page) {
            onWeatherClick(true);
        }
        // The scanner starts from the activity with request code 1981, the value onActivityResult
        // checks.
        if (id == R.id.iv_scan_webview_with_home_page || id == R.id.iv_scan_header_include_home_page) {
            Intent intent = new Intent(context, MipcaActivityCapture.class);
            try {
                ((Activity) context).startActivityForResult(intent, 1981);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (id == R.id.rl_search_header_include_home_page) {
            openUrl("");
        }
        if (id == R.id.tv_temp_header_include_home_page ||
                id == R.id.tv_city_header_include_home_page ||
                id == R.id.tv_quality_header_include_home_page) {
            openUrl("https://m.baidu.com/from=844b/s?word=%E5%A4%A9%E6%B0%94");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new tasks but lets submitted requests finish, so onResponse can
        // still be called after this point.
        if (executor != null) executor.shutdown();

        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the web view and stopping cookie sync happen only when a web view exists.
        // onResume mirrors this.
        if (webView != null) {
            webView.onPause();
            CookieSyncManager.getInstance().stopSync();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            // createInstance comes before sync, so the manager exists even when the page was
            // paused without a previous instance.
            CookieSyncManager.createInstance(context).sync();
        }
    }

    /**
     * Handles fullscreen video, page progress and file selection for the web view. The custom-view
     * state lives in the fragment's fields, so show and hide must be paired.
     */
    class HomePageChromeClient extends WebChromeClient {
        X5WebView webView;

        HomePageChromeClient(X5WebView webView) {
            this.webView = webView;
        }

        @Override
        public void onHideCustomView() {
            // Reverses onShowCustomView: portrait orientation, a single callback notification,
            // removal of the fullscreen view, re-adding the content view if it is detached, and
            // restoring the toolbar and the top layout.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            BrowserLog.warn("on custom hide customview  --- >  " + String.valueOf(customViewCallback) + " " + String.valueOf(customView) + " " + String.valueOf(customViewParent));

            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
            if (customView != null) {
                ViewGroup parent = (ViewGroup) customView.getParent();
                // If the fullscreen view already has no parent, the content view is not re-added
                // here. onPageFinished later reattaches a detached content view.
                if (parent != null) {
                    parent.removeView(customView);
                    if (customViewParent.getParent() == null) {
                        parent.addView(customViewParent);
                    }
                }
                customView = null;
            }
            ((BrowserActivity) context).showToolbar();
            findView(R.id.fl_wb_toplayout).setVisibility(View.VISIBLE);
        }

        @Override
        public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
            BrowserLog.warn("over ride url --- > ef");
            return super.onJsAlert(webView, url, message, jsResult);
        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            // Only reacts while the container is visible. For example, 30 shows the bar, 80 shows
            // the bar and the web view, and 100 hides the bar.
            if (webViewContainer.getVisibility() == View.VISIBLE) {
                BrowserLog.warn("on progress changed --- > " + newProgress);
                if (newProgress > 50) {
                    HomePageFragment.this.webView.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                if (progressBar != null && newProgress != 100)
                    progressBar.setVisibility(View.VISIBLE);
                else if (progressBar != null && newProgress == 100)
                    progressBar.setVisibility(View.GONE);
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onReceivedTitle(WebView webView, String title) {
        }

        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
            // The web view's content view must have a parent, since it is swapped out of that
            // parent for the fullscreen view.
            View w = HomePageFragment.this.webView.getView();
            ViewGroup parent = (ViewGroup) w.getParent();
            parent.removeView(w);
            parent.addView(view);
            BrowserLog.warn("on custom show cu" + view.getWidth() + " " + view.getHeight() + " " + view.getMeasuredWidth() + " " + view.getMeasuredHeight() + " " + view.getLayoutParams());
            customView = view;
            customViewParent = w;
            HomePageFragment.this.customViewCallback = customViewCallback;
            findView(R.id.fl_wb_toplayout).setVisibility(View.GONE);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            if (context instanceof BrowserActivity) {
                BrowserActivity activity = (BrowserActivity) context;
                activity.hideToolbar();
                // The pushed handler makes the next back press call onHideCustomView and report
                // the press as consumed.
                activity.pushBackHandler(new BrowserActivity.BackPressHandler() {
                    @Override
                    public boolean handleBack() {
                        BrowserLog.warn("on custom back");
                        onHideCustomView();
                        return true;
                    }
                });
            }
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            // Opens a system chooser for any file type with request code 10087. acceptType and
            // capture are not used. The value callback is stored on BrowserActivity, because this
            // fragment's onActivityResult only handles 1981.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            ((Activity) context).startActivityForResult(Intent.createChooser(intent, "File Chooser"), 10087);
            if (context instanceof BrowserActivity) {
                BrowserActivity activity = (BrowserActivity) context;
                activity.setUploadCallback(valueCallback);
            }
        }
    }

    private class HitTestLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            BrowserLog.warn("on long click --- > " + v);
            // A long press can come from the web view or from its content child, so the hit test
            // is taken from whichever of the two is the WebView.
            if (v instanceof WebView || v.getParent() instanceof WebView) {
                WebView.HitTestResult result;
                if (v instanceof WebView) {
                    result = ((WebView) v).getHitTestResult();
                }
                else {
                    result = ((WebView) v.getParent()).getHitTestResult();
                }
                BrowserLog.warn("on long click --- > 11 " + result);
                if (result != null) {
                    final int type = result.getType();
                    final SimpleChooseDialog dialog = new SimpleChooseDialog(context);
                    final String extra = result.getExtra();

                    // Images offer saving, where SaveImageTask gets the image URL from the hit
                    // test, or copying the URL. Anchors offer opening in a new window through
                    // BrowserActivity.loadUrl, or copying. Every other type falls through to false
                    // and the default long-press behavior.
                    if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        String[] items = {context.getString(R.string.save_to_phone), context.getString(R.string.copy_url)};
                        dialog.setChoices(items, -1, new SimpleChooseDialog.OnChooseListener() {
                            @Override
                            public void onChoose(int position, View view) {
                                if (position == 0) {
                                    new BrowserActivity.SaveImageTask(context, extra).execute();
                                } else {
                                    ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                    if (cmb != null) {
                                        cmb.setPrimaryClip(ClipData.newPlainText(null, extra));
                                    }
                                    ToastUtil.showToast(context, "已复制网址到剪贴板");
                                }
                                // The dialog closes after either choice, whether the action
                                // succeeded or not.
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        return true;
                    } else if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                        String[] items = {context.getString(R.string.open_on_new_window), context.getString(R.string.copy_url)};
                        dialog.setChoices(items, -1, new SimpleChooseDialog.OnChooseListener() {
                            @Override
                            public void onChoose(int position, View view) {
                                if (position == 0) {
                                    Intent intent = new Intent();
                                    // The link URL is passed to the activity inside an intent,
                                    // which BrowserActivity.loadUrl reads.
                                    intent.setData(Uri.parse(extra));
                                    ((BrowserActivity) context).loadUrl(intent);
                                } else {
                                    ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                    if (cmb != null) {
                                        cmb.setPrimaryClip(ClipData.newPlainText(null, extra));
                                    }
                                    ToastUtil.showToast(context, "已复制网址到剪贴板");
                                }
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        return true;
                    }
                }
            } else {
                BrowserLog.warn("on long click --- > 12 " + v);
            }
            return false;
        }
    }
}
