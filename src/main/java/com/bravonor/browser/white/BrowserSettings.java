/*
 * Settings screen where each row runs a single action in onClick: pick the desktop or mobile user
 * agent, or wipe caches, cookies, history or saved passwords. The cache action runs the web cache
 * wipe and then the app directory wipe, and sets a result carrying from_setting = 2; the other
 * actions only show a toast.
 */
package com.bravonor.browser.white;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.bravonor.browser.base.ui.BaseActivity;
import com.bravonor.browser.imageloader.BrowserLog;
import com.bravonor.browser.imageloader.ToastUtil;
import com.bravonor.browser.white.model.BrowserHistoryDao;
import com.bravonor.browser.white.utils.BrowserUtils;
import com.bravonor.browser.white.view.SimpleChooseDialog;
import com.tencent.smtt.sdk.CacheManager;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewDatabase;

import java.io.File;

public class BrowserSettings extends BaseActivity implements View.OnClickListener {

    /**
     * Deletes every file in the tree but keeps the directories themselves. The argument must be a
     * directory, because listFiles() returns null otherwise and the loop would throw.
     */
    private void deleteRecursive(File fileOrDirectory) {
        for (File child : fileOrDirectory.listFiles()) {
            if (child.exists() && child.isFile())
                child.delete();
            else if (child.isDirectory())
                deleteRecursive(child);
        }

    }

    private void clearAppCache() {
        try {
            File file = CacheManager.getCacheFileBaseDir();
            if (file != null && file.exists() && file.isDirectory()) {
                // Only direct children are deleted, and File.delete returns false on a non-empty
                // directory, so nested folders, and then the base dir itself, may remain.
                for (File item : file.listFiles()) {
                    item.delete();
                }
                file.delete();
            }
            // getDir creates the app_appcache and app_databases folders when they are missing, so
            // both exist before deleteRecursive lists them.
            File cacheDir = getDir("appcache", Context.MODE_PRIVATE);
            File dbCacheDir = getDir("databases", Context.MODE_PRIVATE);
            BrowserLog.warn("cacheDir exist --- > " + cacheDir.exists() + " " + dbCacheDir.exists());
            deleteRecursive(cacheDir);
            deleteRecursive(dbCacheDir);
        } catch (Exception ex) {
            BrowserLog.warn("cacheDir exist --- > " + ex);
            ex.printStackTrace();
        }
    }

    private void clearWebViewCache() {
        try {
            File file = CacheManager.getCacheFileBaseDir();
            if (file != null && file.exists() && file.isDirectory()) {
                for (File item : file.listFiles()) {
                    item.delete();
                }
                file.delete();
            }
            // deleteDatabase just returns false when the file is absent, so repeated clears pass
            // through.
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception ex) {
            BrowserLog.warn("cacheDir exist --- > " + ex);
            ex.printStackTrace();
        }
    }

    private void clearSavedPasswords() {
        // A temporary WebView turns off password and form-data saving and is destroyed right away.
        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        webView.destroy();
        // The stored passwords and form data live in the web view database.
        WebViewDatabase database = WebViewDatabase.getInstance(this);
        database.clearUsernamePassword();
        database.clearHttpAuthUsernamePassword();
        database.clearFormData();
    }

    @Override
    protected void initViews() {
        findView(R.id.tv_clear_cache_activity_settings).setOnClickListener(this);
        findView(R.id.tv_clear_password_activity_settings).setOnClickListener(this);
        findView(R.id.tv_clear_history_activity_settings).setOnClickListener(this);
        findView(R.id.tv_clear_cookie_activity_settings).setOnClickListener(this);
        findView(R.id.tv_webview_ua_activity_settings).setOnClickListener(this);
        findView(R.id.iv_back_activity_browser_settings).setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_browser_settings;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_webview_ua_activity_settings) {
            // Index 0 is desktop and 1 is mobile. The dialog preselects the current mode, and the
            // chosen index maps back through index == 0.
            String[] choices = new String[]{"电脑浏览器标识", "手机浏览器标识"};
            SimpleChooseDialog dialog = new SimpleChooseDialog(this);
            dialog.setChoices(choices, BrowserUtils.isDesktopUa(this) ? 0 : 1, new SimpleChooseDialog.OnChooseListener() {
                @Override
                public void onChoose(int index, View view) {
                    BrowserUtils.setDesktopUa(BrowserSettings.this, index == 0);
                    // The dialog closes only after the new mode has been stored.
                    dialog.dismiss();
                }
            });
            dialog.hideTitle();
            dialog.show();
        } else if (id == R.id.tv_clear_cache_activity_settings) {
            // Both helpers wipe the X5 cache base dir, so the second pass finds it removed or
            // emptied and then clears the app directories.
            clearWebViewCache();
            clearAppCache();
            ToastUtil.showToast(this, "已清除缓存");
            // The result is set but the screen stays open; the caller gets from_setting = 2 only
            // after the user leaves.
            setResult(RESULT_OK,new Intent().putExtra("from_setting",2));
        } else if (id == R.id.tv_clear_cookie_activity_settings) {
            CookieManager.getInstance().removeAllCookie();
            // createInstance runs first so that getInstance has a sync manager to return for
            // startSync.
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().startSync();
            CookieManager.getInstance().removeSessionCookie();
            ToastUtil.showToast(this, "已清除Cookies");
        } else if (id == R.id.tv_clear_history_activity_settings) {
            BrowserHistoryDao.getInstance(this).clear(100);
            ToastUtil.showToast(this, "已清除历史记录");
        } else if (id == R.id.tv_clear_password_activity_settings) {
            clearSavedPasswords();
            ToastUtil.showToast(this, "已清除密码");
        } else if (id == R.id.iv_back_activity_browser_settings) {
            finish();
        }
    }
}
