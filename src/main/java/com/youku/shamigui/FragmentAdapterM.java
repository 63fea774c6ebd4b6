/*
 * Pager adapter over a list the caller keeps: page i is the list's i-th fragment and the count is
 * the list's size, both read from the stored list on each call.
 */
package com.youku.shamigui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages are the given fragments, in list order.
 */
public class FragmentAdapterM extends FragmentPagerAdapter {
    private ArrayList<Fragment> mFragments;

    public FragmentAdapterM(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
