/*
 * Runs a tabbed browser screen. A list of MainFragment pages sits in the webView1 container, and
 * currentIndex marks the visible one: switching hides the old page and shows or adds the new one.
 * A bottom toolbar (back, forward, home, more, tab count) follows the current page's navigation
 * state. Tab changes go through a separate page-switcher screen: page snapshots are saved before
 * it starts, and its result removes or opens pages. The more menu toggles the fullscreen,
 * no-history and no-image preferences; fullscreen swaps the toolbar for a draggable floating
 * button placed straight on the window. The back key asks pushed handlers first, then the current
 * page, then falls back to a double-press exit.
 */
package com.bravonor.browser.white;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravonor.browser.base.ui.BaseActivity;
import com.bravonor.browser.baseview.FragmentUtils;
import com.bravonor.browser.imageloader.ApkUtils;
import com.bravonor.browser.imageloader.BrowserLog;
import com.bravonor.browser.imageloader.DensityUtil;
import com.bravonor.browser.imageloader.ToastUtil;
import com.bravonor.browser.scanlibrary.UrlParams;
import com.bravonor.browser.white.homepage.HomePageFragment;
import com.bravonor.browser.white.homepage.MainFragment;
import com.bravonor.browser.white.history.FavoriteHistoryActivity;
import com.bravonor.browser.white.model.BrowserHistoryDao;
import com.bravonor.browser.white.model.BrowserWebInfo;
import com.bravonor.browser.white.utils.BrowserUtils;
import com.nineoldandroids.view.ViewHelper;
import com.tencent.smtt.sdk.ValueCallback;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class BrowserActivity extends BaseActivity implements
        View.OnClickListener, MainFragment.PageListener {
    /**
     * Time of the last back press that reached exitOnDoubleBack; starts at 0, so the first press
     * always opens a new exit window.
     */
    private long lastBackPressTime;
    /**
     * Index of the visible page in fragments. Most readers use it modulo the list size, because
     * after removeFragments it can equal fragments.size() until switchPage picks a real page.
     */
    private int currentIndex;
    /**
     * Rebuilt from scratch by saveSnapshots on each tap of the add-page button and sent to the
     * page switcher as the "loaded_url" extra.
     */
    private ArrayList<BrowserWebInfo> loadedWebInfos = new ArrayList<BrowserWebInfo>();
    private HashMap<String, String> titleMap = new HashMap<String, String>();
    /**
     * Open pages in tab order. Every page added here is a MainFragment, and most callers cast
     * entries to MainFragment without checking.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private ImageView maskView;
    private TextView addPageCount;
    private ImageView btnBack;
    private ImageView btnForward;
    private ImageView btnHome;
    private ImageView btnMore;
    /**
     * ImageView alpha on the 0 to 255 scale used for disabled toolbar buttons; 0xff restores full
     * opacity.
     */
    private final int disabledAlpha = 120;
    /**
     * Pending file-chooser callback; onActivityResult delivers a Uri or null to it once and then
     * clears it, so a later result cannot reach a stale callback.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * Created lazily by pushBackHandler; onKeyDown pops one handler per back press, whether or not
     * that handler consumes the press.
     */
    Stack<BackPressHandler> backStack;
    /**
     * Created once by setFloatingMode and then only attached to or detached from the window
     * manager; its attachment is tested through getParent().
     */
    ImageView floatButton;
    /**
     * Window placement of floatButton. x and y are offsets that the touch listener rewrites while
     * dragging and then snaps to an edge.
     */
    WindowManager.LayoutParams floatParams;

    /**
     * Built on the first showMenu call and reused; only the favorite item's state is refreshed on
     * later shows.
     */
    PopupWindow menuPopup;

    /**
     * Toolbar button handler. It reads the current page with currentIndex directly, not modulo, so
     * it relies on switchPage having reset the index after any removal.
     */
    View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainFragment fragment = (MainFragment) fragments.get(currentIndex);
            int id = v.getId();
            if (id == R.id.btnBack1) {
                if (fragment.canGoBack()) fragment.handleBackPress();
            } else if (id == R.id.btnForward1) {
                if (fragment.canGoForward()) fragment.goForward();
            } else if (id == R.id.btnHome1) {
                // When web content is showing, home calls showCurrentFragment on the page;
                // otherwise the press is passed to the page's own back handling.
                if (fragment.isWebVisible())  fragment.showCurrentFragment();
                else fragment.handleBackPress();
            } else if (id == R.id.btnMore) {
                showMenu();
            }
        }
    };


    /**
     * Also re-applies the stored fullscreen preference on each call, so a shown page gets the
     * floating-button state and its flag before the buttons are updated.
     */
    private void updateNavButtons(MainFragment fragment) {
        boolean isfullScreenmode = BrowserUtils.isFullscreen(this);
        setFloatingMode(isfullScreenmode);
        fragment.setWebFragmentFlag(isfullScreenmode);
        BrowserLog.warn("can go back --- > 1 " + fragment.canGoBack());
        if (fragment.canGoBack()) {
            // Each button is enabled at full opacity or disabled at disabledAlpha, keeping its
            // look in line with whether a click will do anything.
            btnBack.setAlpha(0xff);
            btnBack.setEnabled(true);
        } else {
            btnBack.setEnabled(false);
            btnBack.setAlpha(disabledAlpha);
        }
        if (fragment.canGoForward()) {
            btnForward.setAlpha(0xff);
            btnForward.setEnabled(true);
        } else {
            btnForward.setEnabled(false);
            btnForward.setAlpha(disabledAlpha);
        }
        // The home button follows canGoBack as well, matching the disabled state initToolbar gives
        // it before any page loads.
        if (fragment.canGoBack()) {
            btnHome.setAlpha(0xff);
            btnHome.setEnabled(true);
        } else {
            btnHome.setAlpha(disabledAlpha);
            btnHome.setEnabled(false);
        }
    }

    /**
     * Each position indexes the list as it stood after the removals before it, as the page
     * switcher records them, so they are applied in order to a copy first. An index out of range
     * throws during lookup, before any removal, so the list is left as it was. currentIndex
     * follows the current page, or points past the end when that page is removed.
     */
    private void removeFragments(ArrayList<Integer> ids) {
        // The modulo keeps the lookup in range even when currentIndex already points one past the
        // end from an earlier removal.
        Fragment current = fragments.get(currentIndex % fragments.size());
        try {
            ArrayList<Fragment> needRemove = new ArrayList<Fragment>();
            ArrayList<Fragment> remaining = new ArrayList<Fragment>(fragments);
            // Example with pages [A,B,C,D] and ids [1,1]: the copy loses B and becomes [A,C,D],
            // then loses C. B and C are removed from the real list, leaving [A,D]. If C was
            // current, currentIndex becomes 2.
            for (int i = 0; i < ids.size(); i++) {
                BrowserLog.warn("changed index 111 --- > " + ids.get(i));
                Fragment remove = remaining.remove((int) ids.get(i));
                if (remove != null) needRemove.add(remove);
            }
            for (Fragment remove : needRemove) {
                fragments.remove(remove);
                FragmentUtils.removeFragment(getSupportFragmentManager(), remove);
            }
        } catch (Exception e) {
            BrowserLog.warn("add viewpage count 5555 --- > " + e);
        }
        currentIndex = fragments.contains(current) ? fragments.indexOf(current) : fragments.size();
        addPageCount.setText("" + fragments.size());
    }


    /**
     * Thin alias for switchPage, used by the page-switcher result.
     */
    private void openPage(int index) {
        switchPage(index);
    }

    /**
     * Stores the no-image preference through BrowserUtils; this method does not reload any page.
     */
    private void setNoImageMode(boolean onOff) {
        BrowserLog.warn("no image mode --- > " + onOff);
        BrowserUtils.setNoImageMode(this, onOff);
    }

    /**
     * Shows the page at index and hides the previously current one, using the fragment manager
     * helpers. Pages already added are shown and resumed; new ones are added into webView1.
     */
    private void switchPage(int index) {

        BrowserLog.warn("changed index 333 --- > " + currentIndex + " " + fragments.size() + " " + currentIndex % fragments.size() + " " + index);
        // Out-of-range requests are clamped rather than rejected. With 3 pages, index 5 becomes 2
        // and index -1 becomes 0.
        if (index >= fragments.size()) index = fragments.size() - 1;
        else if (index < 0) index = 0;
        // currentIndex points past the end after the current page is removed. In that case the
        // requested page is shown and becomes current.
        if (currentIndex >= fragments.size()) {
            Fragment webFragment = fragments.get(index);
            if (webFragment.isAdded()) {
                FragmentUtils.showFragment(this.getSupportFragmentManager(),
                        webFragment);
                webFragment.onResume();
            } else {
                FragmentUtils.addFragment(getSupportFragmentManager(),
                        webFragment, R.id.webView1);
            }
            currentIndex = index;
        } else {
            Fragment webFragment = fragments.get(currentIndex % fragments.size());
            // Reselecting the current page only resumes it, or adds it on first load. With one
            // page and currentIndex 0, loadUrl's first page takes this path.
            if (index == currentIndex) {
                if (webFragment.isAdded()) webFragment.onResume();
                else
                    FragmentUtils.addFragment(getSupportFragmentManager(),
                            webFragment, R.id.webView1);
            } else {
                // The outgoing page is hidden and paused before the incoming one is shown, so only
                // one page sits visible and resumed in the container.
                FragmentUtils.hideFragment(getSupportFragmentManager(),
                        webFragment);
                webFragment.onPause();
                webFragment = fragments.get(index);
                if (webFragment.isAdded()) {
                    FragmentUtils.showFragment(this.getSupportFragmentManager(),
                            webFragment);
                    webFragment.onResume();
                } else
                    FragmentUtils.addFragment(getSupportFragmentManager(),
                            webFragment, R.id.webView1);
                currentIndex = index;
                // The toolbar is refreshed only on this path; the other two branches leave it to
                // the page's own onFragmentShown callback.
                onFragmentShown();
            }
        }

    }

    private void setNoHistoryMode(boolean onOff) {
        BrowserUtils.setNoHistoryMode(this, onOff);
    }

    /**
     * Switches the floating button first, then stores the preference, then tells every page,
     * casting each entry to MainFragment.
     */
    private void setFullscreenMode(boolean onOff) {
        setFloatingMode(onOff);
        BrowserUtils.setFullscreen(this, onOff);
        for (Fragment mainFragment : fragments) {
            ((MainFragment) mainFragment).setWebFragmentFlag(onOff);
        }
    }

    /**
     * Reloads each MainFragment and clears the web cache of any HomePageFragment. The two
     * instanceof checks are separate, so one fragment can receive both calls.
     */
    private void refreshFragments() {
        if(fragments!=null) {
            int count=fragments.size();
            for(int i=0;i<count;i++){
                Fragment fragment = fragments.get(i);
                if(fragment instanceof MainFragment){
                    ((MainFragment)fragment).refreshWeb();
                }
                if(fragment instanceof HomePageFragment){
                    ((HomePageFragment)fragment).clearWebCache();
                }
            }
        }
    }

    /**
     * Must run before loadUrl in initViews, because loadUrl writes the tab count into
     * addPageCount, which is assigned here.
     */
    private void initToolbar() {
        maskView = findView(R.id.iv_mask_activity_browser);
        addPageCount = findView(R.id.btn_add_new_page);
        addPageCount.setText("" + fragments.size());
        btnBack = findView(R.id.btnBack1);
        btnForward = findView(R.id.btnForward1);
        btnHome = findView(R.id.btnHome1);
        btnMore = findView(R.id.btnMore);

        // Build.VERSION.SDK is the API level as a string; the alpha dimming runs only on Jelly
        // Bean or later.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN) {
            btnBack.setAlpha(disabledAlpha);
            btnForward.setAlpha(disabledAlpha);
            btnHome.setAlpha(disabledAlpha);
        }
        // Home starts disabled because no page can go back yet; updateNavButtons enables it later.
        btnHome.setEnabled(false);
        btnBack.setOnClickListener(navClickListener);
        btnForward.setOnClickListener(navClickListener);
        btnMore.setOnClickListener(navClickListener);
        btnHome.setOnClickListener(navClickListener);

        findView(R.id.rl_add_new_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Snapshots and titles must be saved before the switcher starts, because it reads
                // them from the extras and from the cache directory.
                saveSnapshots();
                BrowserLog.warn("add viewpage count 11 --- > " + loadedWebInfos.size());
                Intent it = new Intent(BrowserActivity.this, AddWebviewActivity.class);
                it.putExtra("loaded_url", loadedWebInfos);
                it.putExtra("cur_index", currentIndex);
                // The result comes back in onActivityResult under the same request code, carrying
                // the positions to remove and the page to open.
                startActivityForResult(it, 10086);
            }
        });

    }

    /**
     * Builds one BrowserWebInfo per MainFragment and a 140 by 90 dp thumbnail PNG in the cache
     * directory, named by the page URL's hashCode.
     */
    private void saveSnapshots() {
        loadedWebInfos.clear();
        for (Fragment fragment : fragments) {
            if (!(fragment instanceof MainFragment)) continue;
            String url = ((MainFragment) fragment).getCurrentUrl();
            BrowserWebInfo info = new BrowserWebInfo();
            info.name = titleMap.get(url);
            // The "home_page_url" value gets the localized first-page title; any other page uses
            // the page's web status text as its name.
            if ("home_page_url".equals(url)) info.name = getString(R.string.first_page);
            else info.name = ((MainFragment) fragment).getWebStatus();
            info.url = url;
            loadedWebInfos.add(info);
            int hash = url.hashCode();
            int width = DensityUtil.dpToPx(this, 140);
            Bitmap bitmap = Bitmap.createBitmap(width, DensityUtil.dpToPx(this, 90), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The page is drawn at screen width and scaled down to fit the thumbnail. On a 1080 px
            // screen with a 420 px thumbnail, scale is about 0.389.
            float scale = (float) width / ApkUtils.getScreenWidth(this);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            canvas.setMatrix(matrix);
            ((MainFragment) fragment).drawContainer(canvas);
            try {
                // hashCode can be negative, giving names like "-12345.png". Identical URLs always
                // map to the same file.
                File file = new File(getCacheDir(), hash + ".png");
                // A file that already exists for this URL hash is kept as is, so a later visit to
                // the same URL does not rewrite its thumbnail.
                if (!file.exists()) {
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Safe to call before the popup exists; the more button is deselected either way.
     */
    private void dismissMenu() {
        if (menuPopup != null && menuPopup.isShowing()) menuPopup.dismiss();
        btnMore.setSelected(false);
    }

    /**
     * The first call inflates the menu, wires every item to this activity's onClick, and sets the
     * three toggle items' selected state from the stored preferences.
     */
    private void showMenu() {
        btnMore.setSelected(true);
        if (menuPopup == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View container = inflater.inflate(R.layout.popupwindow_menu_more, null, false);
            container.findViewById(R.id.iv_exit_menu_more).setOnClickListener(this);
            container.findViewById(R.id.iv_settings_menu_more).setOnClickListener(this);
            container.findViewById(R.id.iv_share_menu_more).setOnClickListener(this);
            container.findViewById(R.id.iv_add_favorite_menu_more).setOnClickListener(this);
            container.findViewById(R.id.iv_favorite_history_menu_more).setOnClickListener(this);
            // The toggle states are read only when the popup is built; after that, onClick flips
            // the selected state of the item views directly.
            boolean onOffMode = BrowserUtils.isFullscreen(this);
            container.findViewById(R.id.iv_fullscreen_mode_menu_more).setOnClickListener(this);
            container.findViewById(R.id.iv_fullscreen_mode_menu_more).setSelected(onOffMode);
            onOffMode = BrowserUtils.isNoHistoryMode(this);
            container.findViewById(R.id.iv_no_history_menu_more).setOnClickListener(this);
            container.findViewById(R.id.iv_no_history_menu_more).setSelected(onOffMode);
            onOffMode = BrowserUtils.isNoImageMode(this);
            container.findViewById(R.id.iv_no_image_mode_menu_more).setOnClickListener(this);
            container.findViewById(R.id.iv_no_image_mode_menu_more).setSelected(onOffMode);
            MainFragment mainFragment = (MainFragment) fragments.get(currentIndex);
            if (mainFragment.isWebVisible() && !"home_page_url".equals(mainFragment.getCurrentUrl())) {
                ViewHelper.setAlpha(container.findViewById(R.id.iv_add_favorite_menu_more), 1.0F);
                container.findViewById(R.id.iv_add_favorite_menu_more).setEnabled(true);
            } else {
                ViewHelper.setAlpha(container.findViewById(R.id.iv_add_favorite_menu_more), 0.47058824F);
                container.findViewById(R.id.iv_add_favorite_menu_more).setEnabled(false);
            }
            // The popup is focusable and spans the full width. It is anchored to the bottom edge,
            // raised by the more button's height.
            menuPopup = new PopupWindow(container, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            menuPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
            menuPopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            menuPopup.setBackgroundDrawable(new BitmapDrawable());
            // Closing the menu by any path hides the mask and deselects the more button. In
            // fullscreen it also hides the toolbar again, since the toolbar may have been shown
            // from the floating button.
            menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    maskView.setVisibility(View.GONE);
                    btnMore.setSelected(false);
                    if (BrowserUtils.isFullscreen(BrowserActivity.this)) {
                        findViewById(R.id.toolbar1).setVisibility(View.GONE);
                    }
                }
            });
        }
        // Add to favorites is enabled only while web content is visible and the page is not the
        // "home_page_url" value; otherwise it is dimmed and disabled. This is checked on every
        // show because the current page may have changed.
        View container = menuPopup.getContentView();
        MainFragment mainFragment = (MainFragment) fragments.get(currentIndex);
        if (mainFragment.isWebVisible() && !"home_page_url".equals(mainFragment.getCurrentUrl())) {
            ViewHelper.setAlpha(container.findViewById(R.id.iv_add_favorite_menu_more), 1.0F);
            container.findViewById(R.id.iv_add_favorite_menu_more).setEnabled(true);
        } else {
            ViewHelper.setAlpha(container.findViewById(R.id.iv_add_favorite_menu_more), 0.47058824F);
            container.findViewById(R.id.iv_add_favorite_menu_more).setEnabled(false);
        }
        maskView.setVisibility(View.VISIBLE);
        menuPopup.showAtLocation(btnMore, Gravity.BOTTOM, 0, btnMore.getHeight());
    }

    /**
     * The first press shows a toast and starts a 5000 ms window. lastBackPressTime starts at 0,
     * so the first press never exits. A second press inside the window kills the process.
     */
    private void exitOnDoubleBack() {
        if (System.currentTimeMillis() - lastBackPressTime > 5000) {
            ToastUtil.showToast(this, "再按一次退出浏览器");
            lastBackPressTime = System.currentTimeMillis();
        } else {
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    protected void initViews() {
        BrowserLog.warn("on new web ? --- > " + getIntent());
        // The toolbar is initialized before the first page is loaded from the launch intent.
        initToolbar();
        loadUrl(getIntent());
    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_browser;
    }

    /**
     * Opens the intent's data URL. If the current page still shows the "home_page_url" value, that
     * page loads the URL; otherwise a new page is appended and selected.
     */
    public void loadUrl(Intent intent) {
        Bundle bundle = new Bundle();
        String url = null;
        if (intent != null) {
            try {
                url = intent.getDataString();
                // Reusing a home-page tab avoids opening an extra page for each external link.
                if (fragments.size() > 0) {
                    MainFragment mainFragment = (MainFragment) fragments.get(currentIndex % fragments.size());
                    if (mainFragment != null && "home_page_url".equals(mainFragment.getCurrentUrl())) {
                        mainFragment.showWebPage(url);
                        return;
                    }
                }
                // url may be null when the intent has no data. The bundle then carries a null
                // "extra_url", while a null intent leaves the key absent.
                bundle.putString("extra_url", url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A page created through Fragment.instantiate receives the bundle as its arguments, and
        // the activity registers itself as the page's listener.
        MainFragment webFrag = (MainFragment) Fragment.instantiate(
                this, MainFragment.class.getName(), bundle);
        webFrag.setPageListener(this);
        fragments.add(webFrag);
        // The list was just appended to, so this always selects the new last page. Example: with
        // pages 0 and 1 and currentIndex 1, a new page at index 2 is added, page 1 is hidden, and
        // currentIndex becomes 2.
        switchPage(fragments.size() > 0 ? fragments.size() - 1 : 0);
        addPageCount.setText("" + fragments.size());
    }

    /**
     * Handlers are asked in last-in first-out order, one per back press.
     */
    public void pushBackHandler(BackPressHandler handler) {
        if (backStack == null) {
            backStack = new Stack<BackPressHandler>();
        }
        backStack.push(handler);
    }

    /**
     * Replaces any earlier callback without notifying it.
     */
    public void setUploadCallback(ValueCallback<Uri> uploadMsg) {
        uploadCallback = uploadMsg;
    }

    /**
     * Shows or hides the floating button and toolbar together, and sets webView1's bottom padding
     * to 0 or 40 dp to match.
     */
    @SuppressLint("ClickableViewAccessibility")
    void setFloatingMode(boolean show) {
        if (show) {
            final WindowManager windowManager = getWindowManager();
            // The button and its listeners are built once and kept for later calls.
            if (floatButton == null) {
                floatParams = new WindowManager.LayoutParams();
                floatParams.width = DensityUtil.dpToPx(this, 35);
                floatParams.height = DensityUtil.dpToPx(this, 35);
                floatParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                floatParams.format = PixelFormat.RGBA_8888;
                // The starting x is half the screen width, the same value the release handler uses
                // for the right edge, so the button first appears there.
                floatParams.x = ApkUtils.getScreenWidth(this) / 2;
                floatParams.y = 210;
                floatButton = new ImageView(this);
                floatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        findViewById(R.id.toolbar1).setVisibility(View.VISIBLE);
                        ((MainFragment) fragments.get(currentIndex)).setWebFragmentFlag(false);
                    }
                });
                // Drags move the button by the finger's raw-screen distance from the down
                // position, added to the window position recorded at down.
                floatButton.setOnTouchListener(new View.OnTouchListener() {
                    float downX;
                    float downY;
                    float origX;
                    float origY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int op = event.getAction();
                        float X = event.getRawX();
                        float Y = event.getRawY();
                        switch (op & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                downX = X;
                                downY = Y;
                                // The window position at touch-down is the base for every move
                                // event of this gesture.
                                origX = floatParams.x;
                                origY = floatParams.y;
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                // snap to the nearest screen edge
                                if (floatParams.x < 0)
                                    floatParams.x = -ApkUtils.getScreenWidth(BrowserActivity.this) / 2;
                                else
                                    floatParams.x = ApkUtils.getScreenWidth(BrowserActivity.this) / 2;
                                windowManager.updateViewLayout(floatButton, floatParams);
                                break;
                            case MotionEvent.ACTION_MOVE:
                                BrowserLog.warn("update floatwindow --- >" + origX + " " + (X - downX));
                                // Example: starting at x 540, a finger moved 700 px left gives x
                                // -160. On release x is negative, so on a 1080 px screen it snaps
                                // to -540.
                                floatParams.x = (int) (origX + (X - downX));
                                floatParams.y = (int) (origY + (Y - downY));
                                windowManager.updateViewLayout(floatButton, floatParams);
                                break;
                        }
                        // Returning false lets the view's own touch handling run, so the click
                        // listener still receives taps.
                        return false;
                    }
                });
            }

            // Adding the view only when it has no parent avoids adding it a second time on
            // repeated calls.
            if (floatButton.getParent() == null)
                windowManager.addView(floatButton, floatParams);

            floatButton.setBackgroundColor(0x44FFFFFF);
            int padding = DensityUtil.dpToPx(this, 5);
            floatButton.setPadding(padding, padding, padding, padding);
            floatButton.setImageResource(R.drawable.selector_menu_fullscreen);
            // The toolbar is hidden and the content padding removed so the page uses the full
            // height.
            findViewById(R.id.toolbar1).setVisibility(View.GONE);
            findView(R.id.webView1).setPadding(0, 0, 0, 0);
        } else {
            // The view is removed only if attached, so the call is harmless when floating mode was
            // never shown.
            if (floatButton != null && floatButton.getParent() != null)
                getWindowManager().removeView(floatButton);
            findViewById(R.id.toolbar1).setVisibility(View.VISIBLE);
            findView(R.id.webView1).setPadding(0, 0, 0, DensityUtil.dpToPx(this, 40));
        }
    }

    /**
     * Opens a new page with no URL, because a null intent yields an empty bundle.
     */
    public void inflateContentView() {
        loadUrl((Intent) null);
    }

    /**
     * Shows the floating button and flags the current page, without storing the fullscreen
     * preference.
     */
    public void enterFloatingMode() {
        setFloatingMode(true);
        ((MainFragment) fragments.get(currentIndex)).setWebFragmentFlag(true);
    }

    /**
     * Hides the toolbar without touching the floating button; showToolbar restores the 40 dp
     * padding used when the toolbar is visible.
     */
    public void hideToolbar() {
        findViewById(R.id.toolbar1).setVisibility(View.GONE);
        findView(R.id.webView1).setPadding(0, 0, 0, 0);
    }

    public void showToolbar() {
        findView(R.id.toolbar1).setVisibility(View.VISIBLE);
        findView(R.id.webView1).setPadding(0, 0, 0, DensityUtil.dpToPx(this, 40));
    }

    /**
     * Called by pages through the listener interface and by switchPage. It uses modulo so the
     * index stays in range.
     */
    @Override
    public void onFragmentShown() {
        updateNavButtons((MainFragment) fragments.get(currentIndex % fragments.size()));
    }

    /**
     * Downloads the constructor's URL in the background into the Download directory of external
     * storage, then shows a toast with the saved path or a failure message.
     */
    public static class SaveImageTask extends AsyncTask<String, String, String> {
        private Context context;
        private String url;

        public SaveImageTask(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        /**
         * Any exception during the download ends in the failure string instead of being thrown out
         * of the task.
         */
        protected String saveImage(String... args) {
            try {
                // download the file
                String rootDir = Environment.getExternalStorageDirectory().toString();
                File saveDir = new File(rootDir + "/Download");
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }
                // The suffix runs from the URL's last dot. A URL with no dot makes substring(-1)
                // throw, which is caught below.
                final int index = url.lastIndexOf(".");
                String suffix = url.substring(index);
                // Suffixes longer than 4 characters fall back to ".jpg". For example, ".jpeg"
                // becomes ".jpg", while ".png" is kept.
                if (suffix.length() > 4) suffix = ".jpg";
                // Naming the file by the current time in milliseconds keeps repeated saves of one
                // URL from overwriting each other.
                File photo = new File(saveDir, new Date().getTime() + suffix);
                URL tmp = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) tmp.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(20000);
                InputStream inputStream = null;
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = urlConnection.getInputStream();
                }
                byte[] buf = new byte[4096];
                int readLength = 0;
                FileOutputStream outputStream = new FileOutputStream(photo);
                try {
                    while ((readLength = inputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, readLength);
                    }
                    outputStream.flush();
                } finally {
                    // The file stream, the input stream if any, and the connection are all
                    // released even when the copy loop throws.
                    outputStream.close();
                    if (inputStream != null) inputStream.close();
                    urlConnection.disconnect();
                }
                return context.getString(R.string.save_image_to) + photo.getAbsolutePath();

            } catch (Exception e) {
                BrowserLog.warn("on long pressed image --- > " + e);
                e.printStackTrace();
                return context.getString(R.string.save_failed) + " ";
            }
        }

        /**
         * Runs on the UI thread through onPostExecute, so the toast is shown from the main thread.
         */
        protected void showResult(String result) {
            super.onPostExecute(result);
            ToastUtil.showToast(context, result);
        }

        @Override
        protected String doInBackground(String[] params) {

            // The work runs off the UI thread; the URL used is the one given to the constructor.
            return saveImage(params);

        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }
    }


    /**
     * Implementations return true when they consume the back press; on false the activity falls
     * through to the default key handling.
     */
    public interface BackPressHandler {
        boolean handleBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        BrowserLog.warn("on activityresult --- > " + resultCode + " " + requestCode);
        // Requests 10086 and 10088 are started in this class. The two upload cases deliver the result
        // once and then clear the callback.
        if (resultCode == RESULT_OK) {
            // Only RESULT_OK results are dispatched by request code; the other request codes are
            // handled but not started in this class.
            switch (requestCode) {
                case 0:
                    if (uploadCallback != null) {
                        // The outer branch already requires RESULT_OK, so a null intent is the
                        // only way this passes null.
                        Uri result = intent == null || resultCode != RESULT_OK ? null
                                : intent.getData();
                        uploadCallback.onReceiveValue(result);
                        uploadCallback = null;
                    }
                    break;
                case 1981:
                    try {
                        BrowserLog.warn("scan result --- >  " + intent.getExtras().getString("result"));
                        String scanned = intent.getExtras().getString("result");
                        if (!TextUtils.isEmpty(scanned)) {
                            // A value containing "/" or not exactly 13 characters long is treated
                            // as a link: values starting with "http" load in the current page, and
                            // anything else goes to a generic view intent. A 13-character value
                            // with no slash is turned into a query through UrlParams.
                            if (scanned.contains("/") || scanned.length() != 13) {
                                if (scanned.startsWith("http")) {
                                    ((MainFragment) fragments.get(currentIndex)).showWebPage(scanned);
                                } else {
                                    Intent in = new Intent(Intent.ACTION_VIEW);
                                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    in.setData(Uri.parse(scanned));
                                    startActivity(in);
                                }
                            } else {
                                String query = UrlParams.buildQuery("ewmjump", "barcode", scanned);
                                ((MainFragment) fragments.get(currentIndex)).showWebPage(query);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 10086:
                    // An absent "need_open_webview" extra reads as -1, the same value as an
                    // explicit request for a new page.
                    ArrayList<Integer> needRemove = intent.getIntegerArrayListExtra("need_remove_webview");
                    int needAdd = intent.getIntExtra("need_open_webview", -1);
                    BrowserLog.warn("changed index 111 --- > " + needAdd + " " + needRemove);
                    if (needRemove != null && needRemove.size() > 0)
                        removeFragments(needRemove);

                    BrowserLog.warn("changed index 222 --- > " + needAdd + " " + needRemove);
                    // -1 opens a blank new page, any index of 0 or more is opened with clamping in
                    // switchPage, and any other negative value opens the first page.
                    if (needAdd == -1) {
                        inflateContentView();
                    } else if (needAdd >= 0) {
                        openPage(needAdd);
                    } else {
                        openPage(0);
                    }
                    break;
                case 10087:
                    if (uploadCallback != null) {
                        Uri result = intent == null || resultCode != RESULT_OK ? null
                                : intent.getData();
                        uploadCallback.onReceiveValue(result);
                        uploadCallback = null;
                    }
                    break;
                case 10088:
                    // An absent "from_setting" extra defaults to 0, which does nothing; only 2
                    // reloads the pages.
                    switch (intent.getIntExtra("from_setting", 0)) {
                        case 2:
                            refreshFragments();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (resultCode == RESULT_CANCELED && uploadCallback != null) {
            // A cancelled result of any request still settles a pending upload callback with null.
            uploadCallback.onReceiveValue(null);
            uploadCallback = null;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_exit_menu_more) {
            // Exit from the menu kills the process at once, with no confirmation and no menu
            // dismissal.
            Process.killProcess(Process.myPid());
        } else if (id == R.id.iv_settings_menu_more) {
            dismissMenu();
            startActivityForResult(new Intent(this, BrowserSettings.class), 10088);
        } else if (id == R.id.iv_share_menu_more) {
            dismissMenu();
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The share sheet carries only the current page's URL as plain text; the
            // "home_page_url" value shows a toast instead.
            String url = ((MainFragment) fragments.get(currentIndex)).getCurrentUrl();
            if (url.equals("home_page_url")) {
                ToastUtil.showToast(this, getString(R.string.need_not_share_first_page));
            } else {
                intent.setType("text/*");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(Intent.createChooser(intent, getString(R.string.choose_the_way_to_share)));
            }
        } else if (id == R.id.iv_add_favorite_menu_more) {
            dismissMenu();
            MainFragment mainFragment = (MainFragment) fragments.get(currentIndex);
            // Favorites are stored with type 101 and the current time. Empty URLs and the
            // "home_page_url" value are skipped silently, although showMenu already disables the
            // item in that case.
            if (!TextUtils.isEmpty(mainFragment.getCurrentUrl()) && !mainFragment.getCurrentUrl().equals("home_page_url")) {
                BrowserWebInfo mItem = new BrowserWebInfo();
                mItem.name = mainFragment.getWebStatus();
                mItem.url = mainFragment.getCurrentUrl();
                mItem.date = System.currentTimeMillis();
                mItem.type = 101;
                BrowserHistoryDao.getInstance(this).insert(mItem);
                ToastUtil.showToast(this, getString(R.string.toast_favorite_web_added));
            }
        } else if (id == R.id.iv_favorite_history_menu_more) {
            startActivity(new Intent(this, FavoriteHistoryActivity.class));
            dismissMenu();
        } else if (id == R.id.iv_fullscreen_mode_menu_more) {
            // Each toggle flips its own selected state first and then stores that state as the new
            // preference, so the view and the stored value stay in step while the popup is reused.
            view.setSelected(!view.isSelected());
            setFullscreenMode(view.isSelected());
            if (view.isSelected())
                ToastUtil.showToast(this, getString(R.string.toast_fullscreen_mode_enabled));
            else
                ToastUtil.showToast(this, getString(R.string.toast_fullscreen_mode_disabled));
            dismissMenu();
        } else if (id == R.id.iv_no_history_menu_more) {
            view.setSelected(!view.isSelected());
            setNoHistoryMode(view.isSelected());
            if (view.isSelected())
                ToastUtil.showToast(this, R.string.toast_no_history_mode_enabled);
            else
                ToastUtil.showToast(this, R.string.toast_no_history_mode_disabled);
            dismissMenu();
        } else if (id == R.id.iv_no_image_mode_menu_more) {
            view.setSelected(!view.isSelected());
            setNoImageMode(view.isSelected());
            if (view.isSelected())
                ToastUtil.showToast(this, R.string.toast_no_image_mode_enabled);
            else
                ToastUtil.showToast(this, R.string.toast_no_image_mode_disabled);
            dismissMenu();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The floating button is attached to the window manager rather than the layout, so it is
        // detached here if still attached.
        if (floatButton != null && floatButton.getParent() != null)
            getWindowManager().removeView(floatButton);
    }

    /**
     * Back first goes to the newest pushed handler. If none is pending, the current page tries its
     * own back; when that fails, the double-press exit runs. Both of those cases always consume
     * the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MainFragment mainFragment = (MainFragment) fragments.get(currentIndex % fragments.size());
            if (backStack != null && backStack.size() > 0) {
                // The handler is popped before it is called, so it is dropped even if it returns
                // false and the key falls through to super.
                BackPressHandler handler = backStack.pop();
                if (handler.handleBack()) {
                    BrowserLog.warn("onbackpressed --- > " + backStack.size());
                    return true;
                }
            } else {
                if (mainFragment.handleBackPress()) return true;
                else {
                    exitOnDoubleBack();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        BrowserLog.warn("on new web ? --- > " + "new intent  " + intent.getDataString());
        // Only intents carrying data open or reuse a page; other new intents are ignored.
        if (!TextUtils.isEmpty(intent.getDataString())) {
            loadUrl(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every page is paused, not just the visible one, so hidden pages also receive the pause.
        for (Fragment fragment : fragments) {
            fragment.onPause();
        }
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the current page is resumed. An out-of-range currentIndex throws here, and the
        // exception is caught and printed.
        try {
            fragments.get(currentIndex).onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MobclickAgent.onResume(this);
    }

}
