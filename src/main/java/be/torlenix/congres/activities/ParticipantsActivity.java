/*
 * Shows participants in two pages of a ViewPager, all and favorites, both limited to the event id
 * from the intent, where 0 means no event limit. Refreshes are lazy: updateFragments reloads the
 * visible page at once and flags the others, and the page listener reloads a flagged page when it
 * is selected. A search field in the action bar filters only the page that was showing when the
 * field opened, and switching pages collapses it. After an updated or removed result, a background
 * check decides between refreshing and leaving for another module.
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
import be.torlenix.congres.adapters.ParticipantsCursorAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.fragments.ParticipantsListFragment;
import be.torlenix.congres.tasks.BaseAsyncTask;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.SearchViewStyle;

import com.astuetz.PagerSlidingTabStrip;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

public class ParticipantsActivity extends BaseActivity implements ParticipantsCursorAdapter.UpdateFragmentListener {
    private ViewPager viewPager;
    private PagerSlidingTabStrip titles;
    private ArrayList<BaseFragment> fragments;
    private final int FULL = 0;
    private final int FAVORITES = 1;
    private String title;
    private int eventId;
    private MenuItem searchItem;
    private View searchEditFrame;

    private List<String> pageTitles = new ArrayList<String>();
    /**
     * Starts at -1, which matches no View visibility constant, until the layout listener first
     * reads the search edit frame; search queries are forwarded only while it equals View.VISIBLE.
     */
    private int currentSearchVisibility = -1;
    /**
     * Page index that owns the current search; updateSearch ignores queries aimed at any other
     * page.
     */
    private int currentFragmentForSearch = 0;
    private int countOfFragments = 2;
    /**
     * One refresh flag per page, indexed by pager position; sized from countOfFragments when the
     * field is set up.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String preferenceTitle = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // The intent's title wins when non-empty; otherwise it is looked up through the
            // helper, which the finally block releases even if the lookup throws.
            title = TextUtils.isEmpty(preferenceTitle)
                    ? LFUtils.getTitle(14, helper)
                    : preferenceTitle;
        } finally {
            if (helper != null)
                releaseHelperInternal();
        }
        setTitle(title);

        setIsNeedUpdateFragments(false);

        eventId = getIntent().getIntExtra("event_id", 0);
        fragments = new ArrayList<BaseFragment>();
        // The third argument is true only when an event id was supplied, so both pages share the
        // same event restriction.
        fragments.add(new ParticipantsListFragment().setData(ParticipantsListFragment.Mode.FULL, eventId, eventId != 0));
        fragments.add(new ParticipantsListFragment().setData(ParticipantsListFragment.Mode.FAVORITES, eventId, eventId != 0));

        pageTitles.add(getString(R.string.tab_all));
        pageTitles.add(getString(R.string.tab_favorites));

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles));

        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        LFUtils.prepareTabsView(this, titles, eventId);
        titles.setViewPager(viewPager);
        titles.setOnPageChangeListener(pagerListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.participants_activity, menu);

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
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing sends a null query to the page that owned the search, which clears
                // its filter, but updateSearch forwards it only if the edit frame is still
                // reported visible.
                updateSearch(null, currentFragmentForSearch);
                return true;
            }
        });
        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Global layout fires on every layout pass, so the last seen visibility is kept per
            // listener and only real changes are acted on.
            int oldVisibility = -1;
            @Override
            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();
                if (currentSearchVisibility == oldVisibility)
                    return;
                oldVisibility = currentSearchVisibility;
                if (currentSearchVisibility == View.VISIBLE) {
                    // Records the page on which search opened; later query changes reach only this
                    // page.
                    currentFragmentForSearch = viewPager.getCurrentItem();
                } else {
                    updateProgressBarVisibility(false);
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String newText) {
            return false;
        }
        @Override
        public boolean onQueryTextChange(String newText) {
            // A change is passed on while the field is visible or the text is non-empty;
            // updateSearch still drops it unless the field is visible and the current page owns
            // the search.
            if (currentSearchVisibility == View.VISIBLE
                    || !TextUtils.isEmpty(newText)) {
                updateSearch(newText, viewPager.getCurrentItem());
            }
            return true;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Updated or removed results take priority, so request codes are examined only when
        // neither applies.
        if (isResultUpdated(intent) || isResultRemoved(intent)) {
            onPerformDiffUpdatedResult();
        } else {
            switch (requestCode) {
                case 10001:
                    switch (resultCode) {
                        case 10001:
                            // Only a result that reports a changed favorite triggers a refresh,
                            // since favorites affect the contents of both pages.
                            if (intent.getBooleanExtra("favorite_is_changed", false)) {
                                updateFragments();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        public void onPageScrollStateChanged(int state) {}
        public void onPageSelected(int position) {
            // Clearing the flag before updating ensures a page reloads once per pending change,
            // not on every later selection.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                // manually update Fragment
                updateFragment(position);
            }

            // hide Search EditText, when user goes to another tab
            if (currentSearchVisibility == View.VISIBLE) {
                // Collapsing runs onMenuItemActionCollapse, which clears the search on the page
                // that owned it.
                MenuItemCompat.collapseActionView(searchItem);
            }
        }
    };

    private void updateFragment(int fragment) {
        FragmentPageAdapter adapter = (FragmentPageAdapter) viewPager.getAdapter();
        // getItem returns the fragment held in the list passed to the adapter, so the cast relies
        // on every page being a ParticipantsListFragment.
        ParticipantsListFragment fragmentToUpdate = (ParticipantsListFragment) adapter.getItem(fragment);
        fragmentToUpdate.update();
    }

    private void updateSearch(String query, int fragment) {
        // Example: search opened on page 0 sets currentFragmentForSearch to 0; typing while page 0
        // shows forwards the query, while a call for page 1 is ignored.
        if (currentSearchVisibility == View.VISIBLE && fragment == currentFragmentForSearch) {
            FragmentPageAdapter adapter = (FragmentPageAdapter) viewPager.getAdapter();
            ParticipantsListFragment fragmentToUpdate = (ParticipantsListFragment) adapter.getItem(fragment);
            fragmentToUpdate.updateSearch(query);
        }
    }

    private void setIsNeedUpdateFragments(boolean isNeed) {
        for (int i=0; i < countOfFragments; i++)
            isNeedUpdateFragments[i] = isNeed;
    }

    @Override
    public void updateFragments() {
        // Example with page 1 showing: flags become [true, false], page 1 reloads now and page 0
        // reloads when next selected.
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }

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

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... v) {
                // Set in the background and checked again in onPostExecute before acting on the
                // result.
                diffUpdateRun = true;
                SQLiteDataHelper helper = OpenHelperManager.getHelper(ParticipantsActivity.this,
                        SQLiteDataHelper.class);
                boolean isAvailable = false;
                try {
                    // it means: open all
                    if (eventId == 0)
                        isAvailable = true;
                    else {
                        isAvailable = helper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId);
                    }
                } finally {
                    if (helper != null)
                        OpenHelperManager.releaseHelper();
                }
                // Unavailability is reported as null, not false, which is what onPostExecute tests
                // for.
                return isAvailable ? true : null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (diffUpdateRun) {
                    // When the event is no longer available the user is sent to another module
                    // with a clear-top flag; otherwise the pages refresh.
                    if (result == null) {
                        Bundle updateBundle = new Bundle();
                        updateBundle.putBoolean("clear_top_flag", true);
                        ActivityUnits.goToModuleByActionType(27, ParticipantsActivity.this, "", updateBundle);
                    } else updateFragments();
                }
            }
        }.execute();
    }

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }
}
