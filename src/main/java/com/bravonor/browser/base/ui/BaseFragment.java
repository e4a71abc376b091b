/*
 * Base fragment that puts the subclass's view inside a RelativeLayout root inflated from
 * fragment_base_app, sized to match that root. onAttach casts the host activity to both listener
 * interfaces and throws if either is missing, and onDetach clears both references. Once the view
 * exists, initView receives the subclass's own view rather than the wrapping root, and it is
 * skipped when createView returned null. startActivityForResult is handed to the host activity, so
 * results come back through the activity's onActivityResult.
 */
package com.bravonor.browser.base.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravonor.browser.base.R;
import com.bravonor.browser.base.listener.OnFragmentInteractionListener;
import com.bravonor.browser.base.listener.OnToolbarAction;
import com.bravonor.browser.base.utils.ObjectUtils;

/**
 * 统一基类
 */
public abstract class BaseFragment extends Fragment {
    protected OnFragmentInteractionListener activityListener;
    protected OnToolbarAction toolbarAction;
    private static final String TAG = BaseFragment.class.getSimpleName();

    private RelativeLayout rootLayout;//fragment根布局

    private View contentView;//主布局
    private View loadingView;
    private View errorView;
    private View emptyView;
    private RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * 初始化View，完成对View添加事件
     */
    protected abstract void initView(View view, @Nullable Bundle savedInstanceState);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            activityListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // The exception is rethrown with the activity's string form in the message.
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }

        try {
            toolbarAction = (OnToolbarAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnToolbarAction");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //根布局
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_base_app, null);
        contentView = createView(inflater, container, savedInstanceState);
        if (ObjectUtils.isNotNull(contentView)) {
            // Index -1 appends the content view after the root's existing children, so it is drawn
            // above them.
            rootLayout.addView(contentView, -1, contentParams);
        }
        // The state views are reset on every view creation, so none of them points into an earlier
        // root.
        loadingView = null;
        errorView = null;
        emptyView = null;
        return rootLayout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activityListener = null;
        toolbarAction = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (ObjectUtils.isNotNull(contentView)) {
            initView(contentView, savedInstanceState);
        }
    }

    /**
     * Returning false lets the activity go on with its own back handling; a subclass returns true
     * to consume the press.
     */
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        FragmentActivity activity = getActivity();
        if (ObjectUtils.isNotNull(activity)) {
            // The activity is called directly, so the request code is not altered; when the host
            // is a BaseActivity, the result reaches this fragment through that activity's
            // forwarding.
            activity.startActivityForResult(intent, requestCode);
        } else {
            Log.e(TAG, "Fragment not attached to Activity");
        }
    }
}
