/*
 * Lists a user's bucket-list goals in two tabs, ongoing and completed, each a BucketsFragment in a
 * ViewPager driven by a PagerSlidingTabStrip. The user id comes from the intent. If it equals the
 * self id from NetworkingUtils.ensureSelfUserExist, or ARG_MY_BUCKETS is set, the fragments run in
 * "my buckets" mode and an add button appears. Refreshes are lazy: updateFragments reloads the
 * visible tab at once and flags the rest, and pagerListener reloads a flagged tab when it is
 * selected. Adding a goal needs a network connection and an external login. After a first login
 * the bucket list is fetched before the goal editor opens.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.FragmentPageAdapter;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.fragments.BucketsFragment;
import be.torlenix.congres.fragments.ExternalLoginDialogFragment;
import be.torlenix.congres.interfaces.UpdateFragmentsInterface;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.tasks.GetBucketListTask;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class BucketsActivity extends BaseActivity implements UpdateFragmentsInterface {
    public static final String USER_ID = "user_id";
    public static final String ARG_MY_BUCKETS = "my_buckets";
    private ArrayList<BaseFragment> fragments;
    private final int ON_GOING = 0;
    private final int COMPLETED = 1;

    private List<String> pageTitles = new ArrayList<>();
    private ViewPager viewPager;

    private String title;
    private int userId;

    private PagerSlidingTabStrip titles;
    /**
     * The number of per-page refresh flags. It must equal the number of fragments added in
     * onCreate, because page indexes are used directly as positions in isNeedUpdateFragments.
     */
    private int countOfFragments = 2;
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];
    private boolean isMyBuckets = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This local shadows the title field; the field is assigned only after the fallback lookup
        // below.
        String title = getIntent().getStringExtra("title");
        // Defaults to -1 when the extra is absent; onPerformDiffUpdatedResult then treats the user
        // as missing and closes the screen.
        userId = getIntent().getIntExtra(USER_ID, -1);
        // No page starts flagged, so selecting a tab does not trigger a refresh until
        // updateFragments runs.
        setIsNeedUpdateFragments(false);

        SQLiteDataHelper helper = getHelperInternal(this);

        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(65, helper);
            }
            this.title = title;
            setTitle(title);

            int selfUserId = NetworkingUtils.ensureSelfUserExist(helper);
            // Either an id match with the self user or the explicit extra enables owner mode.
            isMyBuckets = selfUserId == userId || getIntent().getBooleanExtra(ARG_MY_BUCKETS, false);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        // The order of adds fixes the page indexes: 0 is ongoing and 1 is completed. pageTitles
        // below must follow the same order.
        fragments = new ArrayList<>();
        fragments.add(new BucketsFragment().setMode(BucketsFragment.Mode.ON_GOING, userId, isMyBuckets));
        fragments.add(new BucketsFragment().setMode(BucketsFragment.Mode.COMPLETED, userId, isMyBuckets));

        pageTitles.add(getString(R.string.bucket_tab_ongoing));
        pageTitles.add(getString(R.string.bucket_tab_completed));

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles));
        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        titles.setBackgroundColor(getResources().getColor(R.color.tab_background));
        titles.setDividerColor(getActionBarBgColor());
        titles.setTextColor(getResources().getColor(R.color.tab_text));
        titles.setIndicatorColor(getActionBarBgColor());
        titles.setViewPager(viewPager);
        // The listener is registered on the tab strip, which sets itself as the pager's listener
        // and forwards page events, so pagerListener still sees every page change.
        titles.setOnPageChangeListener(pagerListener);

        // Only the owner gets the add button; for other users it keeps its layout visibility.
        if (isMyBuckets) {
            Button button = ((Button) findViewById(R.id.add_new_goal));
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(onClickListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.regular_activity, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every returning result refreshes the tabs, whatever its codes; the user-existence check
        // runs only for updated or removed results.
        updateFragments();
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setIsNeedUpdateFragments(final boolean isNeed) {
        for (int i = 0; i < countOfFragments; i++) {
            isNeedUpdateFragments[i] = isNeed;
        }
    }

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(final int position) {
            // A flagged page is reloaded once on selection, and its flag is cleared first so later
            // selections do not reload it again.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
        }
    };

    /**
     * The casts assume every page in the adapter is a BucketsFragment.
     */
    private void updateFragment(final int position) {
        ((BucketsFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position)).update();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.add_new_goal:
                    // Offline, the click only shows a snackbar and nothing else happens.
                    if (!Network.isNetworkAvailable(BucketsActivity.this)) {
                        CancelableSnackBar.make(getView(), BucketsActivity.this, R.string.network_unavailable, 0).show();
                    } else {
                        // The "externallyLoggedIn" setting decides whether the login dialog
                        // appears before the goal editor opens.
                        if (!Settings.get().getBoolean("externallyLoggedIn")) {
                            ExternalLoginDialogFragment dialogFragment = ExternalLoginDialogFragment.newInstance();
                            dialogFragment.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                                @Override
                                public void onSuccess(int userId) {
                                    // The flag is stored before the fetch starts, so later clicks
                                    // skip the dialog even while the task is still running.
                                    Settings.get().putBoolean("externallyLoggedIn", true);
                                    new GetBucketListTask(BucketsActivity.this, userId) {
                                        @Override
                                        protected void onPostExecute(final Boolean aBoolean) {
                                            super.onPostExecute(aBoolean);
                                            // These steps run whatever the fetch returns: the tabs
                                            // refresh and the editor opens anyway.
                                            BucketsActivity.this.updateFragments();
                                            BucketsActivity.this.startNewGoalActivity();
                                        }
                                    }.execute();
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                            dialogFragment.show(getSupportFragmentManager(), "LOGIN_DIALOG");
                        } else {
                            startNewGoalActivity();
                        }
                    }
                    break;
            }
        }
    };

    private void startNewGoalActivity() {
        // The caller's title extra is passed on to the editor, and its result comes back through
        // onActivityResult with request code 10001.
        startActivityForResult(new Intent(BucketsActivity.this, BucketDetailsActivity.class).putExtra("title", getIntent().getStringExtra("title")), 10001);
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new AsyncTaskCompat<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(final Void... params) {
                return userId != -1 && NetworkingUtils.checkUserExist(BucketsActivity.this, userId);
            }

            @Override
            protected void onPostExecute(final Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // A false result, from an unset id or a failed check, marks the screen removed and
                // closes it.
                if (!aBoolean) {
                    setResultRemoved();
                    finish();
                }
            }
        }.safeExecute();
    }

    @Override
    public void updateFragments() {
        // Every page is flagged, then the visible page is unflagged and reloaded at once. For
        // example, on page 1 the flags become [true, false], so page 0 reloads only when it is
        // selected.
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
    public int getContentViewId() {
        return R.layout.buckets_activity;
    }
}
