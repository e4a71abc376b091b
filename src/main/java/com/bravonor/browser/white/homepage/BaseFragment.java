/*
 * Adds three subclass hooks on top of the base.ui.BaseFragment view callbacks: createView inflates
 * the layout id, and initView keeps the inflated view, then runs initViews and initData. It also
 * keeps the host activity as context from onAttach, and offers typed view lookup and shared web
 * view setup.
 */
package com.bravonor.browser.white.homepage;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravonor.browser.white.utils.X5WebView;
import com.bravonor.browser.white.view.SimpleWebViewActivity;

/**
 * A page part: inflates getLayoutId(), then runs initViews() and initData() once the view exists.
 */
public abstract class BaseFragment extends com.bravonor.browser.base.ui.BaseFragment {
    protected Context context;
    private View contentView;

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract void initData();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Null until the fragment is attached.
        context = activity;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        contentView = view;
        initViews();
        initData();
    }

    protected <T extends View> T findView(int id) {
        return findView(id, contentView);
    }

    protected <T extends View> T findView(int id, View view) {
        // Unchecked cast: asking for the wrong view type throws ClassCastException at the call
        // site, not here.
        return (T) view.findViewById(id);
    }

    /**
     * The web settings a page needs; images load unless no-image mode is on.
     */
    protected void setupWebView(X5WebView webView) {
        SimpleWebViewActivity.configureSettings(context, webView);
    }
}
