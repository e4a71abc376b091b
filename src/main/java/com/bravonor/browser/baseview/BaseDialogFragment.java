/*
 * Dialog fragment base in three steps: onCreate applies a titleless DownloadAppDialog style,
 * onCreateView inflates the subclass layout and runs its two setup hooks, and onActivityCreated
 * pushes the stored cancel-on-outside-touch choice onto the dialog.
 */
package com.bravonor.browser.baseview;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravonor.browser.base.R;

/**
 * Inflates getLayoutId(), then runs initViews() and initData().
 */
public abstract class BaseDialogFragment extends DialogFragment {
    private View contentView;
    private boolean cancelOnTouchOutside = true;

    public abstract int getLayoutId();

    public abstract void initViews();

    public abstract void initData();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DownloadAppDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before initViews runs, so findView works inside both hooks; calling findView
        // before this point throws a NullPointerException.
        contentView = inflater.inflate(getLayoutId(), container, false);
        initViews();
        initData();
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies the stored choice, true by default, so a setCanceledOnTouchOutside call made
        // before the dialog existed still takes effect.
        getDialog().setCanceledOnTouchOutside(cancelOnTouchOutside);
    }

    /**
     * Kept until the dialog exists.
     */
    public void setCanceledOnTouchOutside(boolean cancel) {
        cancelOnTouchOutside = cancel;
        Dialog dialog = getDialog();
        if (dialog != null) dialog.setCanceledOnTouchOutside(cancel);
    }

    protected View findView(int id) {
        return contentView.findViewById(id);
    }
}
