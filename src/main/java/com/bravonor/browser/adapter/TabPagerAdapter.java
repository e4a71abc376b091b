/*
 * Pages a fixed list of fragments through FragmentStatePagerAdapter, using the list's size as the
 * page count and its element at each position as the page. getPageTitle returns an empty string
 * while the titles array is null.
 */
package com.bravonor.browser.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.List;

public class TabPagerAdapter  extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;
    private String[] titles;

    private boolean keepAlive;

    public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        // Uses true for keepAlive when no value is given.
        this(fm,fragments,true);
    }

    /**
     * @param fragments 页面集合
     * @param keepAlive 默认 true
     */
    public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments, boolean keepAlive) {
        super(fm);
        this.fragments = fragments;
        this.keepAlive = keepAlive;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles == null ? "" : titles[position];
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }
}
