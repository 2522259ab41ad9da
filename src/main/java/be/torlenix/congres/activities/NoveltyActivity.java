/*
 * Shows novelty entries in swipeable tabs with an action-bar search box. onCreate reads the title
 * and two feature flags from the database helper, then builds two to four list fragments (all,
 * favorites, and optionally filters and visited) with matching tab titles for a ViewPager and tab
 * strip. Search text goes only to the page that was current when the search field became visible,
 * and changing page collapses the search. A refresh request updates the visible page at once and
 * marks the other pages to refresh when they are next selected.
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
import be.torlenix.congres.adapters.NoveltyCursorAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.fragments.NoveltyListFragment;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.SearchViewStyle;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class NoveltyActivity extends BaseActivity implements NoveltyCursorAdapter.UpdateFragmentListener {

    /**
     * Page indices. FILTERS is compared with a page index only when tags are available, and in
     * that case the filter tab sits at index 2.
     */
    private final int FULL = 0;
    private final int FAVORITES = 1;
    private final int FILTERS = 2;
    private final int VISITED = 3;

    private ViewPager viewPager;
    private PagerSlidingTabStrip titles;
    private ArrayList<BaseFragment> fragments;
    private List<String> pageTitles = new ArrayList<>();
    private NoveltyListFragment filterFragment;

    private boolean isTagsAvailable;
    private boolean isVisitedVisible;
    private String title;

    /**
     * Stays -1 until the search frame's first global layout, then holds that frame's last observed
     * visibility.
     */
    private int currentSearchVisibility = -1;
    /**
     * Page index captured when the search field became visible; updateSearch ignores text aimed at
     * any other page.
     */
    private int currentFragmentForSearch = FULL;
    private View searchEditFrame;
    private MenuItem searchItem;

    private int countOfFragments = 4;
    /**
     * One flag per possible page, sized for all four even when fewer fragments exist, so any page
     * index fits.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");

        SQLiteDataHelper dbHelper = getHelperInternal(NoveltyActivity.this);
        // The helper is released in finally, so it is freed even if a lookup throws.
        try {
            // An empty or missing intent extra falls back to the title stored in the database.
            if (TextUtils.isEmpty(title))
                title = LFUtils.getTitle(13, dbHelper);
            this.title = title;

            // This flag decides whether the filter tab exists and whether onPageSelected sets a
            // subtitle.
            isTagsAvailable = dbHelper.getPreparedQueries().tagsIsVisible(13, -1, false, Global.currentLanguage, false);
            isVisitedVisible = ConfigUnits.getBoolean(dbHelper, "isVisitedNoveltyFunctionalityEnabled");

        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }
        setTitle(this.title);

        setIsNeedUpdateFragments(false);

        fragments = new ArrayList<>();
        fragments.add(new NoveltyListFragment().setMode(NoveltyListFragment.Mode.FULL));
        fragments.add(new NoveltyListFragment().setMode(NoveltyListFragment.Mode.FAVORITES));
        // Fragments must be added in the same order as the titles below, because the adapter pairs
        // them by index.
        if (isTagsAvailable) {
            filterFragment = new NoveltyListFragment().setMode(NoveltyListFragment.Mode.FILTERS);
            fragments.add(filterFragment);
        }
        if (isVisitedVisible) {
            fragments.add(new NoveltyListFragment().setMode(NoveltyListFragment.Mode.VISITED));
        }

        pageTitles.add(getString(R.string.tab_all));
        pageTitles.add(getString(R.string.tab_favorites));
        if (isTagsAvailable) {
            pageTitles.add(getString(R.string.tab_filter));
        }
        if (isVisitedVisible) {
            pageTitles.add(getString(R.string.tab_visited));
        }

        viewPager = ((ViewPager) findViewById(R.id.pager));
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles));

        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        LFUtils.prepareTabsView(this, titles, 0);
        titles.setViewPager(viewPager);
        titles.setOnPageChangeListener(pagerListener);
        // Hides the tab strip when there is only one page.
        if (pageTitles.size() == 1) {
            titles.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.speakers_activity, menu);

        // The search item is forced visible in the inflated menu, and its SearchView is styled and
        // wired to the listeners below.
        searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchViewStyle.on(searchView)
                .setCursorColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setHintTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setCloseBtnImageResource(R.drawable.cancel_action_bar)
                .setSearchHintDrawable(R.drawable.search_action_bar);

        searchView.setOnQueryTextListener(onQueryTextListener);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Return true to allow the action view to expand
                return true;
            }

            // Collapsing sends a null filter to the page where the search began, which restores
            // its unfiltered list while the field is still recorded as visible.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // When the action view is collapsed, reset the query conditions
                updateSearch(null, currentFragmentForSearch);
                // Return true to allow the action view to collapse
                return true;
            }
        });

        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        // Reacts only to real visibility changes, because oldVisibility is kept per listener. For
        // example, if the frame becomes VISIBLE on page 1, search is bound to page 1, and when it
        // stops being visible the progress bar is hidden.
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

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit handling to the SearchView itself; filtering happens
            // on every text change instead.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Text changes are ignored while the field is not known to be visible, unless the text
            // is non-empty.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(newText)) {
                updateSearch(newText, viewPager.getCurrentItem());
            }
            return true;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An updated or removed result refreshes every page. Otherwise only request 10001 with
        // result 10001 refreshes the pages, and only when the favorite flag is set.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        } else {
            switch (requestCode) {
                case 10001:
                    switch (resultCode) {
                        case 10001:
                            if (data.getBooleanExtra("favorite_is_changed", false)) {
                                updateFragments();
                            }
                            break;
                    }
                    break;
            }
        }
    }

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }

        @Override
        public void onPageSelected(int i) {
            // The subtitle is shown only on the filter page and cleared on every other page.
            if (isTagsAvailable)
                setSubTitle(i == FILTERS ? filterFragment.getSubTitle() : null);
            // The flag is cleared before the update, so each page is refreshed once per pending
            // request.
            if (isNeedUpdateFragments[i]) {
                isNeedUpdateFragments[i] = false;
                updateFragment(i);
            }
            // Changing page ends an open search, so a filter does not stay bound to a page the
            // user has left.
            if (currentSearchVisibility == View.VISIBLE) {
                MenuItemCompat.collapseActionView(searchItem);
            }
        }
    };

    /**
     * The cast holds because every page added in onCreate is a NoveltyListFragment.
     */
    private void updateFragment(final int position) {
        ((NoveltyListFragment) ((FragmentPageAdapter) viewPager.getAdapter())
                .getItem(position)).update();
    }

    private void updateSearch(final String filter, final int position) {
        if (currentSearchVisibility == View.VISIBLE) {
            // Only the page captured when the search opened receives the filter.
            if (position == currentFragmentForSearch)
                ((NoveltyListFragment) ((FragmentPageAdapter) viewPager.getAdapter())
                        .getItem(position)).updateSearch(filter);
        }
    }

    private void setIsNeedUpdateFragments(final boolean isNeedUpdate) {
        // Sets all four slots, including slots for pages that were not created.
        for (int i = 0; i < countOfFragments; i++)
            isNeedUpdateFragments[i] = isNeedUpdate;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public void updateFragments() {
        // On page 1, for example, every flag becomes true, then slot 1 is cleared and page 1
        // updates now, while pages 0, 2 and 3 update when next selected.
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        // The base handling runs first, and then the pages are refreshed.
        super.onPerformDiffUpdatedResult();
        updateFragments();
    }
}
