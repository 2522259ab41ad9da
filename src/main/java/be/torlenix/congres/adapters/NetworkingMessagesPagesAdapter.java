/*
 * Serves a fixed list of fragments to a view pager, with optional tab titles. The page count is
 * the shorter of the two lists, so getPageTitle never reads past the titles. With no title list,
 * every fragment is shown and each title is empty.
 */
package be.torlenix.congres.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import be.torlenix.congres.fragments.BaseFragment;

import java.util.List;

public class NetworkingMessagesPagesAdapter extends FragmentStatePagerAdapter {
    private List<BaseFragment> mFragments;
    private List<String> mTitles;

    public NetworkingMessagesPagesAdapter(FragmentManager fm, List<BaseFragment> fragment, List<String> titles) {
        super(fm);
        mFragments = fragment;
        mTitles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles == null ? "" : mTitles.get(position);
    }

    @Override
    public int getCount() {
        return mTitles == null ? mFragments.size() : Math.min(mFragments.size(), mTitles.size());
    }
}
