/*
 * Shows networking messages as tabbed lists in a ViewPager, with a search action that reaches only
 * the tab it was opened on. onCreate reads the registration state and title from the database,
 * shows a one-time welcome dialog, zeroes the unread counter and broadcasts a badge update. It
 * then builds the pages through setData and binds them to the adapter and tab strip. The New
 * message button requires a registered user and offers an external login first; after login the
 * page list is rebuilt with the extra "my" tab. The search edit frame's visibility, sampled by a
 * layout listener, gates every search update, and switching tabs collapses an open search.
 */
package be.torlenix.congres.activities;

import android.app.AlertDialog;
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
import android.widget.Button;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.NetworkingMessagesPagesAdapter;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.fragments.ExternalLoginDialogFragment;
import be.torlenix.congres.fragments.NetworkingListFragment;
import be.torlenix.congres.models.mainmodels.LabelsModel;
import be.torlenix.congres.models.mainmodels.LooknFeelModel;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.LocalConfigUnits;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.SearchViewStyle;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class PublicMessagesActivity extends BaseActivity {
    private NetworkingMessagesPagesAdapter mAdapter;
    private ViewPager viewPager;
    private PagerSlidingTabStrip titles;
    private List<BaseFragment> mPageFragments;
    private List<String> mPageTitles;
    private boolean isUserRegistered;
    private MenuItem searchItem;
    private View searchEditFrame;
    /**
     * -1 means no layout pass has reported the edit frame's visibility yet; the layout listener in
     * onCreateOptionsMenu sets it, and search is forwarded only while it equals View.VISIBLE.
     */
    private int currentSearchVisibility = -1;//undefined
    /**
     * Page index captured when the search frame becomes visible; updateSearch ignores other pages,
     * and collapse clears the search on this page even if the pager has moved.
     */
    private int currentFragmentForSearch = 0;
    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to the SearchView default; filtering is driven by text
            // changes instead.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Text is forwarded while the frame is visible, or when it is non-empty before
            // visibility is known. updateSearch still drops it unless the frame is visible and the
            // current page is the one search was opened on.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(newText)) {
                updateSearch(newText, viewPager.getCurrentItem());
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        String title = getIntent().getStringExtra("title");
        try {
            // ensureSelfUserExist returns -1 when there is no local self user; this flag decides
            // whether setData adds the "my" tab.
            isUserRegistered = NetworkingUtils.ensureSelfUserExist(dbHelper) != -1;
            if (TextUtils.isEmpty(title)) {
                // Falls back to a title stored in the database when the intent carries none.
                title = LFUtils.getTitle(61, dbHelper);
            }
            this.setTitle(title);
            // The dialog shows only while "firsttime" is false; the flag is set afterwards even
            // when no welcome label exists, so the check is not repeated.
            if (!Settings.get().getBoolean("firsttime")) {
                List<LabelsModel> welcomeMessage = dbHelper.getLabelsDao().queryForEq("key", "Connect_Welcome_Message");
                if (!welcomeMessage.isEmpty()) {
                    new AlertDialog.Builder(this).setTitle(title)
                            .setMessage(welcomeMessage.get(0).getTitle())
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
                Settings.get().putBoolean("firsttime", true);
            }
            // The counter is zeroed before the broadcast, so badge receivers reading it see the
            // cleared value.
            LocalConfigUnits.saveToConfig(dbHelper, "connectUnreadMessages", "0");
            Intent actionIntent = new Intent(ActivityUnits.buildCustomIntentAction(this, "action_update_badges"));
            actionIntent.putExtra("contentTypes", LooknFeelModel.MESSAGES_MODULES);
            sendBroadcast(actionIntent);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        viewPager = (ViewPager) findViewById(R.id.pages);
        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        titles.setOnPageChangeListener(pagerListener);
        Button newMessage = (Button) findViewById(R.id.new_message);
        newMessage.setTextColor(getResources().getColor(R.color.black));
        newMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SQLiteDataHelper dbHelper = getHelperInternal(PublicMessagesActivity.this);
                try {
                    // Registration is checked again on each click, since a user may have been
                    // created after onCreate.
                    isUserRegistered = NetworkingUtils.ensureSelfUserExist(dbHelper) != -1;
                    if (!isUserRegistered) {
                        ExternalLoginDialogFragment fragment = ExternalLoginDialogFragment.newInstance();
                        fragment.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                            @Override
                            public void onSuccess(int id) {
                                // setData refills the same list objects the adapter holds, so
                                // notifying the adapter and tab strip is enough to show the added
                                // "my" tab before compose opens.
                                isUserRegistered = true;
                                Settings.get().putBoolean("externallyLoggedIn", true);
                                setData();
                                mAdapter.notifyDataSetChanged();
                                titles.notifyDataSetChanged();
                                startNewMessageActivity();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                        fragment.show(getSupportFragmentManager(), "LOGIN_DIALOG");
                    } else {
                        startNewMessageActivity();
                    }
                } finally {
                    if (dbHelper != null) {
                        releaseHelperInternal();
                    }
                }
            }
        });
        LFUtils.prepareTabsView(this, titles, 0);
        // Must run before the adapter is built, because the adapter is given these list
        // references.
        setData();
        mAdapter = new NetworkingMessagesPagesAdapter(getSupportFragmentManager(), mPageFragments, mPageTitles);
        viewPager.setAdapter(mAdapter);
        titles.setViewPager(viewPager);
    }

    /**
     * Fills pages and titles in matching order: all, favorite, my (registered users only), search.
     * A registered user gets four pages and others three, so the search tab sits at index 3 or 2.
     * Existing lists are cleared and refilled rather than replaced so the adapter keeps the same
     * instances.
     */
    private void setData() {
        if (mPageFragments == null) {
            mPageFragments = new ArrayList<BaseFragment>();
            mPageTitles = new ArrayList<String>();
        } else {
            mPageFragments.clear();
            mPageTitles.clear();
        }
        mPageFragments.add(NetworkingListFragment.newInstance(NetworkingListFragment.NetworkingListType.ALL));
        mPageTitles.add(getString(R.string.networking_messages_all));
        mPageFragments.add(NetworkingListFragment.newInstance(NetworkingListFragment.NetworkingListType.FAVORITE));
        mPageTitles.add(getString(R.string.networking_messages_favorite));
        if (isUserRegistered) {
            mPageFragments.add(NetworkingListFragment.newInstance(NetworkingListFragment.NetworkingListType.MY));
            mPageTitles.add(getString(R.string.networking_messages_my));
        }
        mPageFragments.add(NetworkingListFragment.newInstance(NetworkingListFragment.NetworkingListType.SEARCH));
        mPageTitles.add(getString(R.string.networking_messages_search));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.public_messages_activity, menu);
        searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchViewStyle.on(searchView).setCursorColor(getResources().getColor(R.color.action_bar_and_top_cel))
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
                // Sends a null query to the page search was opened on; updateSearch acts only if
                // the frame still reports VISIBLE at that moment.
                updateSearch(null, currentFragmentForSearch);
                return true;
            }
        });
        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        // Visibility of the edit frame is sampled on every global layout pass, and work is done
        // only when it changes.
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Starting at -1 makes the first reported visibility always count as a change.
                    int oldVisibility = -1;//undefined

                    @Override
                    public void onGlobalLayout() {
                        currentSearchVisibility = searchEditFrame.getVisibility();
                        if (currentSearchVisibility != oldVisibility) {
                            oldVisibility = currentSearchVisibility;

                            if (currentSearchVisibility == View.VISIBLE) {
                                // The page shown when search opens becomes the only page search
                                // text reaches.
                                currentFragmentForSearch = viewPager.getCurrentItem();
                            } else {
                                // Hiding the search frame also turns the progress indicator off.
                                updateProgressBarVisibility(false);
                            }
                        }
                    }
                });
        return super.onCreateOptionsMenu(menu);
    }

    private void startNewMessageActivity() {
        // Request code 0 is not checked in onActivityResult; the refresh depends only on the
        // result extras.
        startActivityForResult(
                new Intent(this, NetworkingNewMessageActivity.class)
                        .putExtra("title", getIntent().getStringExtra("title")),
                0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results that report an update or removal refresh the list.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // Only the visible page is refreshed here; other pages refresh when selected through
        // pagerListener.
        BaseFragment frg = mPageFragments.get(viewPager.getCurrentItem());
        if (frg != null) {
            ((NetworkingListFragment) frg).update();
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.networking_messages;
    }

    private void updateSearch(String s, int position) {
        // The fragment is fetched through the adapter's getItem for that position, so position
        // must match the order built in setData.
        if (currentSearchVisibility == View.VISIBLE && position == currentFragmentForSearch) {
            ((NetworkingListFragment) ((NetworkingMessagesPagesAdapter) viewPager.getAdapter()).getItem(position))
                    .updateSearch(s);
        }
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

    /**
     * Attached to the tab strip in onCreate, which forwards the pager's page changes.
     */
    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            ((NetworkingListFragment) mPageFragments.get(position)).update();

            // Collapsing fires the collapse listener, which clears the search on the page it was
            // opened on.
            if (currentSearchVisibility == View.VISIBLE) {
                MenuItemCompat.collapseActionView(searchItem);
            }
        }
    };
}
