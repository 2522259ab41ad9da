/*
 * Shows the sponsors list in a tabbed pager with an "all" page and, only when the database reports
 * tags as visible, a second filter page. The search action view sends query text to the page that
 * was current when the search field became visible, and collapsing it sends a null query. When a
 * child activity reports updated or removed data, tag visibility is checked again, the filter page
 * and its tab are added or removed to match, and the current page is refreshed.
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
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.fragments.SponsorsListFragment;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.SearchViewStyle;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class SponsorsListActivity extends BaseActivity{

    /**
     * Decides whether the filter page exists. It is read in onCreate and read again in
     * onPerformDiffUpdatedResult, and page indexes and tab visibility depend on it.
     */
    private boolean isTagsAvailable;
    private PagerSlidingTabStrip titles;
    private ViewPager viewPager;
    private FragmentPageAdapter mFragmentPageAdapter;

    /**
     * Page indexes in the pager. FILTERS is valid only while isTagsAvailable is true.
     */
    private final int FULL = 0;
    private final int FILTERS = 1;

    /**
     * Kept so the subtitle can be read when the filter page is selected. It stays null if tags
     * were never available.
     */
    private SponsorsListFragment filterFragment;
    private ArrayList<BaseFragment> fragments;
    private List<String> pageTitles = new ArrayList<>();

    private MenuItem searchItem;
    /**
     * -1 until the layout listener first reports the search edit frame's visibility, then one of
     * the View visibility constants.
     */
    private int currentSearchVisibility = -1;
    /**
     * Page index recorded when the search field became visible. Search updates are delivered only
     * to this page.
     */
    private int currentFragmentForSearch = 0;
    private String title;
    private View searchEditFrame;

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title comes from the launch intent's "title" extra and falls back to a database
        // lookup when it is null or empty.
        String currTitle = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(currTitle))
                currTitle = LFUtils.getTitle(6, helper);
            title = currTitle;
            setTitle(title);

            isTagsAvailable = helper.getPreparedQueries().tagsIsVisible(6, 0, false, Global.currentLanguage, false);

        } finally {
            // Released in finally, so the helper is returned even if the title or tag query
            // throws.
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        // Fragment order must match pageTitles order: index 0 is the full list and index 1 is the
        // filter list.
        fragments = new ArrayList<>();
        fragments.add(new SponsorsListFragment().setMode(SponsorsListFragment.Mode.FULL));

        if (isTagsAvailable) {
            filterFragment = new SponsorsListFragment().setMode(SponsorsListFragment.Mode.FILTERS);
            fragments.add(filterFragment);
        }

        pageTitles.add(getString(R.string.tab_all));
        if (isTagsAvailable) {
            pageTitles.add(getString(R.string.tab_filter));
        }

        mFragmentPageAdapter = new FragmentPageAdapter(
                getSupportFragmentManager(),
                fragments,
                pageTitles);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(mFragmentPageAdapter);


        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        LFUtils.prepareTabsView(this, titles, 0);
        titles.setViewPager(viewPager);
        titles.setOnPageChangeListener(pagerListener);
        // With only one page there is nothing to switch between, so the tab strip is hidden.
        if (!isTagsAvailable) {
            titles.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sponsors_activity, menu);
        searchItem = menu.findItem(R.id.action_search);

        searchItem.setVisible(true);
        // Get the SearchView and style it
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        SearchViewStyle.on(searchView)
                .setCursorColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setHintTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setCloseBtnImageResource(R.drawable.cancel_action_bar)
                .setSearchHintDrawable(R.drawable.search_action_bar);
        searchView.setOnQueryTextListener(onQueryTextListener);

        // On collapse the null query reaches the fragment only while currentSearchVisibility is
        // still VISIBLE, because updateSearch ignores calls otherwise.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            // Called when SearchView is closing
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                updateSearch(null, currentFragmentForSearch);
                return true;
            }

            // Called when SearchView is expanding
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        // Compares each layout pass with the last visibility seen, so it acts only on changes.
        // Becoming visible records the current page, and becoming hidden turns the progress bar
        // off.
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    private int oldVisibility = -1;
                    @Override
                    public void onGlobalLayout() {
                        currentSearchVisibility = searchEditFrame.getVisibility();
                        if (currentSearchVisibility != oldVisibility) {
                            oldVisibility = currentSearchVisibility;
                            if (currentSearchVisibility == View.VISIBLE) {
                                currentFragmentForSearch = viewPager.getCurrentItem();
                            }else {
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
        // Only results marked as updated or removed trigger the rebuild and refresh.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Forwards the text while the search frame is shown, or when the text is non-empty.
            // updateSearch still applies its own page check.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(newText)) {
                updateSearch(newText, viewPager.getCurrentItem());
            }
            return true;
        }
    };

    private void updateSearch(String query, int currentFragment) {

        // Example: search opened on page 0 sets currentFragmentForSearch to 0, so a call with
        // currentFragment 1 returns without touching any fragment.
        if (currentSearchVisibility != View.VISIBLE || currentFragment != currentFragmentForSearch)//Ignore events from other not current fragments
            return;

        ((SponsorsListFragment)((FragmentPageAdapter)viewPager.getAdapter()).getItem(currentFragment)).updateSearch(query);
    }

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (isTagsAvailable) {
                // The subtitle is set only on the filter page and cleared (null) on the full page.
                setSubTitle(position == FILTERS ? filterFragment.getSubTitle() : null);
            }

            // Changing pages collapses an open search, which runs onMenuItemActionCollapse.
            if (currentSearchVisibility == View.VISIBLE)
                MenuItemCompat.collapseActionView(searchItem);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Asks the adapter for the page at this index and reloads it.
     */
    private void updateFragment(int currentFragment) {

        ((SponsorsListFragment)((FragmentPageAdapter)viewPager.getAdapter()).getItem(currentFragment)).update();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // Re-queries tag visibility. The pages change only when the result differs from the
            // stored flag.
            boolean tempTagsAvailable = helper.getPreparedQueries().tagsIsVisible(6, 0, false, Global.currentLanguage, false);
            if (tempTagsAvailable != isTagsAvailable) {
                if (tempTagsAvailable) {
                    filterFragment = null;

                    // The full page is then the only page, so appending puts the filter page at
                    // index 1 (FILTERS).
                    filterFragment = new SponsorsListFragment().setMode(SponsorsListFragment.Mode.FILTERS);
                    fragments.add(filterFragment);
                    pageTitles.add(getString(R.string.tab_filter));
                }else {
                    fragments.remove(filterFragment);
                    // Removes the title by its string value, matching what was added.
                    pageTitles.remove(getString(R.string.tab_filter));
                }

                isTagsAvailable = tempTagsAvailable;
                // The strip is shown only when there are two pages, and both the strip and the
                // adapter are notified so the pager re-reads its pages.
                titles.setVisibility(isTagsAvailable ? View.VISIBLE : View.GONE);
                titles.notifyDataSetChanged();
                mFragmentPageAdapter.notifyDataSetChanged();
            }

        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        // The current page is reloaded whether or not the page set changed.
        updateFragment(viewPager.getCurrentItem());


    }

    /**
     * A plain list screen: not a details screen, the action bar is not hidden, and there is no top
     * image height for action bar animation.
     */
    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }
}
