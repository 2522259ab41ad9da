/*
 * Runs the timeline screen for one event: a tabbed pager of message lists (all, favourites, own,
 * tag-filtered) with a search action, a tag-filter menu item, a new-message button and a refresh
 * button. initFragments builds the page set from two facts, whether a current user exists and
 * whether tags are enabled, and every page is a TimeLineListFragment wired back here through three
 * UpdateInterface listeners. A data change marks every page stale in isNeedUpdateFragments; only
 * the visible page reloads at once and the others reload when the pager selects them. Background
 * GetTimeLineMessagesTask runs decide whether the refresh button shows and trigger either page
 * reloads or a full rebuild.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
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
import be.torlenix.congres.adapters.FragmentPageAdapter;
import be.torlenix.congres.adapters.TimeLineCursorAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.fragments.ExternalLoginDialogFragment;
import be.torlenix.congres.fragments.TimeLineListFragment;
import be.torlenix.congres.interfaces.UpdateInterface;
import be.torlenix.congres.models.mainmodels.LooknFeelModel;
import be.torlenix.congres.tasks.GetTimeLineMessagesTask;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.SearchViewStyle;
import be.torlenix.congres.widgets.dialogs.SelectTagsWithGroupsDialog;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class TimeLineActivity extends BaseActivity implements TimeLineCursorAdapter.UpdateFragmentListener {

    /**
     * Page indexes as laid out when a current user exists; without one only the all page (0) and
     * possibly the filter page (1) exist, so code that finds the filter tab picks 3 or 1 from
     * currentUserId.
     */
    private final int FULL = 0;
    private final int FAVORITES = 1;
    private final int MY = 2;
    private final int FILTERS = 3;

    private List<String> pageTitles = new ArrayList<>();

    /**
     * Four is the largest number of pages initFragments can add, so any pager position is a valid
     * index into the stale flags below.
     */
    private int countOfFragments = 4;
    /**
     * One flag per page position: true means the page must reload the next time it is selected.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

    /**
     * -1 is treated as no current user, which drops the favourites and own pages from the pager.
     */
    private int currentUserId;
    private Button newMessage;
    private Button refresh;

    private ViewPager viewPager;
    private ArrayList<BaseFragment> fragments;
    private TimeLineListFragment fullFragment;
    private TimeLineListFragment filterFragment;

    private MenuItem searchItem;
    /**
     * Mirrors the visibility of the search edit frame as last seen by the layout listener; -1
     * matches no View visibility value, so the first layout pass always counts as a change.
     */
    private int currentSearchVisibility = -1;
    /**
     * The page that was showing when the search field opened; queries and the clear on collapse go
     * only to this page.
     */
    private int currentFragmentForSearch = FULL;
    private View searchEditFrame;

    private int eventId;
    private String title;
    private String filterTitle;
    private MenuItem filterItem;
    private boolean isTagsAvailable;
    private PagerSlidingTabStrip titles;
    /**
     * Holds the most recent new-message check task started by checkNewMessages.
     */
    private GetTimeLineMessagesTask checkNewMessages = null;
    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Text is forwarded while the search field is open, or when it is non-empty;
            // updateSearch still drops it unless the field is open and the pager is on the page
            // where the search began.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(newText)) {
                updateSearch(newText, viewPager.getCurrentItem());
            }
            return true;
        }
    };
    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // The filter item shows only on the filter tab, e.g. with a user the tab is at 3,
            // without one at 1, and never when tags are unavailable.
            if (filterItem != null) {
                filterItem.setVisible(isTagsAvailable && viewPager.getCurrentItem() == (currentUserId != -1 ? 3 : 1));
            }
            // Changing pages closes an open search, which fires the collapse listener and clears
            // the query on the page it started from.
            if (currentSearchVisibility == View.VISIBLE) {
                MenuItemCompat.collapseActionView(searchItem);
            }
            if (isTagsAvailable) {
                // The subtitle shows the filter page's own subtitle on the filter tab and is
                // cleared on every other tab.
                setSubTitle(position == (currentUserId != -1 ? FILTERS : 1) ? filterFragment.getSubTitle() : null);
                if (position == (currentUserId != -1 ? FILTERS : 1)) {
                    final SQLiteDataHelper dbHelper = getHelperInternal(TimeLineActivity.this);
                    try {
                        // When this tag query comes back empty, the tag picker opens at once so
                        // the filter page is not left without a selection.
                        if (dbHelper.getPreparedQueries().tagsByActionType(66, null, null, 0, false, Global.currentLanguage, true, false, false).isEmpty()) {
                            new SelectTagsWithGroupsDialog(TimeLineActivity.this, R.style.SelectTagsDialog, 66, selectTagsListener, 0, true);
                        }
                    } finally {
                        // Every helper taken with getHelperInternal is released in a finally block
                        // so a failing query still gives it back.
                        if(dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                }
            }
            // Pages marked stale by updateFragments reload only now, when they become visible, and
            // the flag is cleared first so the reload happens once.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.new_message: {
                    final SQLiteDataHelper dbHelper = getHelperInternal(TimeLineActivity.this);
                    try {
                        // Without the externally-logged-in setting, the login dialog comes first
                        // and the new-message screen opens only after a successful login and a
                        // message fetch.
                        if (!Settings.get().getBoolean("externallyLoggedIn")) {
                            final ExternalLoginDialogFragment fragment = ExternalLoginDialogFragment.newInstance();
                            fragment.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                                @Override
                                public void onSuccess(int userId) {
                                    // The flag is stored before the fetch so later taps go
                                    // straight to the new-message screen.
                                    Settings.get().putBoolean("externallyLoggedIn", true);
                                    new GetTimeLineMessagesTask(TimeLineActivity.this, true, false, eventId) {
                                        @Override
                                        protected void onPostExecute(final Boolean result) {
                                            super.onPostExecute(result);
                                            // Rebuilding the pages after login adds the favourites
                                            // and own tabs if a current user now exists.
                                            userLoggedInListener.update();
                                            // The event id and the title this activity was started
                                            // with are passed on unchanged.
                                            startActivity(new Intent(TimeLineActivity.this, TimeLineNewMessageActivity.class).putExtra("event_id", eventId).putExtra("title", getIntent().getStringExtra("title")));
                                        }
                                    }.execute();
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                            fragment.show(getSupportFragmentManager(), "LOGIN_DIALOG");
                        } else {
                            startActivity(new Intent(TimeLineActivity.this, TimeLineNewMessageActivity.class).putExtra("event_id", eventId).putExtra("title", getIntent().getStringExtra("title")));
                        }
                    } finally {
                        if(dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    break;
                }
                case R.id.update: {
                    // A manual refresh fetches messages, hides the refresh button whatever the
                    // outcome, and reacts further only when the task reports true.
                    new GetTimeLineMessagesTask(TimeLineActivity.this, true, false, eventId) {
                        @Override
                        protected void onPostExecute(final Boolean result) {
                            super.onPostExecute(result);
                            refresh.setVisibility(View.GONE);
                            if (result) {
                                final SQLiteDataHelper dbHelper = getHelperInternal(TimeLineActivity.this);
                                final boolean oldIsTagsAvailable = isTagsAvailable;
                                try {
                                    // Tag availability needs both the tag-visibility query and the
                                    // timeLineTagsEnabled config flag, and is recomputed because
                                    // new data can change it.
                                    isTagsAvailable = dbHelper.getPreparedQueries().tagsIsVisible(66, eventId, eventId != 0, Global.currentLanguage, false) && ConfigUnits.getBoolean(dbHelper, "timeLineTagsEnabled");
                                } finally {
                                    if(dbHelper != null) {
                                        releaseHelperInternal();
                                    }
                                }
                                // A change in tag availability adds or removes the filter page, so
                                // the pager is rebuilt; otherwise the existing pages are just
                                // refreshed.
                                if (oldIsTagsAvailable != isTagsAvailable) {
                                    initFragments();
                                } else {
                                    updateFragments(false);
                                }
                            }
                        }
                    }.execute();
                    break;
                }
            }
        }
    };
    /**
     * Lets a page ask the activity to run a new-message check.
     */
    private UpdateInterface checkNewMessagesInterface = new UpdateInterface() {

        @Override
        public void update() {
            checkNewMessages();
        }
    };
    /**
     * Called when a user has logged in: rebuilds the pages and hides the refresh button, since the
     * rebuild reloads the visible page.
     */
    private UpdateInterface userLoggedInListener = new UpdateInterface() {
        @Override
        public void update() {
            initFragments();
            if (refresh != null) {
                refresh.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Called from the pages; passes true so the refresh button is hidden, as the data it announced
     * is now being shown.
     */
    private UpdateInterface updateFragmentListener = new UpdateInterface() {
        @Override
        public void update() {
            updateFragments(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing event id falls back to 0, which also makes the third tagsIsVisible argument
        // false.
        eventId = getIntent().getIntExtra("event_id", 0);
        final SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            String titleFromIntent = getIntent().getStringExtra("title");
            // A title from the intent takes priority; an empty or missing one is replaced with the
            // look-and-feel title.
            if (TextUtils.isEmpty(titleFromIntent)) {
                titleFromIntent = LFUtils.getTitle(66, dbHelper);
            }
            title = titleFromIntent;
            setTitle(title);

            filterTitle = ((LooknFeelModel) dbHelper.getLooknFeelDAO().queryForId(103)).getTitle();

            isTagsAvailable = dbHelper.getPreparedQueries().tagsIsVisible(66, eventId, eventId != 0, Global.currentLanguage, false) && ConfigUnits.getBoolean(dbHelper, "timeLineTagsEnabled");
            // All pages start fresh; initFragments below marks them stale again through
            // updateFragments.
            setIsNeedUpdateFragments(false);
        } finally {
            if(dbHelper != null) {
                releaseHelperInternal();
            }
        }

        // The list and the pager must exist before initFragments, which fills one and sets the
        // adapter on the other.
        fragments = new ArrayList<>();
        viewPager = (ViewPager) findViewById(R.id.pages);
        initFragments();

        newMessage = (Button) findViewById(R.id.new_message);
        newMessage.setOnClickListener(onClickListener);

        refresh = (Button) findViewById(R.id.update);
        refresh.setOnClickListener(onClickListener);
        // Removing the transformation method stops the button caps from forcing its label to upper
        // case.
        refresh.setTransformationMethod(null);
        refresh.setTypeface(Typeface.DEFAULT);
        // State list animators exist only from Lollipop, so the call is guarded by the API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            refresh.setStateListAnimator(null);
        }
        ((GradientDrawable) ((LayerDrawable) refresh.getBackground()).findDrawableByLayerId(R.id.background)).setColor(getActionBarBgColor());
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkNewMessages();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.time_line_activity, menu);

        filterItem = menu.findItem(R.id.action_search_tags);
        // Same filter-tab rule as in the page listener, applied to the initial menu state.
        filterItem.setVisible(isTagsAvailable && viewPager.getCurrentItem() == (currentUserId != -1 ? 3 : 1));
        filterItem.setTitle(filterTitle);

        searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);

        // The search field's cursor, text and hint all use the action bar colour.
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
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Closing the search sends a null query to the page the search began on, only
                // taking effect if the field was still recorded as open at that moment.
                updateSearch(null, currentFragmentForSearch);
                return true;
            }
        });
        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        // Search open/close is tracked through layout passes of the edit frame rather than the
        // menu item, recording the active page on open and hiding the progress bar on close.
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int oldVisibility = -1;

            @Override
            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();
                if (currentSearchVisibility == oldVisibility) {
                    return;
                }
                oldVisibility = currentSearchVisibility;
                if (currentSearchVisibility == View.VISIBLE) {
                    currentFragmentForSearch = viewPager.getCurrentItem();
                } else {
                    updateProgressBarVisibility(false);
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result reporting an updated or removed item reloads the pages.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
        // If no user existed yet, the returning screen may have created one; finding one now
        // rebuilds the pager with the extra tabs.
        if (currentUserId == -1) {
            final SQLiteDataHelper dbHelper = getHelperInternal(this);
            try {
                currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
            } finally {
                if(dbHelper != null) {
                    releaseHelperInternal();
                }
            }
            if (currentUserId != -1) {
                userLoggedInListener.update();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the tag-filter item is handled here; anything else goes to the base activity and
        // its result is returned.
        boolean isSuccessIntercept = true;
        switch (item.getItemId()) {
            case R.id.action_search_tags:
                new SelectTagsWithGroupsDialog(this, R.style.SelectTagsDialog, 66, selectTagsListener, 0, true);
                break;
            default:
                isSuccessIntercept = super.onOptionsItemSelected(item);
                break;
        }
        return isSuccessIntercept;
    }

    /**
     * Starts a background check whose result alone decides the refresh button: true shows it,
     * false hides it.
     */
    private void checkNewMessages() {
        if (checkNewMessages != null) {
            checkNewMessages = null;
        }
        checkNewMessages = new GetTimeLineMessagesTask(TimeLineActivity.this, false, true, eventId) {
            @Override
            protected void onPostExecute(Boolean result) {
                // The cast relies on initFragments adding only TimeLineListFragment pages; the
                // visible page's pull-to-refresh indicator is hidden when the check ends.
                super.onPostExecute(result);
                if (refresh != null) {
                    refresh.setVisibility(result ? View.VISIBLE : View.GONE);
                }
                ((TimeLineListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem())).hideRefresh();
            }
        };
        checkNewMessages.execute();
    }

    @Override
    public void updateFragments(boolean callFromTask) {
        if (callFromTask && refresh != null) {
            refresh.setVisibility(View.GONE);
        }
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }

    private void updateSearch(String query, int position) {
        // Queries are dropped unless the search field is open and the target is the page where the
        // search began, so switching pages never filters the wrong list.
        if (currentSearchVisibility == View.VISIBLE && position == currentFragmentForSearch) {
            ((TimeLineListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position)).updateSearch(query);
        }
    }

    /**
     * Asks the page at this pager position to reload its list.
     */
    private void updateFragment(int fragment) {
        ((TimeLineListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(fragment)).update();
    }

    /**
     * Sets the same stale flag on all four slots, even when fewer pages exist.
     */
    private void setIsNeedUpdateFragments(boolean isNeedUpdate) {
        for (int i = 0; i < countOfFragments; i++) {
            isNeedUpdateFragments[i] = isNeedUpdate;
        }
    }

    private void initFragments() {
        // Rebuilding starts from empty lists so titles and pages stay aligned by index.
        if (fragments.size() > 0) {
            fragments.clear();
            pageTitles.clear();
        }
        final SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // The current user is looked up again on every rebuild, which decides whether the
            // favourites and own pages are added.
            currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
        } finally {
            if(dbHelper != null) {
                releaseHelperInternal();
            }
        }
        // The all page is created once and reused across rebuilds; the other pages are created
        // anew each time.
        if (fullFragment == null) {
            fullFragment = TimeLineListFragment.newInstance(TimeLineListFragment.Mode.ALL, title, eventId);
            fullFragment.setUpdateFragmentListener(updateFragmentListener);
            fullFragment.setUserLoggedInListenerForActivity(userLoggedInListener);
            fullFragment.setCheckNewMessages(checkNewMessagesInterface);
        }
        fragments.add(fullFragment);
        pageTitles.add(getString(R.string.tab_all));

        // With a user the pages are all, favourites, own and, with tags, filters at 0 to 3;
        // without one they are all and, with tags, filters at 1.
        if (currentUserId != -1) {
            final TimeLineListFragment favoirtesFragment = TimeLineListFragment.newInstance(TimeLineListFragment.Mode.FAVORITE, title, eventId);
            favoirtesFragment.setUpdateFragmentListener(updateFragmentListener);
            favoirtesFragment.setUserLoggedInListenerForActivity(userLoggedInListener);
            favoirtesFragment.setCheckNewMessages(checkNewMessagesInterface);
            fragments.add(favoirtesFragment);

            pageTitles.add(getString(R.string.timeline_cheers));

            final TimeLineListFragment myFragment = TimeLineListFragment.newInstance(TimeLineListFragment.Mode.MY, title, eventId);
            myFragment.setUpdateFragmentListener(updateFragmentListener);
            myFragment.setUserLoggedInListenerForActivity(userLoggedInListener);
            myFragment.setCheckNewMessages(checkNewMessagesInterface);
            fragments.add(myFragment);

            pageTitles.add(getString(R.string.networking_messages_my));
        }
        // filterFragment is only reassigned here, so when tags are unavailable it keeps whatever
        // instance it last held.
        if (isTagsAvailable) {
            filterFragment = TimeLineListFragment.newInstance(TimeLineListFragment.Mode.FILTERS, title, eventId);
            filterFragment.setUpdateFragmentListener(updateFragmentListener);
            filterFragment.setUserLoggedInListenerForActivity(userLoggedInListener);
            filterFragment.setCheckNewMessages(checkNewMessagesInterface);
            fragments.add(filterFragment);
            pageTitles.add(getString(R.string.tab_filter));
        }
        // A new adapter is set every rebuild, so the tab strip is rebound to the pager and the
        // page listener is set again.
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles));
        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        LFUtils.prepareTabsView(this, titles, eventId);
        titles.setViewPager(viewPager);
        titles.setOnPageChangeListener(pagerListener);
        // With a single page (no user and no tags) the tab strip is hidden.
        titles.setVisibility(pageTitles.size() != 1 ? View.VISIBLE : View.GONE);
        // Ends by reloading the visible page and marking the rest stale.
        updateFragments(false);
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        updateFragments(false);
        if (filterItem != null) {
            filterItem.setVisible(isTagsAvailable && viewPager.getCurrentItem() == (currentUserId != -1 ? 3 : 1));
        }
    }

    private SelectTagsWithGroupsDialog.SelectListener selectTagsListener = new SelectTagsWithGroupsDialog.SelectListener() {
        @Override
        public void selected() {
            // After a tag selection the filter page reloads and the subtitle takes its new text;
            // without a filter page nothing happens.
            if (filterFragment != null) {
                filterFragment.update();
                setSubTitle(filterFragment.getSubTitle());
            }
        }

        @Override
        public void cancel() {

        }
    };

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
     * Supplies the layout the base activity inflates, which must contain the pager, tab strip and
     * both buttons looked up in onCreate.
     */
    @Override
    public int getContentViewId() {
        return R.layout.timeline_activity;
    }
}
