/*
 * Shows one user's suggestion page and matches list as two tabs. A positive user id extra is
 * required; otherwise a snackbar is shown and the activity finishes. A refresh requested for a tab
 * that is not on screen is stored as a flag and carried out when that tab is selected. A badge on
 * the matches tab shows a database count while the suggestion tab is current. Selecting the
 * matches tab instead marks matches as read and broadcasts a badge update. A registered receiver
 * for match notifications refreshes the badge and the matches tab and switches to it.
 */
package be.torlenix.congres.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.FragmentPageAdapter;
import be.torlenix.congres.adapters.NetworkingUsersCursorAdapter;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.fragments.MatchedUsersListFragment;
import be.torlenix.congres.fragments.SuggestAndSwipeFragment;
import be.torlenix.congres.models.mainmodels.LooknFeelModel;
import be.torlenix.congres.models.mainmodels.MMUserMatchesModel;
import be.torlenix.congres.models.mainmodels.MMUserRatingsModel;
import be.torlenix.congres.tasks.FetchMMUserRatingsTask;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.BadgeView;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import com.astuetz.PagerSlidingTabStrip;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives commit callbacks from the suggestion fragment and update requests from the users cursor
 * adapter.
 */
public class SuggestAndSwipeActivity extends BaseActivity implements
        SuggestAndSwipeFragment.OnCommitSuggestionsListener,
        NetworkingUsersCursorAdapter.UpdateFragmentListener {
    private ViewPager vPager;
    private PagerSlidingTabStrip vTitles;
    /**
     * -1 when the launch intent has no ARG_CURRENT_USER_ID extra.
     */
    private int mCurrentUserId;
    private SuggestAndSwipeFragment suggestAndSwipeFragment;
    private MatchedUsersListFragment matchedUsersListFragment;

    /**
     * Tab indexes. They match the order fragments are added in onCreate.
     */
    private final int TAB_SUGGEST_AND_SWIPE = 0;
    private final int TAB_MATCHES = 1;
    public static final String ARG_CURRENT_USER_ID = "current_user_id";
    public static final String ARG_START_FROM_MATCHES = "show_matches";
    private static final int N_FRAGMENTS = 2;
    /**
     * One flag per tab. A flag is set when an update is requested while that tab is not shown, and
     * it is consumed in onPageSelected.
     */
    private boolean[] isNeedUpdateFragments = new boolean[N_FRAGMENTS];
    private String commonActivityTitle;
    private BadgeView matchesBadge;
    private List<String> pageTitles;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchIntent = getIntent();
        mCurrentUserId = launchIntent.getIntExtra(ARG_CURRENT_USER_ID, -1);
        // Zero or negative ids are treated as missing. The early return means the views, badge and
        // receiver are never set up.
        if (mCurrentUserId <= 0) {
            CancelableSnackBar.make(getView(), this, "The mandatory arguments ARG_CURRENT_USER_ID is not provided for the Activity", -1).show();
            finish();
            return;
        }

        //Set title
        commonActivityTitle = launchIntent.getStringExtra("title");

        // Falls back to a database title when the "title" extra is null or empty.
        if (TextUtils.isEmpty(commonActivityTitle))
            commonActivityTitle = selectActivityTitleFromDB();

        setTitle(commonActivityTitle);

        setIsNeedUpdateFragments(false);

        vTitles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        vPager = (ViewPager) findViewById(R.id.pager);

        List<BaseFragment> fragments = new ArrayList<>(N_FRAGMENTS);
        suggestAndSwipeFragment = SuggestAndSwipeFragment.newInstance(mCurrentUserId, 5);
        fragments.add(suggestAndSwipeFragment);

        matchedUsersListFragment = MatchedUsersListFragment.newInstance(mCurrentUserId);
        fragments.add(matchedUsersListFragment);

        pageTitles = new ArrayList<>(N_FRAGMENTS);
        pageTitles.add(getString(R.string.tab_suggest_and_swipe_proposition));
        pageTitles.add(getString(R.string.tab_suggest_and_swipe_matches));
        vPager.setAdapter(new FragmentPageAdapter(
                getSupportFragmentManager(),
                fragments,
                pageTitles
        ));
        LFUtils.prepareTabsView(this, vTitles, 0);

        vTitles.setViewPager(vPager);
        vTitles.setOnPageChangeListener(pagerListener);

        // The badge is anchored to the matches tab view inside the strip's first child layout. It
        // therefore runs after setViewPager, which fills the strip with tab views.
        matchesBadge = new BadgeView(this, ((LinearLayout) vTitles.getChildAt(0)).getChildAt(TAB_MATCHES));
        matchesBadge.setTextAppearance(this, android.R.style.TextAppearance_Small);
        matchesBadge.setTextColor(getResources().getColor(R.color.badge_text_tab));
        matchesBadge.setBackgroundResource(R.drawable.badge);
        matchesBadge.setBadgePosition(2);
        matchesBadge.setBadgeMargin((int) getResources().getDimension(R.dimen.badge_tab));


        boolean isStartFromMatches = launchIntent.getBooleanExtra(ARG_START_FROM_MATCHES, false);
        // When starting on the matches tab, the following updateMatchesBadge call sees that tab
        // and marks matches read instead of showing a count.
        if (isStartFromMatches)
            vPager.setCurrentItem(TAB_MATCHES);

        updateMatchesBadge();

        // Registration happens only after setup succeeds. mMatchedRcvRegged lets onDestroy skip
        // unregistering on the early-finish path.
        registerReceiver(mMatchedUsersReceiver,
                new IntentFilter(ActivityUnits.buildCustomIntentAction(this, "MATCHED_USERS_NOTIFICATION")));
        mMatchedRcvRegged = true;

    }

    private String selectActivityTitleFromDB() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            return LFUtils.getTitle(55, helper);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMatchedRcvRegged)
            unregisterReceiver(mMatchedUsersReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the badge each time the screen returns to the foreground.
        updateMatchesBadge();
    }

    private BroadcastReceiver mMatchedUsersReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A match notification refreshes the badge, reloads or flags the matches tab, and then
            // scrolls to it if another tab is shown.
            updateMatchesBadge();
            updateFragment(TAB_MATCHES);
            if (vPager.getCurrentItem() != TAB_MATCHES) {
                vPager.setCurrentItem(TAB_MATCHES, true);
            }
        }
    };
    /**
     * True only after the receiver has been registered in onCreate.
     */
    private boolean mMatchedRcvRegged = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Updated or removed results refresh both tabs and the badge. Otherwise, a result for
        // request 10001 with code 10001 and favorite_is_changed set refreshes only the matches
        // tab.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }else {
            if (requestCode == 10001 && resultCode == 10001) {
                if (data.getBooleanExtra("favorite_is_changed", false)) {
                    updateFragments();
                }
            }
        }

    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        // The null checks cover calls arriving before onCreate has created the fragments.
        if (suggestAndSwipeFragment != null)
        suggestAndSwipeFragment.update();

        updateMatchesBadge();

        if (matchedUsersListFragment != null)
        matchedUsersListFragment.update();
    }

    @Override
    public void onCommitted(int nItemsCommitted) {
        // At least one committed item flags the matches tab for reload the next time it is
        // selected. Zero commits leave the flag as it was.
        if (nItemsCommitted > 0) {
            isNeedUpdateFragments[TAB_MATCHES] = true;
        }
    }

    @Override
    public void onCommitFailed() {
    }

    private BaseFragment getFragment(int nFragM) {
        // Fetches the fragment through the pager's adapter by tab index.
        return (BaseFragment) ((FragmentPageAdapter) vPager.getAdapter()).getItem(nFragM);
    }

    private void updateFragment(int nFragM) {
        // Only the visible tab reloads now. Example: while tab 0 is shown, updateFragment(1) just
        // sets isNeedUpdateFragments[1], and selecting tab 1 later clears that flag and calls
        // updateFragment(1).
        if (vPager.getCurrentItem() == nFragM) {
            switch (nFragM) {
                case TAB_SUGGEST_AND_SWIPE:
                    ((SuggestAndSwipeFragment) getFragment(nFragM)).update();
                    break;
                case TAB_MATCHES:
                    ((MatchedUsersListFragment) getFragment(nFragM)).update();
                    break;
                default:
                    break;
            }
        }else {
            isNeedUpdateFragments[nFragM] = true;
        }
    }

    public void updateAllTabs() {
        // Each tab either reloads immediately or is flagged, depending on which one is current.
        for (int i = 0; i < N_FRAGMENTS; i++) {
            updateFragment(i);
        }
    }

    private void setIsNeedUpdateFragments(boolean isNeedUpdate) {
        for (int i = 0; i < N_FRAGMENTS; i++) {
            isNeedUpdateFragments[i] = isNeedUpdate;
        }
    }

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // The flag is cleared before updating, so a later selection does not repeat the
            // reload.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }

            // Whenever the matches tab is selected, its badge is hidden and all matches are marked
            // read.
            if (position == TAB_MATCHES) {
                matchesBadge.hide();
                readAllMatches();
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Disables the view, then on a background thread deletes this user's match and rating rows. On
     * completion it re-enables the view and refreshes all tabs. Exceptions are printed and still
     * lead to onPostExecute.
     */
    private void clearModule(View v) {
        v.setEnabled(false);
        new AsyncTask<Integer, Void, Void>() {

            @Override
            protected Void doInBackground(Integer... params) {
                // A helper is obtained from OpenHelperManager for the background thread and
                // released in finally.
                SQLiteDataHelper helper = OpenHelperManager.getHelper(SuggestAndSwipeActivity.this, SQLiteDataHelper.class);
                try {
                    // Called before the deletions, so it runs even if a delete then throws.
                    FetchMMUserRatingsTask.resetUpdateRatingsTimestamp();
                    DeleteBuilder<MMUserMatchesModel, String> matchesBuilder = helper.getMMUserMatchesDAO().deleteBuilder();
                    matchesBuilder.where().eq("this_user", params[0]);
                    matchesBuilder.delete();

                    DeleteBuilder<MMUserRatingsModel, String> ratingsBuilder = helper.getMMUserRatingsDAO().deleteBuilder();
                    ratingsBuilder.where().eq("this_user", params[0]);
                    ratingsBuilder.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Back on the main thread: the view is re-enabled and every tab reloads or is
                // flagged.
                v.setEnabled(true);
                updateAllTabs();

            }

            @Override
            protected void onCancelled() {
                v.setEnabled(true);
            }
        }.execute(mCurrentUserId);
    }

    @Override
    public int getContentViewId() {
        return R.layout.layout_suggest_and_swipe;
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

    public void updateMatchesBadge()
    {
        // matchesBadge is null if onCreate finished early, and that check also keeps vPager from
        // being read in that case.
        if (matchesBadge != null) {
            switch (vPager.getCurrentItem()) {
                case TAB_SUGGEST_AND_SWIPE:
                    {
                        SQLiteDataHelper helper = getHelperInternal(this);
                        try {
                           // On the suggestion tab, a count above 0 is shown on the badge, and a
                           // count of 0 or less hides it.
                           int count = LFUtils.getBadgeCount(55, helper);
                            if (count >0) {
                                matchesBadge.setText(String.valueOf(count));
                                matchesBadge.show();
                            }else {
                                matchesBadge.hide();
                            }

                        } finally {
                            if (helper != null) {
                                releaseHelperInternal();
                            }
                        }
                    }
                    break;
                case TAB_MATCHES:
                    readAllMatches();
                    break;
            }


        }
    }

    private void readAllMatches() {
        // Marks every match of the current user as read in the database, then broadcasts a badge
        // update limited to the suggestion modules content types.
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            helper.readAllMatches(mCurrentUserId);
            Intent intent = new Intent(ActivityUnits.buildCustomIntentAction(this, "action_update_badges"));
            intent.putExtra("contentTypes", LooknFeelModel.SUGGEST_AND_SWIPE_MODULES);
            sendBroadcast(intent);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void updateFragments() {
        if (getFragment(TAB_MATCHES) != null)
            updateFragment(TAB_MATCHES);
    }
}
