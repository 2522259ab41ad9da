/*
 * Shows networking users in two ViewPager pages, all and favorites, both limited to the user id
 * set passed under ARG_IDS. Saved user filters are deleted on creation, and the visible page is
 * refreshed on every start. Other pages follow the same lazy scheme as the participants screen:
 * updateFragments reloads the current page and flags the rest for reload when selected.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.FragmentPageAdapter;
import be.torlenix.congres.adapters.NetworkingUsersCursorAdapter;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.fragments.NetworkingUsersFragment;
import be.torlenix.congres.utils.LFUtils;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ParticipantsUsersActivity extends BaseActivity implements NetworkingUsersCursorAdapter.UpdateFragmentListener {
    /**
     * Intent extra key under which callers pass the serializable set of user ids.
     */
    public static final String ARG_IDS = "ids";
    private ViewPager viewPager;
    private PagerSlidingTabStrip titles;
    private ArrayList<BaseFragment> fragments;
    private final int FULL = 0;
    private final int FAVORITES = 1;
    private String title;

    private List<String> pageTitles = new ArrayList<String>();
    private int countOfFragments = 3;
    /**
     * Refresh flags indexed by pager position; each is cleared once its page has been reloaded.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

    private HashSet usersIDs = new HashSet();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the empty default with the set carried by the intent; the same set object is
        // given to both fragments.
        usersIDs = (HashSet) getIntent().getSerializableExtra(ARG_IDS);

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // start without any saved user filters
            helper.getPreparedQueries().deleteSavedUserFilters(false);
            helper.getPreparedQueries().deleteSavedUserFilters(true);

            String preferenceTitle = getIntent().getStringExtra("title");
            // The non-empty intent title wins; otherwise it is read through the helper, which the
            // finally block releases.
            title = TextUtils.isEmpty(preferenceTitle)
                    ? LFUtils.getTitle(62, helper)
                    : preferenceTitle;
            setTitle(title);

            setIsNeedUpdateFragments(false);
        } finally {
            if (helper != null)
                releaseHelperInternal();
        }

        fragments = new ArrayList<BaseFragment>();
        fragments.add(new NetworkingUsersFragment().setData(NetworkingUsersFragment.Mode.FULL, false ,usersIDs));
        fragments.add(new NetworkingUsersFragment().setData(NetworkingUsersFragment.Mode.FAVORITES, false ,usersIDs));

        pageTitles.add(getString(R.string.tab_all));
        pageTitles.add(getString(R.string.tab_favorites));

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles));

        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        LFUtils.prepareTabsView(this, titles, 0);
        titles.setViewPager(viewPager);
        titles.setOnPageChangeListener(pagerListener);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // onStart follows onCreate, so the pager exists here; the visible page reloads each time
        // the screen comes back into view.
        updateFragments();
    }

    @Override
    public void updateFragments() {
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (isResultUpdated(intent) || isResultRemoved(intent)) {
            onPerformDiffUpdatedResult();
        } else {
            switch (requestCode) {
                case 10001:
                    switch (resultCode) {
                        case 10001:
                            if (intent
                                    .getBooleanExtra("favorite_is_changed", false)) {
                                updateFragments();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1007:
                    // A successful result for this request reloads page 0 directly, without
                    // changing the refresh flags.
                    if (resultCode == RESULT_OK)
                        updateFragment(0);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // Unlike the participants screen there is no availability check here; an updated or
        // removed result simply refreshes the pages.
        updateFragments();
    }

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        public void onPageScrollStateChanged(int state) {}
        public void onPageSelected(int position) {
            // The flag is cleared before reloading so a page reloads only once per pending change.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                // manually update Fragment
                updateFragment(position);
            }
        }
    };

    private void updateFragment(int fragment) {
        FragmentPageAdapter adapter = (FragmentPageAdapter) viewPager.getAdapter();
        // The cast relies on every page being a NetworkingUsersFragment.
        NetworkingUsersFragment fragmentToUpdate = (NetworkingUsersFragment) adapter.getItem(fragment);
        fragmentToUpdate.update();
    }

    private void setIsNeedUpdateFragments(boolean isNeed) {
        for (int i=0; i < countOfFragments; i++)
            isNeedUpdateFragments[i] = isNeed;
    }

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }
}
