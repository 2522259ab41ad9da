/*
 * Builds an event's schedule screen as a row of tabs, each backed by a day-paged schedule
 * fragment: the full programme, an optional tag filter, favourites and an optional sessions tab. A
 * search fragment sits hidden in the same container. onCreate reads the colours, titles and config
 * flags from the database helper, and every method pairs getHelperInternal with
 * releaseHelperInternal in a try/finally. Each tab's listener runs when that tab is selected and
 * returns true in the cases where it opens tag selection or a login dialog instead. Changes made
 * on other screens, in the adapters or by diff updates arrive through onActivityResult, the
 * listener interfaces and onPerformDiffUpdatedResult. They are pushed into the fragments with
 * loadData, updateFragmentByDate and searchFragment.update. The visibility of the search field,
 * checked on layout, decides whether the search fragment or the tabs are shown.
 */
package be.torlenix.congres.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.ScheduleCursorAdapter;
import be.torlenix.congres.adapters.ScheduleSearchCursorAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.ExternalLoginDialogFragment;
import be.torlenix.congres.fragments.ScheduleDaysFragment;
import be.torlenix.congres.fragments.SchedulePageFragment;
import be.torlenix.congres.fragments.ScheduleSearchFragment;
import be.torlenix.congres.fragments.ScheduleSessionsFragment;
import be.torlenix.congres.models.mainmodels.LabelsModel;
import be.torlenix.congres.tasks.BaseAsyncTask;
import be.torlenix.congres.tasks.FetchFavoriteSchedulesTask;
import be.torlenix.congres.tasks.GetMeetingsTask;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.SearchViewStyle;
import be.torlenix.congres.widgets.CustomProgressDialog;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;
import java.util.List;

/**
 * Acts as the host for the schedule fragments and for both cursor adapters, which call back here
 * when an item is clicked or a favourite changes, so that every visible list can be refreshed.
 */
public class ProgramActivity extends TabActivity
        implements SchedulePageFragment.SchedulePageProcessorActivity, ScheduleSearchCursorAdapter.UpdateFragmentListener,
        ScheduleCursorAdapter.UpdateFragmentListener {
    /**
     * Request code used when the filter tab opens SelectTagsActivity; onActivityResult reacts to
     * it by reopening the filter tab.
     */
    public static final int REQUEST_SELECT_TAGS = 103;
    private ScheduleDaysFragment filterFragment;
    private ScheduleDaysFragment mFavoritesFragment;
    private ScheduleDaysFragment fullFragment;
    private MenuItem searchItem;
    /**
     * Set when a favourite is changed from search results; the favourites fragment is reloaded
     * once the search field closes, and the flag is then cleared.
     */
    private boolean favoriteChangedInSearch = false;
    /**
     * Visibility of the search edit frame as last read by the layout listener; it stays -1 until
     * the first layout pass, so updateSearch ignores queries until then.
     */
    private int currentSearchVisibility = -1;
    private FragmentManager fragmentManager;
    private ScheduleSearchFragment searchFragment;
    /**
     * Inverse of the last requested search menu visibility, stored so that a menu created after a
     * tab listener has run starts in the same state.
     */
    private boolean invitationsTabSelected = false;
    /**
     * Read from the "event_id" extra and 0 when absent; most queries pass eventId != 0 to decide
     * whether to scope results to this event.
     */
    private int eventId;
    private FragmentTab filterTab;
    /**
     * Holds the result of the latest favourites fetch, so updateMeetings reloads favourites even
     * when the meetings task itself reports no change.
     */
    private boolean needUpdateAfterFetchFavorites = false;
    /**
     * Assigned in onCreateOptionsMenu and read by the layout listener registered there.
     */
    private View searchEditFrame;
    // whether the full and favorite schedules are shown as calendar instead of list
    private boolean isCalendarView = true;
    /**
     * In calendar mode the favourites fragment is reloaded in full by onActivityResult; in list
     * mode updateAllListFragments reloads only its current page.
     */
    private boolean isFavoritesCalendarView = true;
    /**
     * Submit returns false so the SearchView keeps its default submit handling; all filtering
     * happens on text change.
     */
    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Even when the text is non-empty, updateSearch drops the query unless the search
            // frame is visible, so in practice only an open search field filters.
            if ((currentSearchVisibility == View.VISIBLE) || !TextUtils.isEmpty(newText)) {
                updateSearch(newText);
            }
            return true;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper acquired here serves the whole of onCreate and is released in the finally at
        // its end, including when a query throws.
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            int color = LFUtils.getInteractiveColor(dbHelper);
            // Selected indicators take the configured interactive colour and unselected ones
            // black; this one list is shared by every tab indicator.
            ColorStateList mStateList = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_selected},
                            new int[]{-android.R.attr.state_selected},},
                    new int[]{
                            color,
                            getResources().getColor(R.color.black)
                    }
            );
            // create schedule all tab image mutate drawable for color state selected
            Drawable schedulesActiveDrawable = getResources().getDrawable(R.drawable.schedules).mutate();
            // mutate() gives this copy its own state, so tinting it does not recolour the other
            // drawable loaded from the same resource and tinted black below.
            DrawableCompat.setTint(schedulesActiveDrawable, color);

            // create schedule all tab image mutate drawable for color state unselected
            Drawable schedulesInactiveDrawable = getResources().getDrawable(R.drawable.schedules).mutate();
            DrawableCompat.setTint(schedulesInactiveDrawable, getResources().getColor(R.color.black));

            // Chooses the tinted or the black copy from the indicator's selected state, so the
            // icon follows tab selection without extra code.
            StateListDrawable schedulesTabImage = new StateListDrawable();
            schedulesTabImage.addState(new int[]{android.R.attr.state_selected}, schedulesActiveDrawable);
            schedulesTabImage.addState(new int[]{-android.R.attr.state_selected}, schedulesInactiveDrawable);

            // create mutate drawable for color state selected
            Drawable favoriteActiveDrawable = getResources().getDrawable(R.drawable.favorite).mutate();
            DrawableCompat.setTint(favoriteActiveDrawable, color);

            // create mutate drawable for color state unselected
            Drawable favoriteInactiveDrawable = getResources().getDrawable(R.drawable.favorite).mutate();
            DrawableCompat.setTint(favoriteInactiveDrawable, getResources().getColor(R.color.black));

            StateListDrawable favoritesTabImage = new StateListDrawable();
            favoritesTabImage.addState(new int[]{android.R.attr.state_selected}, favoriteActiveDrawable);
            favoritesTabImage.addState(new int[]{-android.R.attr.state_selected}, favoriteInactiveDrawable);

            // create mutate drawable for color state selected
            Drawable filterActiveDrawable = getResources().getDrawable(R.drawable.action_filter).mutate();
            DrawableCompat.setTint(filterActiveDrawable, color);

            // create mutate drawable for color state unselected
            Drawable filterInactiveDrawable = getResources().getDrawable(R.drawable.action_filter).mutate();
            DrawableCompat.setTint(filterInactiveDrawable, getResources().getColor(R.color.black));

            StateListDrawable filterTabImage = new StateListDrawable();
            filterTabImage.addState(new int[]{android.R.attr.state_selected}, filterActiveDrawable);
            filterTabImage.addState(new int[]{-android.R.attr.state_selected}, filterInactiveDrawable);

            // Read before any fragment is built, because every fragment and tag query below is
            // scoped by it.
            eventId = getIntent().getIntExtra("event_id", 0);
            String title = getIntent().getStringExtra("title");
            // Falls back to a title read from the database when the launching intent carries none.
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(1, dbHelper);
            }
            setTitle(title);

            fragmentManager = getSupportFragmentManager();
            // Every days fragment starts at the same configured time scale.
            int initialTimeScale = ConfigUnits.getInt(dbHelper, "calendarInitialTimeScale");

            fullFragment = ScheduleDaysFragment.newInstance(1007, eventId, eventId != -1, initialTimeScale);
            FragmentTab allProgramTab = new FragmentTab();
            allProgramTab.setTabTitle(title);
            allProgramTab.setFragment(fullFragment);
            allProgramTab.setTabIndicator(createTabIndicator(schedulesTabImage, title, mStateList));
            // Returns false so the switch goes ahead; the full programme shows no subtitle.
            allProgramTab.setOnSelectTabListener(new OnTabSelectedListener() {
                @Override
                public boolean onTabSelected() {
                    updateSearchMenuVisibility(true);
                    setSubTitle(null);
                    return false;
                }
            });

            filterFragment = ScheduleDaysFragment.newInstance(1009, eventId, eventId != 0, initialTimeScale);
            filterTab = new FragmentTab();
            filterTab.setTabTitle(getString(R.string.tab_filter));
            filterTab.setFragment(filterFragment);
            filterTab.setTabIndicator(createTabIndicator(filterTabImage, getString(R.string.tab_filter), mStateList));
            filterTab.setOnSelectTabListener(new OnTabSelectedListener() {
                @Override
                public boolean onTabSelected() {
                    updateSearchMenuVisibility(true);
                    // Shows the filter fragment's own subtitle, unlike the other tabs, which clear
                    // it.
                    setSubTitle(filterFragment.getSubTitle());
                    SQLiteDataHelper dbHelper = getHelperInternal(ProgramActivity.this);
                    try {
                        // no tags selected yet: let the user pick them first
                        if (dbHelper.getPreparedQueries().tagsByActionType(1,
                                null, null, eventId, eventId != 0, Global.currentLanguage, true, false, true).isEmpty()) {
                            // Opens tag selection and returns true instead of going on; once tags
                            // exist, onActivityResult clicks this tab again so that the listener
                            // passes.
                            startActivityForResult(new Intent(ProgramActivity.this, SelectTagsActivity.class).
                                    putExtra("action_type", 1)
                                    .putExtra("event_id", eventId), REQUEST_SELECT_TAGS);
                            return true;
                        }
                    } finally {
                        if (dbHelper != null) {
                            // Released in finally so that both the return true and the return
                            // false paths free the helper.
                            releaseHelperInternal();
                        }
                    }
                    return false;
                }
            });

            mFavoritesFragment = ScheduleDaysFragment.newInstance(1008, eventId, eventId != 0, initialTimeScale);
            final FragmentTab favoriteTab = new FragmentTab();
            favoriteTab.setTabTitle(getString(R.string.tab_favorite_program));
            favoriteTab.setFragment(mFavoritesFragment);
            favoriteTab.setTabIndicator(createTabIndicator(favoritesTabImage, getString(R.string.tab_favorite_program), mStateList));
            favoriteTab.setOnSelectTabListener(new OnTabSelectedListener() {
                @Override
                public boolean onTabSelected() {
                    updateSearchMenuVisibility(true);
                    SQLiteDataHelper dbHelper = getHelperInternal(ProgramActivity.this);
                    try {
                        // A public module needs no login, so the favourites are shown at once and
                        // meetings are refreshed in the background.
                        if (LFUtils.isModulePublic(1, dbHelper)) {
                            setSubTitle(null);
                            updateMeetings();
                            return false;
                        } else {
                            // Not public and not yet logged in: on successful login the flag is
                            // saved and the indicator is clicked in code, so this listener runs
                            // again and takes a logged-in branch.
                            if (!Settings.get().getBoolean("externallyLoggedIn")) {
                                ExternalLoginDialogFragment fragment = ExternalLoginDialogFragment.newInstance();
                                fragment.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                                    @Override
                                    public void onSuccess(int contactId) {
                                        Settings.get().putBoolean("externallyLoggedIn", true);
                                        favoriteTab.getIndicator().performClick();
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                                fragment.show(getSupportFragmentManager(), "LOGIN_DIALOG");
                                return true;
                            } else if (ConfigUnits.getBoolean(dbHelper, "externalFavoritesEnabled")) {
                                // Reset before the fetch so that a true value left from an earlier
                                // fetch cannot force a reload when this fetch changes nothing.
                                needUpdateAfterFetchFavorites = false;
                                new FetchFavoriteSchedulesTask(ProgramActivity.this, true) {
                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        super.onPostExecute(result);
                                        // isDestroyed() exists only from API 17, hence SDK_INT >
                                        // JELLY_BEAN (API 16); on older devices only isFinishing()
                                        // guards against touching a closed screen.
                                        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && ProgramActivity.this.isDestroyed())
                                                || ProgramActivity.this.isFinishing() || mFavoritesFragment == null) {
                                            return;
                                        }
                                        // Stored first, because updateMeetings reads it to decide
                                        // whether the favourites must reload.
                                        needUpdateAfterFetchFavorites = result;
                                        updateMeetings();
                                    }
                                }.execute();
                            } else {
                                // External favourites are disabled, so only the meetings are
                                // refreshed.
                                updateMeetings();
                            }
                        }
                        // Reached on both logged-in branches; the public branch already cleared
                        // the subtitle, and the login branch returns before this line.
                        setSubTitle(null);
                    } finally {
                        if (dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    return false;
                }
            });

            // Tabs are added in this order: all, filter (only when tags are visible), favourites,
            // then sessions when any exist.
            addTab(allProgramTab);
            // Read from config after the fragments are built; these flags decide which fragments
            // updateAllListFragments and onActivityResult refresh.
            isCalendarView = ConfigUnits.getBoolean(dbHelper, "scheduleCalendarView");
            isFavoritesCalendarView = ConfigUnits.getBoolean(dbHelper, "myScheduleCalendarView");
            // The filter tab is shown only when tags of action type 1 are visible for this event
            // and language.
            if (dbHelper.getPreparedQueries().tagsIsVisible(1, eventId, eventId != 0, Global.currentLanguage, false)) {
                addTab(filterTab);
            }
            addTab(favoriteTab);

            // Programs split into sessions are left out of the day lists above; when there are
            // any, a tab lists them by day.
            Cursor sessionDays = dbHelper.getPreparedQueries().programDays(Global.currentLanguage, 0, false, false, true, null, false, "_id");
            // The cursor is used only to test for rows and is closed in finally even if building
            // the tab throws.
            try {
                // moveToFirst() is false on an empty cursor, so no sessions tab is added.
                if (sessionDays.moveToFirst()) {
                    Drawable sessionsActiveDrawable = getResources().getDrawable(R.drawable.schedule_duration).mutate();
                    DrawableCompat.setTint(sessionsActiveDrawable, color);
                    Drawable sessionsInactiveDrawable = getResources().getDrawable(R.drawable.schedule_duration).mutate();
                    DrawableCompat.setTint(sessionsInactiveDrawable, getResources().getColor(R.color.black));
                    StateListDrawable sessionsTabImage = new StateListDrawable();
                    sessionsTabImage.addState(new int[]{android.R.attr.state_selected}, sessionsActiveDrawable);
                    sessionsTabImage.addState(new int[]{-android.R.attr.state_selected}, sessionsInactiveDrawable);

                    FragmentTab sessionsTab = new FragmentTab();
                    sessionsTab.setTabTitle(getString(R.string.screens_tab_sessions));
                    // The sessions fragment is not kept in a field, so none of the refresh paths
                    // in this class reach it.
                    sessionsTab.setFragment(new ScheduleSessionsFragment());
                    sessionsTab.setTabIndicator(createTabIndicator(sessionsTabImage, getString(R.string.screens_tab_sessions), mStateList));
                    sessionsTab.setOnSelectTabListener(new OnTabSelectedListener() {
                        @Override
                        public boolean onTabSelected() {
                            updateSearchMenuVisibility(true);
                            setSubTitle(null);
                            return false;
                        }
                    });
                    addTab(sessionsTab);
                }
            } finally {
                sessionDays.close();
            }

            // The flag is set whether or not a welcome label exists, so the label lookup happens
            // only on the first visit; the dialog title comes from the raw extra, not from the
            // fallback title.
            if (!Settings.get().getBoolean("schedule_firsttime")) {
                List<LabelsModel> labels = dbHelper.getLabelsDao().queryForEq("key", "Schedule_Welcome_Message");
                if (!labels.isEmpty()) {
                    new AlertDialog.Builder(ProgramActivity.this)
                            .setTitle(getIntent().getStringExtra("title"))
                            .setMessage(labels.get(0).getTitle())
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
                Settings.get().putBoolean("schedule_firsttime", true);
            }

            //init search fragment
            searchFragment = new ScheduleSearchFragment()
                    .setData(eventId, eventId != 0);
            // Added and then hidden in a second transaction, so the search fragment is present in
            // the container but stays out of view until the layout listener shows it.
            fragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container, searchFragment)
                    .commit();

            fragmentManager
                    .beginTransaction()
                    .hide(searchFragment)
                    .commit();
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void onScheduleItemClicked(int sessionId) {
        // Uses 10001 as the request code; onActivityResult expects the details screen to answer
        // with result code 10001 and the "favorite_is_changed" and "date" extras.
        startActivityForResult(new Intent(this, ProgramDetailsActivity.class)
                .putExtra("id", sessionId)
                .putExtra("title", getIntent().getStringExtra("title")), 10001);
    }

    @Override
    public void onLocationTitleClicked(int floorId) {
        // The floor map opens only while the timeline location setting is off.
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (!ConfigUnits.getBoolean(dbHelper, "scheduleTimelineLocationEnabled")) {
                ActivityUnits.openFloorMapActivity(this, floorId);
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // If tags were chosen, clicks the filter tab again so that its listener now lets it
            // through; the filter fragment reloads either way.
            case REQUEST_SELECT_TAGS:
                SQLiteDataHelper dbHelper = getHelperInternal(this);
                try {
                    if (!dbHelper.getPreparedQueries().tagsByActionType(1,
                            null, null, eventId, eventId != 0, Global.currentLanguage, true, false, true).isEmpty()) {
                        filterTab.getIndicator().performClick();
                    }
                } finally {
                    if (dbHelper != null) {
                        releaseHelperInternal();
                    }
                }
                filterFragment.loadData(-1);
                break;
            case 10001:
                // Both the request and the result code must be 10001 before the favourite extras
                // are read.
                if (resultCode == 10001) {
                    if (data.getBooleanExtra("favorite_is_changed", false)) {
                        // Only the calendar mode is reloaded here, because updateAllListFragments
                        // reloads the favourites only in list mode; between them each mode is
                        // refreshed once.
                        if (isFavoritesCalendarView && mFavoritesFragment != null) {
                            mFavoritesFragment.loadData(-1);
                        }
                        updateAllListFragments((Date) data.getSerializableExtra("date"));
                        searchFragment.update();
                    }
                }
                break;
        }

        // Runs for any request code: when the returned data reports an update or removal, the diff
        // refresh reloads every fragment.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.program_activity, menu);

        searchItem = menu.findItem(R.id.action_search);
        // Applies the stored state, because a tab listener may have run before this menu existed,
        // while searchItem was still null.
        searchItem.setVisible(!invitationsTabSelected);
        SearchView searchView = ((SearchView) MenuItemCompat.getActionView(searchItem));
        SearchViewStyle.on(searchView)
                .setCursorColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setHintTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setCloseBtnImageResource(R.drawable.cancel_action_bar)
                .setSearchHintDrawable(R.drawable.search_action_bar);
        searchView.setOnQueryTextListener(onQueryTextListener);
        // Expanding is always allowed; collapsing clears the query through updateSearch, which
        // forwards it only while the frame is still visible.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                updateSearch(null);
                return true;
            }
        });
        // The edit frame is looked up by its id inside the SearchView; its visibility, and not the
        // expand state, drives the switch between search and tabs.
        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        // show the search fragment instead of the tabs while the search field is open
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Private to this listener; starting at -1 makes the first layout pass act whatever
            // the frame's visibility.
            int oldVisibility = -1;

            @Override
            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();
                // Global layout fires on every layout pass, so the fragment is swapped only when
                // the visibility actually changes.
                if (currentSearchVisibility != oldVisibility) {
                    oldVisibility = currentSearchVisibility;
                    if (currentSearchVisibility == View.VISIBLE) {
                        fragmentManager
                                .beginTransaction()
                                .show(searchFragment)
                                .commit();

                        hideTabs();
                    } else {
                        // When search closes, the tabs come back, any progress bar is hidden, and
                        // favourites changed during the search are reloaded once.
                        fragmentManager.beginTransaction().hide(searchFragment).commit();
                        updateProgressBarVisibility(false);
                        showTabs();
                        if (favoriteChangedInSearch) {
                            if (mFavoritesFragment != null) {
                                mFavoritesFragment.loadData(-1);
                            }
                            favoriteChangedInSearch = false;
                        }
                    }
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Queries that arrive while the search frame is hidden are dropped.
     */
    private void updateSearch(String query) {
        if (currentSearchVisibility == View.VISIBLE) {
            searchFragment.updateSearch(query);
        }
    }

    @Override
    public void updateSearchFragment(Date date) {
        searchFragment.update();
        favoriteChangedInSearch = true;
        updateAllListFragments(date);
    }

    @Override
    public void updateListFragments(Date date) {
        updateAllListFragments(date);
        searchFragment.update();
    }

    /**
     * The full list is updated by date only in list mode; list-mode favourites reload the page
     * they are on; the filter list is always updated by date.
     */
    private void updateAllListFragments(Date date) {
        if (!isCalendarView && fullFragment != null) {
            fullFragment.updateFragmentByDate(date);
        }
        if (!isFavoritesCalendarView && mFavoritesFragment != null) {
            mFavoritesFragment.loadData(mFavoritesFragment.getCurrentItem());
        }
        if (filterFragment != null) {
            filterFragment.updateFragmentByDate(date);
        }
    }

    private void updateSearchMenuVisibility(boolean visible) {
        // Only the menu item is changed here, not the tabs, so the flag keeps the menu consistent
        // when it is rebuilt.
        invitationsTabSelected = !visible;
        if (searchItem != null) {
            searchItem.setVisible(visible);
        }
    }

    /**
     * Fetches meetings only when invitations are enabled and a self contact exists (ContactID !=
     * -1); otherwise it reloads favourites only if the last favourites fetch changed something.
     */
    private void updateMeetings() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            int ContactID = NetworkingUtils.ensureSelfUserExist(dbHelper);
            if (ConfigUnits.getBoolean(dbHelper, "networkingInvitationsEnabled") && ContactID != -1) {
                // Dismissed in onPostExecute, which returns before dismissing if the activity is
                // already finishing or destroyed.
                final CustomProgressDialog progress = new CustomProgressDialog(ProgramActivity.this);
                progress.setCancelable(true);
                new GetMeetingsTask(ProgramActivity.this, ContactID) {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && ProgramActivity.this.isDestroyed())
                                || ProgramActivity.this.isFinishing()) {
                            return;
                        }
                        // For example, meetings unchanged (false) but the fetch flag true still
                        // reloads; both false leaves the fragment as it is.
                        if (mFavoritesFragment != null && (result || needUpdateAfterFetchFavorites)) {
                            mFavoritesFragment.loadData(-1);
                        }
                        progress.dismiss();
                    }
                }.execute();
            } else if (mFavoritesFragment != null && needUpdateAfterFetchFavorites) {
                mFavoritesFragment.loadData(-1);
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Set from the background thread and read in onPostExecute; the refresh happens
                // only if this flag is still true then.
                diffUpdateRun = true;
                // Uses OpenHelperManager directly instead of getHelperInternal, since this runs
                // off the main thread; it is paired with releaseHelper in finally.
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(ProgramActivity.this, SQLiteDataHelper.class);
                try {
                    if (eventId != 0) {
                        // null signals that the event is no longer available
                        if (!dbHelper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId)) {
                            // A null Boolean is a third result besides the empty and non-empty tag
                            // answers below.
                            return null;
                        }
                    }
                    return dbHelper.getPreparedQueries().tagsByActionType(1,
                            null, null, eventId, eventId != 0, Global.currentLanguage, true, false, true).isEmpty();
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (diffUpdateRun) {
                    if (result == null) {
                        Bundle resetTaskBundle = new Bundle();
                        resetTaskBundle.putBoolean("clear_top_flag", true);
                        // Leaves through the module of action type 27 with "clear_top_flag" set in
                        // the bundle.
                        ActivityUnits.goToModuleByActionType(27, ProgramActivity.this, "", resetTaskBundle);
                    } else {
                        fullFragment.loadData(-1);
                        // A false result means tags exist, so only then is the filter fragment
                        // reloaded.
                        if (filterFragment != null && !result) {
                            filterFragment.loadData(-1);
                        }
                        if (mFavoritesFragment != null) {
                            mFavoritesFragment.loadData(-1);
                        }
                        searchFragment.update();
                    }
                }
            }
        }.execute();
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

}
