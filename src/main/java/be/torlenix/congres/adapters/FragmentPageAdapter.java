/*
 * Pages through a fixed list of fragments with optional titles. Both lists are kept as given, not
 * copied.
 */
package be.torlenix.congres.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import be.torlenix.congres.fragments.BaseFragment;

import java.util.List;

public class FragmentPageAdapter extends FragmentPagerAdapter {

    private List<BaseFragment> fragments;
    private List<String> titles;

    public FragmentPageAdapter(FragmentManager fm, List<BaseFragment> fragments, List<String> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // With 4 fragments and 3 titles this gives 3 pages, so getPageTitle never reads past the
        // title list.
        return titles == null ? fragments.size() : Math.min(fragments.size(), titles.size());
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Without titles every tab is labelled with an empty string.
        return titles == null ? "" : titles.get(position);
    }
}
