/*
 * Base activity that builds its screen in onCreate by inflating the layout from getLayoutId and
 * then calling initViews and initData, in that order. Activity results are forwarded to every
 * attached fragment and then, recursively, to their child fragments. A back press goes first to
 * the topmost visible BaseFragment. If that fragment does not consume it, the press pops the
 * fragment back stack when the stack holds more than one entry, and otherwise either finishes the
 * activity or runs double-back exit. Subclasses shape this flow through the
 * isDoubleBackExitEnabled, isBackStackPopEnabled and isMoveTaskToBackOnExit hooks.
 */
package com.bravonor.browser.base.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.bravonor.browser.base.R;
import com.bravonor.browser.base.listener.OnFragmentInteractionListener;
import com.bravonor.browser.base.listener.OnToolbarAction;
import com.bravonor.browser.base.utils.ObjectUtils;
import com.bravonor.browser.base.utils.ToastUtils;
import com.toolbar.widget.title.TitleBar;

import java.util.List;

/**
 * Activity 基类
 */
public abstract class BaseActivity extends FragmentActivity implements OnFragmentInteractionListener, OnToolbarAction {
    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Holds the time of the last press that showed the exit toast; starting at 0 makes the first
     * press always fall outside the 2000 ms window.
     */
    private long lastBackPressTime = 0;
    private int tapCount = 0;
    private TitleBar toolbar = null;

    @Override
    public void setTitle(int resId) {
        // Until the toolbar field is set, the title goes to the activity's own title.
        if (ObjectUtils.isNotNull(toolbar)) {
            toolbar.setTitle(resId);
        } else {
            Log.e(TAG, "toolbar 未初始化");
            super.setTitle(resId);
        }
    }



    /**
     * 初始化控件
     */
    protected abstract void initViews();

    /**
     * 返回Layout的ID
     */
    protected abstract int getLayoutId();

    /**
     * 处理自己的逻辑
     */
    protected abstract void initData();

    /***
     * Callback called when double-tapping back.
     */
    protected void onBackPressedTwice() {
    }

    /***
     * 设置Double-Back-Button-To-Exit是否需要被开启
     */
    protected boolean isDoubleBackExitEnabled() {
        return false;
    }

    /**
     * 返回时是否跳过 Fragment 回退栈的弹出
     */
    protected boolean isBackStackPopEnabled() {
        return false;
    }

    protected boolean isMoveTaskToBackOnExit() {
        return false;
    }

    private void inflateContentView() {
        final int layoutId = getLayoutId();
        // Inflating with a null parent means the layout root's own layout attributes are not
        // applied to a parent before setContentView.
        setContentView(getLayoutInflater().inflate(layoutId, null));
        Dialog progressDialog = new Dialog(this, R.style.DownloadAppDialog);
        progressDialog.setContentView(R.layout.layout_loading_dialog);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (ObjectUtils.isNotNull(fragmentList)) {
            for (Fragment fragment : fragmentList) {
                if (ObjectUtils.isNotNull(fragment)) {
                    deliverResult(fragment, requestCode, resultCode, data);
                }
            }
        }

    }

    /**
     * Delivers the result depth-first: each fragment gets it before its children, and null entries
     * in a child list are skipped.
     */
    private void deliverResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        // Keeps only the low 16 bits, so 0x10003 becomes 3; child fragments receive the value that
        // is already masked.
        requestCode &= 0xffff;
        fragment.onActivityResult(requestCode, resultCode, data);
        List<Fragment> childFragmentList = fragment.getChildFragmentManager().getFragments();
        if (childFragmentList != null) {
            for (Fragment childFragment : childFragmentList) {
                if (childFragment != null) {
                    deliverResult(childFragment, requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        /***
         * 最上层可见的 BaseFragment 可以自行处理返回事件
         */
        List<Fragment> allFragment = getSupportFragmentManager().getFragments();
        if (ObjectUtils.isNotNull(allFragment) && !allFragment.isEmpty()) {
            // Only the last fragment in the manager's list is offered the event, and only when it
            // is visible; handleBackPressed returning true consumes the event.
            Fragment fragment = allFragment.get(allFragment.size() - 1);
            if (ObjectUtils.isNotNull(fragment) && fragment.isVisible()) {
                if (fragment instanceof BaseFragment) {
                    if (((BaseFragment) fragment).handleBackPressed()) {
                        return;
                    }
                }
            }
        }
        /***
         * 如果Fragment的栈中嵌套大于一层
         */
        if ((getSupportFragmentManager().getBackStackEntryCount() > 1) && (!isBackStackPopEnabled())) {
            // With two or more back stack entries and popping not skipped, the default handling
            // pops one entry; with one entry or none, control falls through to the exit logic.
            super.onBackPressed();
        } else {
            /***
             * 处理Double Back to Exit
             */
            if (isDoubleBackExitEnabled()) {
                // Moving the task to the background takes priority over the double-press check, so
                // with both hooks returning true the toast never appears.
                if (isMoveTaskToBackOnExit()) {
                    /***
                     * 将任务移到后台，效果同 HOME 键
                     */
                    moveTaskToBack(true);
                    return;
                }
                // Each press more than 2000 ms after the last toast shows the toast again and
                // restarts the window. For example, presses at t and t+1500 ms call
                // onBackPressedTwice, while a press at t+2500 ms shows the toast again. This
                // branch does not finish the activity.
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    ToastUtils.showShort(R.string.double_back_to_exit);
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    onBackPressedTwice();
                }
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before initViews so that subclass view lookups find the
        // inflated views.
        inflateContentView();
        initViews();
        initData();
    }


    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException only where the caller
     * assigns the result.
     */
    protected <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }

}
