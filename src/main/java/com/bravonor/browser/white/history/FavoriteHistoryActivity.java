/*
 * Two-tab screen: a ViewPager holds two WebListFragment pages, favourites first and history
 * second, and the tab views in the tabs container stay in step with it in both directions. Each
 * page queries BrowserHistoryDao once when its view is built and lists each entry's name, URL and
 * time; tapping one opens BrowserActivity at that URL and closes this screen.
 */
package com.bravonor.browser.white.history;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravonor.browser.adapter.TabPagerAdapter;
import com.bravonor.browser.base.ui.BaseActivity;
import com.bravonor.browser.white.BrowserActivity;
import com.bravonor.browser.white.R;
import com.bravonor.browser.white.homepage.BaseFragment;
import com.bravonor.browser.white.model.BrowserHistoryDao;
import com.bravonor.browser.white.model.BrowserWebInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Favourites and history in two tabs, newest first; tapping an entry opens it in the browser.
 */
public class FavoriteHistoryActivity extends BaseActivity {
    private ViewPager pager;
    private ViewGroup tabs;

    @Override
    protected void initViews() {
        findView(R.id.iv_back_activity_favorite_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        pager = findView(R.id.vp_activity_favorite_history);
        tabs = findView(R.id.tab_activity_favorite_history);
        // The child at index i switches to page i, so the tab children must be in the same order
        // as the pages added in initData.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            final int position = i;
            tabs.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
    }

    @Override
    protected void initData() {
        List<Fragment> pages = new ArrayList<>();
        pages.add(WebListFragment.of(101));
        pages.add(WebListFragment.of(100));
        pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), pages));
        // onPageSelected does not fire for the page shown first, so the first tab is marked here.
        selectTab(0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_favorite_history;
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setSelected(i == position);
        }
    }

    /**
     * The entries of one type: 101 favourites, 100 history.
     */
    public static class WebListFragment extends BaseFragment {

        /**
         * The type travels in the arguments bundle, which the fragment framework restores when the
         * fragment is recreated.
         */
        static WebListFragment of(int type) {
            WebListFragment fragment = new WebListFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("type", type);
            fragment.setArguments(arguments);
            return fragment;
        }

        private boolean isFavorite() {
            // Any type other than 101 gets the history layout and list id.
            return getArguments().getInt("type") == 101;
        }

        @Override
        protected int getLayoutId() {
            return isFavorite() ? R.layout.fragment_favorite : R.layout.fragment_history;
        }

        @Override
        protected void initViews() {
        }

        @Override
        protected void initData() {
            ListView list = findView(isFavorite() ? R.id.lv_fragment_favorite : R.id.lv_fragment_history);
            // Loaded once here and held by the adapter; later inserts or clears show only when the
            // view is built again.
            final List<BrowserWebInfo> items = BrowserHistoryDao.getInstance(context).query(getArguments().getInt("type"));
            // Minute precision, in a fixed year-month-day hour:minute pattern.
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            list.setAdapter(new ArrayAdapter<BrowserWebInfo>(context, R.layout.item_favorite_history, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Recycled rows are reused, and only missing ones are inflated.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.item_favorite_history, parent, false);
                    }
                    // The name goes on the first line and the URL on the second; date is read as
                    // epoch milliseconds.
                    BrowserWebInfo info = items.get(position);
                    ((TextView) findView(R.id.tv_item_favorite_history, convertView)).setText(info.name + "\n" + info.url);
                    ((TextView) findView(R.id.tv_date_item_favorite_history, convertView)).setText(format.format(new Date(info.date)));
                    return convertView;
                }
            });
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Explicit intent to BrowserActivity carrying the URL as data; the host
                    // activity then finishes, so back from the browser does not return here.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).url), context, BrowserActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            });
        }
    }
}
