/*
 * Wraps single add, show, hide and remove operations on a FragmentManager, each in its own
 * transaction committed with commitAllowingStateLoss.
 */
package com.bravonor.browser.baseview;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Each call is one transaction, committed even after the state is saved.
 */
public class FragmentUtils {

    public static void addFragment(FragmentManager fm, Fragment fragment, int containerId) {
        // This commit does not throw after onSaveInstanceState, but such a change can be lost if
        // the activity is later restored; the transaction also runs asynchronously, not before
        // this returns.
        fm.beginTransaction().add(containerId, fragment).commitAllowingStateLoss();
    }

    public static void showFragment(FragmentManager fm, Fragment fragment) {
        fm.beginTransaction().show(fragment).commitAllowingStateLoss();
    }

    public static void hideFragment(FragmentManager fm, Fragment fragment) {
        fm.beginTransaction().hide(fragment).commitAllowingStateLoss();
    }

    public static void removeFragment(FragmentManager fm, Fragment fragment) {
        fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
    }
}
