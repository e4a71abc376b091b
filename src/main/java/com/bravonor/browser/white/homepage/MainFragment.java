/*
 * Holds a home page and a lazily created web page as child fragments in one container and switches
 * between them with hide and show, so each keeps its state; webVisible records which one shows.
 * Back leaves web history for the home page, forward returns from home to the kept web page, and
 * the listener set on this fragment is handed to both children when they are created.
 */
package com.bravonor.browser.white.homepage;

import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravonor.browser.baseview.FragmentUtils;
import com.bravonor.browser.white.R;

/**
 * One browser page: the home page, and once a URL is opened, a web part shown in its place.
 * Both are child fragments in R.id.fragment_main.
 */
public class MainFragment extends BaseFragment {
    /**
     * Passed to the children only when they are built, so setPageListener must be called before
     * initViews for the home page to get it.
     */
    private PageListener listener;
    private HomePageFragment homePage;
    private WebViewFragment webPage;
    private boolean webVisible;

    public interface PageListener {
        void onFragmentShown();
    }

    public void setPageListener(PageListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.webview_homepage_fragment;
    }

    @Override
    protected void initViews() {
        homePage = new HomePageFragment();
        homePage.setListener(listener);
        FragmentUtils.addFragment(getChildFragmentManager(), homePage, R.id.fragment_main);
    }

    @Override
    protected void initData() {
        Bundle arguments = getArguments();
        // A URL in the arguments opens the web page straight away, over the home page.
        String url = arguments == null ? null : arguments.getString("extra_url");
        if (!TextUtils.isEmpty(url)) {
            showWebPage(url);
        }
    }

    /**
     * Shows the web part with the url loaded; an empty url opens the address bar for typing, and
     * what is typed there loads in a fresh web view.
     */
    public void showWebPage(String url) {
        if (webPage == null) {
            webPage = new WebViewFragment();
            webPage.setListener(listener);
            Bundle arguments = new Bundle();
            arguments.putString("extra_url", url);
            webPage.setArguments(arguments);
            webPage.setSkipUrlFill(TextUtils.isEmpty(url));
            webPage.openInNewTab = TextUtils.isEmpty(url);
            FragmentUtils.addFragment(getChildFragmentManager(), webPage, R.id.fragment_main);
        } else {
            if (TextUtils.isEmpty(url)) {
                webPage.openInNewTab = true;
                webPage.setSkipUrlFill(true);
                webPage.focusAddressBar();
            } else {
                webPage.loadUrl(url, true);
            }
            FragmentUtils.showFragment(getChildFragmentManager(), webPage);
        }
        // The home page is hidden in every branch; webVisible turns true at once, while the
        // fragment swap is applied after this returns.
        FragmentUtils.hideFragment(getChildFragmentManager(), homePage);
        webVisible = true;
    }

    /**
     * Back to the home page.
     */
    public void showCurrentFragment() {
        if (webPage != null) {
            FragmentUtils.hideFragment(getChildFragmentManager(), webPage);
        }
        FragmentUtils.showFragment(getChildFragmentManager(), homePage);
        webVisible = false;
        if (listener != null) listener.onFragmentShown();
    }

    public boolean isWebVisible() {
        return webVisible;
    }

    public String getCurrentUrl() {
        // webVisible is set only after webPage exists, so webPage is never null here; while the
        // home page shows, the fixed string home_page_url is returned.
        return webVisible ? webPage.getCurrentUrl() : "home_page_url";
    }

    /**
     * The web page's title.
     */
    public String getWebStatus() {
        // Read even while the web page is hidden; null before it is first created.
        return webPage == null ? null : webPage.getCurrentTitle();
    }

    /**
     * The web part can always go back, to the home page at least; the home page can while its
     * header is pulled up.
     */
    public boolean canGoBack() {
        return webVisible || (homePage != null && homePage.isContentScrolled());
    }

    public boolean handleBackPress() {
        if (webVisible) {
            // Always consumed while the web page shows: web history first, then the home page when
            // the history runs out.
            if (!webPage.goBack()) showCurrentFragment();
            return true;
        }
        // False when there is no home page or it declines, leaving the back press to the caller.
        return homePage != null && homePage.handleBackPress();
    }

    /**
     * Forward goes through the web history, or from the home page back to the web page.
     */
    public boolean canGoForward() {
        // Example: open a page, press back with no web history and the home page shows; forward is
        // then allowed because the hidden web page still has its URL.
        return webPage != null && (webVisible ? webPage.canGoForward() : webPage.hasUrl());
    }

    public void goForward() {
        if (webVisible) {
            webPage.goForward();
        } else if (canGoForward()) {
            FragmentUtils.hideFragment(getChildFragmentManager(), homePage);
            FragmentUtils.showFragment(getChildFragmentManager(), webPage);
            webVisible = true;
            if (listener != null) listener.onFragmentShown();
        }
    }

    public void setWebFragmentFlag(boolean fullscreen) {
        if (webPage != null) webPage.updateToolbarVisibility(fullscreen);
    }

    /**
     * Clears the pages' caches.
     */
    public void refreshWeb() {
        if (homePage != null) homePage.clearWebCache();
        if (webPage != null) webPage.clearCache();
    }

    /**
     * Draws the page as it shows, for a thumbnail.
     */
    public void drawContainer(Canvas canvas) {
        // Nothing is drawn before the view is created or after it is destroyed.
        if (getView() != null) getView().draw(canvas);
    }
}
