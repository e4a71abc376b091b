/*
 * Hosts one browser page: an address bar with a single action button above an X5WebView that is
 * created on demand inside a parent layout. Typed text flows through searchOrLoad, which either
 * turns it into an http url or wraps it in a search query, and then into loadUrl, which may throw
 * away the current web view and build a new one. The page client, chrome client and download
 * listener write back into shared fields (loading, pendingUrlRestore, pageTitles) to drive the
 * button label, the address bar text and the history records. loadUrl and the clients dereference
 * addressBar, actionButton, progressBar and webViewParent, which are only assigned in initViews.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravonor.browser.base.utils.HashUtils;
import com.bravonor.browser.imageloader.ApkUtils;
import com.bravonor.browser.imageloader.BrowserLog;
import com.bravonor.browser.imageloader.ToastUtil;
import com.bravonor.browser.scanlibrary.zxing.qr_codescan.MipcaActivityCapture;
import com.bravonor.browser.white.BrowserActivity;
import com.bravonor.browser.white.R;
import com.bravonor.browser.white.model.BrowserHistoryDao;
import com.bravonor.browser.white.model.BrowserWebInfo;
import com.bravonor.browser.white.utils.BrowserUtils;
import com.bravonor.browser.white.utils.FileUtils;
import com.bravonor.browser.white.utils.X5WebView;
import com.bravonor.browser.white.view.DownloadDialogFragment;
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

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class WebViewFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Its label doubles as state (go, search, refresh or stop), and onClick decides what to do by
     * comparing the label text against those strings.
     */
    private TextView actionButton;
    /**
     * Null until the first loadUrl; replaced by a freshly built view whenever a load asks for a
     * new tab.
     */
    private X5WebView webView;
    private EditText addressBar;
    /**
     * True from onPageStarted until onPageFinished; the address bar focus listener reads it to
     * decide whether to set pendingUrlRestore.
     */
    private boolean loading;
    private ProgressBar progressBar;
    private View contentView;
    /**
     * Container the web view is added to; onProgressChanged only updates the bar while this
     * container is visible.
     */
    private RelativeLayout webViewParent;
    /**
     * While a fullscreen custom view is shown, customView holds it and contentView holds the page
     * view it displaced, so onHideCustomView can swap them back.
     */
    private View customView;
    private IX5WebChromeClient.CustomViewCallback customViewCallback;
    private MainFragment.PageListener listener;
    /**
     * Maps a url to the last title reported by onReceivedTitle; onPageFinished prefers this over
     * view.getTitle() for the address bar and the history record.
     */
    HashMap<String, String> pageTitles = new HashMap<>();
    private RelativeLayout webViewHomeLayout;
    private String homeUrl;

    private BrowserHistoryDao historyStore;

    /**
     * When true, the next onPageFinished clears the back/forward list once and resets the flag.
     */
    private boolean clearHistoryOnLoad;
    private ExecutorService executor;
    /**
     * Set when the user focuses the address bar during a load, so onReceivedTitle does not
     * overwrite the url being edited; cleared by the next onPageStarted.
     */
    private boolean pendingUrlRestore;

    /**
     * Passed as the newTab argument whenever the address bar submits; cleared once focusing the
     * address bar fills in the current url.
     */
    boolean openInNewTab;
    // when set, focusing the address bar does not fill in the current url
    boolean skipUrlFill;

    /**
     * The whole string must match Patterns.WEB_URL: "example.com" passes, "hello world" does not,
     * and null or empty text is never a url.
     */
    private boolean isUrl(String url) {
        if (url == null || TextUtils.isEmpty(url)) {
            return false;
        }
        Pattern pattern = Patterns.WEB_URL;
        return pattern.matcher(url).matches();
    }

    private void searchOrLoad(String originAddress, boolean newTab) {
        boolean isUrl = isUrl(originAddress);
        BrowserLog.warn("cur text --- >12 " + originAddress + " " + isUrl);
        String url = originAddress;
        if (isUrl) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
        } else {
            // anything that is not a url goes to the search engine
            try {
                // URLEncoder form-encodes the text, so "a b" is sent as "a+b" and non-ASCII
                // characters become percent-escaped UTF-8 bytes.
                url = "https://wap.sogou.com/web/sl?keyword=" + URLEncoder.encode(url, "UTF-8") + "&bid=YOUR_SOGOU_BID";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        loadUrl(url, newTab);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void createWebView() {
        X5WebView webView = new X5WebView(getContext());
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // When a touch ends or is cancelled in fullscreen, the activity is asked to enter
                // floating mode; returning false lets the web view still handle the touch for
                // scrolling and clicks.
                if ((action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)
                        && BrowserUtils.isFullscreen(context) && getContext() instanceof BrowserActivity) {
                    ((BrowserActivity) getContext()).enterFloatingMode();
                }
                return false;
            }
        });
        webView.setOnLongClickListener(new LongClickHandler());
        webView.setWebViewClient(pageClient);
        webView.setWebChromeClient(new ChromeClient(webView));
        webView.setDownloadListener(downloadListener);
        // Focusing the page tells the page listener that this fragment is the one shown.
        webView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && listener != null) {
                    listener.onFragmentShown();
                }
            }
        });
        setupWebView(webView);
        this.webView = webView;
        webViewParent.addView(this.webView);
    }

    @Override
    protected void initData() {
        executor = Executors.newFixedThreadPool(2);

        Bundle arg = getArguments();
        if (arg != null) {
            String url = arg.getString("extra_url");
            BrowserLog.warn("get data --- > " + arg + " " + url);
            if (!TextUtils.isEmpty(url)) {
                loadUrl(url, true);
            }
        }
    }

    /**
     * One client instance is shared by every web view this fragment builds; hasError tracks only
     * the current load and is reset in onPageStarted.
     */
    WebViewClient pageClient = new WebViewClient() {
        boolean hasError;

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (!url.startsWith("http")) {
                boolean parsed = false;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    parsed = true;
                } catch (Exception e) {
                    try {
                        Intent intent = Intent.parseUri(url, 0);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        context.startActivity(intent);
                    } catch (Exception e1) {
                        e.printStackTrace();
                    }
                    // Set even when the second attempt also fails, so a non-http url is never
                    // handed back to the web view.
                    parsed = true;
                }
                return parsed;
            }
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            view.setVisibility(View.VISIBLE);
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            hasError = false;
            pendingUrlRestore = false;
            loading = true;
            actionButton.setText(R.string.stop);
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            super.onReceivedLoginRequest(view, realm, account, args);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webView.requestFocus();
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            webView.setVisibility(View.VISIBLE);

            // The inner view is made visible and attached back to the web view if it has no
            // parent.
            if (webView.getView() != null) {
                BrowserLog.warn("load url --- > content view " + view.getView().getParent() + " " + webView.getView().getParent());
                webView.getView().setVisibility(View.VISIBLE);
                if (webView.getView().getParent() == null) {
                    webView.addView(view.getView());
                }
            }
            loading = false;
            String title = pageTitles.get(url);
            if (title == null) {
                title = view.getTitle();
            }
            if (TextUtils.isEmpty(title)) {
                title = url;
            }

            // Restores the idle icon state: delete hidden, scan shown.
            findView(R.id.iv_delete_address_webview_with_home_page).setVisibility(View.INVISIBLE);
            findView(R.id.iv_scan_webview_with_home_page).setVisibility(View.VISIBLE);

            if (clearHistoryOnLoad) {
                webView.clearHistory();
                clearHistoryOnLoad = false;
            }

            if (listener != null) {
                listener.onFragmentShown();
            }

            actionButton.setText(R.string.refresh);
            addressBar.setText(title);
            boolean isFullScreen = BrowserUtils.isFullscreen(context);
            updateToolbarVisibility(isFullScreen);

            // History is skipped when the load reported an error or no-history mode is on. A
            // record of type 100 stamped with the current time is inserted only when
            // historyStore.query with the same type, time and url returns an empty list.
            if (!hasError && !BrowserUtils.isNoHistoryMode(context)) {
                long now = System.currentTimeMillis();
                if (historyStore.query(100, now, url).size() <= 0) {
                    BrowserWebInfo history = new BrowserWebInfo();
                    history.name = title;
                    history.url = url;
                    history.type = 100;
                    history.date = now;
                    historyStore.insert(history);
                    BrowserLog.warn("on page opened 3 --- >" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(history.date))
                            + " " + history.id);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            hasError = true;
            BrowserLog.warn("load url --- > error " + description + " " + failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.setVisibility(View.VISIBLE);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

    };
    /**
     * Derives a file name and size, then shows a download dialog through the activity's support
     * fragment manager, so context must be a FragmentActivity. Example: a url ending in ".apk"
     * forces the package-archive MIME type, whose extension is then appended to the name from
     * FileUtils.getFileName; a name of 32 or more characters is first replaced by
     * HashUtils.hash(url).
     */
    DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // The size is logged in MiB: 5242880 bytes gives 5.0.
            BrowserLog.warn(" download from viewpage --- > " + mimetype + "\r\n "
                    + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype) + "\r\n "
                    + userAgent + "\r\n " + url + "\r\n " + contentDisposition + "  " + contentLength / 1024f / 1024f);
            if (url.endsWith(".apk"))
                mimetype = "application/vnd.android.package-archive";
            String extension = "";
            try {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                // getExtensionFromMimeType returns null for an unknown type; the isEmpty check
                // below covers that, leaving the name without an extension.
                extension = mimeTypeMap.getExtensionFromMimeType(mimetype);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String filename = FileUtils.getFileName(url);
            if (filename.length() >= 32) {
                filename = HashUtils.hash(url);
            }
            if (!TextUtils.isEmpty(extension)) {
                filename = filename + "." + extension;
            }
            String contentSize = FileUtils.formatSize(contentLength);


            DownloadDialogFragment dialogFragment = new DownloadDialogFragment();
            dialogFragment.setMimeType(mimetype)
                    .setDownloadUrl(url)
                    .setFolder("文件路径：" + Environment.DIRECTORY_DOWNLOADS)
                    .setFileName("" + filename)
                    .setContentDisposition(contentDisposition)
                    .setSize("文件大小：" + contentSize)
                    .show(((FragmentActivity) context).getSupportFragmentManager());
        }
    };

    /**
     * Receives notice whenever this page gains focus, finishes loading or the address bar loses
     * focus.
     */
    public void setListener(MainFragment.PageListener listener) {
        this.listener = listener;
    }

    /**
     * Set true at the end of initViews; until then updateToolbarVisibility does nothing.
     */
    private boolean viewReady = false;

    @Override
    protected int getLayoutId() {
        return R.layout.webview_fragment;
    }

    /**
     * Accepts a long press on a WebView or on a view whose direct parent is one, and reads the hit
     * test from that WebView. Images offer save or copy url, links offer open in new window or
     * copy url, and any other hit returns false so default handling proceeds.
     */
    private class LongClickHandler implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            BrowserLog.warn("on long click --- > " + v);
            if ((!(v instanceof WebView)) && (!(v.getParent() instanceof WebView))) {
                BrowserLog.warn("on long click --- > 12 " + v);
                return false;
            }
            WebView.HitTestResult result;
            if (v instanceof WebView)
                result = ((WebView) v).getHitTestResult();
            else
                result = ((WebView) v.getParent()).getHitTestResult();
            BrowserLog.warn("on long click --- > 11 " + result);
            if (result != null) {
                int type = result.getType();
                final SimpleChooseDialog dialog = new SimpleChooseDialog(getContext());
                final String extra = result.getExtra();
                // For an image hit, extra is the image url, which is both saved by SaveImageTask
                // and copied.
                if (type == WebView.HitTestResult.IMAGE_TYPE
                        || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    dialog.hideTitle()
                            .setChoices(new String[]{context.getString(R.string.save_to_phone), context.getString(R.string.copy_url)}, -1, new SimpleChooseDialog.OnChooseListener() {
                                @Override
                                public void onChoose(int position, View v) {
                                    if (position == 0) {
                                        BrowserActivity.SaveImageTask task = new BrowserActivity.SaveImageTask(context, extra);
                                        task.execute();
                                    } else {
                                        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                        assert cmb != null;
                                        cmb.setPrimaryClip(ClipData.newPlainText(null, extra));
                                        ToastUtil.showToast(context, "已复制网址到剪贴板");
                                    }
                                    dialog.dismiss();
                                }
                            });
                    dialog.show();
                    return true;
                } else if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                    dialog.hideTitle()
                            .setChoices(new String[]{context.getString(R.string.open_on_new_window), context.getString(R.string.copy_url)}, -1, new SimpleChooseDialog.OnChooseListener() {
                                @Override
                                public void onChoose(int position, View v) {
                                    if (position == 0) {
                                        Intent intent = new Intent();
                                        intent.setData(Uri.parse(extra));
                                        ((BrowserActivity) context).loadUrl(intent);
                                    } else {
                                        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                        assert cmb != null;
                                        cmb.setPrimaryClip(ClipData.newPlainText(null, extra));
                                        ToastUtil.showToast(getContext(), "已复制网址到剪贴板");
                                    }
                                    dialog.dismiss();
                                }
                            });
                    dialog.show();
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void initViews() {
        assert context != null;
        homeUrl = BrowserUtils.getHomeUrl(context);
        historyStore = new BrowserHistoryDao(getContext());
        webViewParent = findView(R.id.rl_webview_parent);
        webViewHomeLayout = findView(R.id.rl_webview_home_page_layout_webview);

        actionButton = findView(R.id.tv_search_refresh_webview_with_home_page);
        actionButton.setOnClickListener(this);
        progressBar = findView(R.id.pb_home_page_layout_webview);
        // The range 0 to 100 matches the newProgress values onProgressChanged receives.
        progressBar.setMax(100);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.color_progressbar));
        ImageView scan = findView(R.id.iv_scan_webview_with_home_page);
        scan.setOnClickListener(this);

        ImageView delete = findView(R.id.iv_delete_address_webview_with_home_page);
        delete.setOnClickListener(this);

        addressBar = findView(R.id.et_url_webview_with_home_page);
        addressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        // The keyboard's search action submits the current text, honouring openInNewTab.
        addressBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchOrLoad(addressBar.getText().toString(), openInNewTab);
                    return true;
                }
                return false;
            }
        });
        // On focus gain, the full url replaces the title and is selected; on focus loss, the
        // toolbar visibility and title are restored, the page listener is told, and the keyboard
        // is hidden. Both paths act only when a web view exists.
        addressBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (webView != null) {
                    try {
                        BrowserLog.warn("init edittext --- > 3 " + hasFocus + " " + webView.getUrl() + " " + addressBar.getText() + " " + skipUrlFill);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (hasFocus) {
                        if (webView == null || webView.getUrl() == null) {
                            addressBar.setText("");
                        } else {
                            if (!skipUrlFill) {
                                addressBar.setText(webView.getUrl());
                                // Selection is posted 100 ms later so it applies after setText and
                                // the focus change have settled.
                                addressBar.getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        addressBar.selectAll();
                                    }
                                }, 100);
                                if (loading) {
                                    pendingUrlRestore = true;
                                }
                                if (openInNewTab) {
                                    openInNewTab = false;
                                }
                            }
                        }
                        // skipUrlFill lasts for one focus gain only, whether or not it was used.
                        skipUrlFill = false;
                    } else {
                        boolean isFullScreen = BrowserUtils.isFullscreen(context);
                        updateToolbarVisibility(isFullScreen);
                        if (listener != null)
                            listener.onFragmentShown();
                        if (webView == null || webView.getUrl() == null) {
                            addressBar.setText("");
                        } else {
                            addressBar.setText(webView.getTitle());
                            webView.onResume();
                        }
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        assert imm != null;
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        });
        // While the address bar has focus, it swaps the delete and scan icons and relabels the
        // action button. Example: "example.com" when the page is elsewhere gives go, the exact
        // current url gives refresh, and "cats" gives search.
        addressBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                BrowserLog.warn("init edittext --- > 4 " + editable.toString());
                if (addressBar.hasFocus()) {
                    if (TextUtils.isEmpty(editable.toString())) {
                        findView(R.id.iv_delete_address_webview_with_home_page).setVisibility(View.INVISIBLE);
                        findView(R.id.iv_scan_webview_with_home_page).setVisibility(View.VISIBLE);
                    } else {
                        findView(R.id.iv_delete_address_webview_with_home_page).setVisibility(View.VISIBLE);
                        findView(R.id.iv_scan_webview_with_home_page).setVisibility(View.INVISIBLE);
                    }
                }

                String cur = editable.toString();
                String go = context.getString(R.string.go);
                String search = context.getString(R.string.search);
                String refresh = context.getString(R.string.refresh);

                if (addressBar.hasFocus()) {
                    if (isUrl(cur)) {
                        if (webView != null && cur.equals(webView.getUrl())) {
                            actionButton.setText(refresh);
                        } else {
                            actionButton.setText(go);
                        }
                        BrowserLog.warn("cur text --- > 333 " + editable.toString() + " " + isUrl(cur));
                        addressBar.setImeActionLabel(go, KeyEvent.KEYCODE_SEARCH);
                    } else {
                        actionButton.setText(search);
                        addressBar.setImeActionLabel(search, KeyEvent.KEYCODE_SEARCH);
                    }
                }
            }
        });
        // If skipUrlFill was set before the views existed, the address bar is focused at once, and
        // the flag stops the current url being filled in.
        if (skipUrlFill) {
            focusAddressBar();
        }
        viewReady = true;
    }

    /**
     * One instance is built per web view in createWebView; most methods act on the fragment's
     * current web view field.
     */
    class ChromeClient extends WebChromeClient {
        X5WebView webView;

        ChromeClient(X5WebView webView) {
            this.webView = webView;
        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            if (webViewParent.getVisibility() == View.VISIBLE) {
                BrowserLog.warn("on progress changed --- > " + newProgress);
                if (newProgress > 50) {
                    WebViewFragment.this.webView.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                if (progressBar != null && newProgress != 100) {
                    progressBar.setVisibility(View.VISIBLE);
                } else if (progressBar != null && newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onReceivedTitle(WebView webView, String title) {
            if (addressBar != null) {
                if (!pendingUrlRestore) {
                    if (!webView.getUrl().equalsIgnoreCase("home_page_url"))
                        if (null != title && title.length() > 14) {
                            addressBar.setText(title.subSequence(0, 14) + "...");
                        } else {
                            addressBar.setText(title);
                        }
                    else {
                        addressBar.setText("");
                    }
                }
                BrowserLog.warn("on page opened 1 --- > " + title + " " + webView.getUrl());
                pageTitles.put(webView.getUrl(), title);
            }
        }

        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
            View now = WebViewFragment.this.webView.getView();
            ViewGroup parent = (ViewGroup) now.getParent();
            parent.removeView(now);
            parent.addView(view);
            BrowserLog.warn("on custom show cu" + view.getWidth() + " " + view.getHeight() + " " + view.getMeasuredWidth()
                    + " " + view.getMeasuredHeight() + " " + view.getLayoutParams());
            customView = view;
            contentView = now;
            customViewCallback = callback;
            findView(R.id.fl_wb_toplayout).setVisibility(View.GONE);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (getContext() instanceof BrowserActivity) {
                ((BrowserActivity) getContext()).hideToolbar();
                ((BrowserActivity) getContext()).pushBackHandler(new BrowserActivity.BackPressHandler() {
                    @Override
                    public boolean handleBack() {
                        BrowserLog.warn("on custom back");
                        ChromeClient.this.onHideCustomView();
                        return true;
                    }
                });
            }
        }

        @Override
        public void onHideCustomView() {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            BrowserLog.warn("on custom hide customview  --- >  " + customViewCallback + " " + customView + " " + contentView);
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
            if (customView != null) {
                ViewParent vp = customView.getParent();
                if (vp != null) {
                    ViewGroup parent = (ViewGroup) vp;
                    parent.removeView(customView);
                    if (contentView.getParent() == null) {
                        parent.addView(contentView);
                    }
                }
                customView = null;
            }
            ((BrowserActivity) context).showToolbar();
            findView(R.id.fl_wb_toplayout).setVisibility(View.VISIBLE);
        }

        @Override
        public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
            BrowserLog.warn("over ride url --- > ef");
            return super.onJsAlert(webView, url, message, result);
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uriValueCallback, String acceptType, String capture) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            ((Activity) context).startActivityForResult(Intent.createChooser(intent, "File Chooser"), 10087);

            if (context instanceof BrowserActivity) {
                ((BrowserActivity) context).setUploadCallback(uriValueCallback);
            }
        }
    }

    /**
     * With newTab, the address bar is cleared and the old view is removed and destroyed before a
     * new one is built; otherwise the existing view is reused, and one is built only if none
     * exists. Urls starting with "http" load in the web view; anything else, such as "mailto:x",
     * goes to ACTION_VIEW, and a failure there is only logged.
     */
    public void loadUrl(String url, boolean newTab) {
        if (newTab) {
            addressBar.setText("");
            if (webView != null) {
                webViewParent.removeView(webView);
                webView.destroy();
            }
            createWebView();
        } else if (webView == null) {
            createWebView();
        }
        if (url.startsWith("http")) {
            // In desktop mode a fixed desktop user agent is set; the other branch writes back the
            // string the view already holds, leaving the current user agent unchanged.
            if (BrowserUtils.isDesktopUa(context)) {
                webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36");
            } else {
                String ua = webView.getSettings().getUserAgentString();
                webView.getSettings().setUserAgentString(ua);
            }
            webView.loadUrl(url);
        } else {
            BrowserLog.warn("open view --- > " + url);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the top layout in fullscreen and shows it otherwise; does nothing before viewReady,
     * and any exception from the lookup is swallowed.
     */
    public void updateToolbarVisibility(boolean isFullScreen) {
        try {
            if (viewReady) {
                if (isFullScreen) {
                    findView(R.id.fl_wb_toplayout).setVisibility(View.GONE);
                } else {
                    findView(R.id.fl_wb_toplayout).setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the sentinel "home_page_url" when there is no web view or no url yet, never null.
     */
    public String getCurrentUrl() {
        return webView == null ? "home_page_url" : (webView.getUrl() == null ? "home_page_url" : webView.getUrl());
    }

    public String getCurrentTitle() {
        return webView == null ? null : webView.getTitle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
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
            CookieSyncManager.createInstance(getContext()).sync();
        }
    }

    /**
     * Passing true clears disk cache files as well as the memory cache.
     */
    public void clearCache() {
        if (webView != null)
            webView.clearCache(true);
    }

    public void setSkipUrlFill(boolean skipUrlFill) {
        this.skipUrlFill = skipUrlFill;
    }

    /**
     * Shows the keyboard and then requests focus, which triggers the focus listener to fill in the
     * url unless skipUrlFill is set. Exceptions are ignored, for example when called before
     * addressBar is assigned.
     */
    public void focusAddressBar() {

        try {
            ApkUtils.showKeyboard(addressBar);
            addressBar.requestFocus();
        } catch (Exception ignored) {

        }
    }

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public boolean canGoForward() {
        return webView != null && webView.canGoForward();
    }

    /**
     * Returns whether a back step actually happened; without a web view it returns false.
     */
    public boolean goBack() {
        if (webView == null)
            return false;
        boolean canGoBack = webView.canGoBack();
        if (canGoBack) {
            webView.goBack();
        }
        return canGoBack;
    }

    public boolean goForward() {
        boolean canGoforward = webView.canGoForward();
        if (canGoforward) {
            webView.goForward();
        }
        return canGoforward;
    }

    /**
     * True only when a web view exists and its url is non-empty.
     */
    public boolean hasUrl() {
        return webView != null && !TextUtils.isEmpty(webView.getUrl());
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.iv_scan_webview_with_home_page) {
            Intent intent = new Intent(getContext(), MipcaActivityCapture.class);
            try {
                ((Activity)context).startActivityForResult(intent, 1981);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (id == R.id.iv_delete_address_webview_with_home_page) {
            addressBar.setText("");
        }

        if (view.getId() == R.id.tv_search_refresh_webview_with_home_page) {
            String action = actionButton.getText().toString();
            String url = addressBar.getText().toString();
            if (action.equals(context.getString(R.string.go)) || action.equals(getContext().getString(R.string.search))) {
                searchOrLoad(url, openInNewTab);
            } else if (action.equals(getContext().getString(R.string.refresh))) {
                webView.loadUrl(webView.getUrl());
                webView.requestFocus();
            } else if (action.equals(getContext().getString(R.string.stop))) {
                webView.stopLoading();
            }
        }
    }
}
