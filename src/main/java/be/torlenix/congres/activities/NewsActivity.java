/*
 * News screen with tabs for all items and favorites, plus a filters tab only when tags are visible
 * for this section. Each tab is a NewsListFragment in a ViewPager. Off-screen pages refresh
 * lazily: updateFragments refreshes the current page and flags the others, and onPageSelected
 * refreshes a flagged page when it is shown. Search applies only to the page that was current when
 * the search field opened, tracked through a global layout listener on the field. A data update
 * can add or remove the filters tab at runtime, and results from child screens trigger refreshes.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.FragmentPageAdapter;
import be.torlenix.congres.adapters.NewsCursorAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.fragments.NewsListFragment;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.SearchViewStyle;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class NewsActivity extends BaseActivity implements NewsCursorAdapter.UpdateFragmentListener {

    private MenuItem searchItem;
    private ViewPager viewPager;
    private NewsListFragment filterFragment;
    private PagerSlidingTabStrip titles;
    private View searchEditFrame;
    private ArrayList<BaseFragment> fragments;
    private FragmentPageAdapter mFragmentPageAdapter;
    private String title;
    private final int FULL = 0;
    private final int FAVORITES = 1;
    private final int FILTERS = 2;
    private boolean isTagsAvailable;
    private List<String> pageTitles = new ArrayList<>();
    /**
     * Stays -1 until the search field is first laid out, then mirrors its visibility, which gates
     * updateSearch.
     */
    private int currentSearchVisibility = -1;
    /**
     * Page index captured when the search field becomes visible. Queries are applied only to this
     * page.
     */
    private int currentFragmentForSearch = 0;
    private int countOfFragments = 3;
    /**
     * Always sized for three pages. Slot 2 is simply unused when the filters tab is absent.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = null;
        try {
            dbHelper = getHelperInternal(this);
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(5, dbHelper);
            }
            this.title = title;
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(this.title);
        // This result decides whether the third tab exists, and onPerformDiffUpdatedResult
        // compares it again later.
        isTagsAvailable = getHelper().getPreparedQueries().tagsIsVisible(5, 0, false, Global.currentLanguage,
                false);

        // All pages start unflagged, since each fragment loads fresh when first shown.
        setIsNeedUpdateFragments(false);

        fragments = new ArrayList<>();

        pageTitles.add(getString(R.string.tab_all));
        fragments.add(new NewsListFragment().setMode(NewsListFragment.Mode.FULL));

        pageTitles.add(getString(R.string.tab_favorites));
        fragments.add(new NewsListFragment().setMode(NewsListFragment.Mode.FAVORITE));

        // The filters tab is always appended last, so its index is 2, which onPageSelected relies
        // on for the subtitle.
        if (isTagsAvailable) {
            filterFragment = new NewsListFragment().setMode(NewsListFragment.Mode.FILTERS);
            fragments.add(filterFragment);
            pageTitles.add(getString(R.string.tab_filter));
        }

        mFragmentPageAdapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(mFragmentPageAdapter);

        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        LFUtils.prepareTabsView(this, titles, 0);

        titles.setViewPager(viewPager);
        titles.setOnPageChangeListener(pagerListener);
    }

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Changes are forwarded while the field is visible or non-empty. updateSearch still
            // rechecks visibility and the originating page.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(s)) {
                updateSearch(s, viewPager.getCurrentItem());
            }
            return true;
        }
    };

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (isTagsAvailable) {
                // The filter fragment's subtitle is shown only on page 2 and cleared on other
                // pages. Without tags the subtitle is left untouched.
                setSubTitle(position == 2 ? filterFragment.getSubTitle() : null);
            }
            // A flagged page is cleared before refreshing, so it refreshes once per batch of
            // changes.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }
            // Leaving a page collapses an open search, which sends a null query to the page the
            // search began on.
            if (currentSearchVisibility == View.VISIBLE) {
                MenuItemCompat.collapseActionView(searchItem);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news_activity, menu);
        searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchViewStyle.on(searchView)
                .setCursorColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setHintTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setCloseBtnImageResource(R.drawable.cancel_action_bar)
                .setSearchHintDrawable(R.drawable.search_action_bar);
        searchView.setOnQueryTextListener(onQueryTextListener);

        MenuItemCompat.setOnActionExpandListener(this.searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                updateSearch(null, currentFragmentForSearch);
                return true;
            }
        });

        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        // Visibility is sampled on every layout pass, but it acts only on changes. Becoming
        // visible records the current page, and hiding turns off the progress bar.
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            int oldVisibility = -1;

            @Override
            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();
                if (currentSearchVisibility != oldVisibility) {
                    oldVisibility = currentSearchVisibility;
                    if (currentSearchVisibility == View.VISIBLE) {
                        currentFragmentForSearch = viewPager.getCurrentItem();
                    } else {
                        updateProgressBarVisibility(false);
                    }
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Changes reported by a child screen are passed up to this activity's caller, and the
        // pages are refreshed.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            setResultUpdated();
            updateFragments();
        } else if (requestCode == 10001) {
            switch (resultCode) {
                case 10001:
                    if (data.getBooleanExtra("favorite_is_changed", false)) {
                        updateFragments();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void updateFragments() {
        // Example: on page 1 the flags become [true, false, true] and page 1 refreshes
        // immediately. Pages 0 and 2 refresh when selected.
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }

    /**
     * Looks the fragment up by page index through the adapter's own list, then asks it to reload.
     */
    private void updateFragment(int fragment) {
        ((NewsListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(fragment)).update();
    }

    private void updateSearch(String query, int fragment) {
        // Example: a search opened on page 0 ignores a query arriving while page 1 is current.
        if (currentSearchVisibility == View.VISIBLE && fragment == currentFragmentForSearch) {
            ((NewsListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(fragment)).updateSearch(query);
        }
    }

    private void setIsNeedUpdateFragments(boolean isNeedUpdate) {
        for (int position = 0; position < countOfFragments; position ++)
            isNeedUpdateFragments[position] = isNeedUpdate;
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        SQLiteDataHelper dbHelper = null;
        try {
            dbHelper = getHelperInternal(this);
            boolean tempTagsAvailable = dbHelper.getPreparedQueries().tagsIsVisible(5, 0, false,
                    Global.currentLanguage, false);
            // The filters tab is added at the end, or its fragment and title are removed. The
            // title is removed by string equality, taking its first match.
            if (tempTagsAvailable != isTagsAvailable){
                if (tempTagsAvailable){
                    filterFragment = null;
                    filterFragment = new NewsListFragment().setMode(NewsListFragment.Mode.FILTERS);
                    fragments.add(filterFragment);
                    pageTitles.add(getString(R.string.tab_filter));
                } else {
                    fragments.remove(filterFragment);
                    pageTitles.remove(getString(R.string.tab_filter));
                }
                isTagsAvailable = tempTagsAvailable;
                // Both the tab strip and the adapter are notified so the tab count matches the
                // fragment list.
                titles.notifyDataSetChanged();
                mFragmentPageAdapter.notifyDataSetChanged();
            }
        } finally {
            if(dbHelper != null){
                releaseHelperInternal();
            }
        }
        // Runs whether or not the tabs changed, refreshing the current page and flagging the rest.
        updateFragments();
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }
}
