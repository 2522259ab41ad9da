/*
 * Shows a searchable, sectioned list of networking users whose rows come from a loader (id 0,
 * mLoaderCallbacks) that queries the database with the current search text, sort order, favorites
 * flag, tag selection and one optional column filter. Every menu action, search change and tag
 * selection changes those fields and then restarts the same loader, and onLoadFinished swaps the
 * new cursor into NetworkingUsersCursorAdapter, which is wrapped by a SimpleSectionAdapter. The
 * sort criterion picks both the SQL ORDER BY and the Sectionizer that builds the headers, so the
 * two always change together. A background task reads the users' company, position, sector and
 * expertise values to build the filter submenus.
 */
package be.torlenix.congres.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.activities.NetworkingChatActivity;
import be.torlenix.congres.activities.NetworkingProfileActivity;
import be.torlenix.congres.activities.UsersFilterActivity;
import be.torlenix.congres.adapters.NetworkingUsersCursorAdapter;
import be.torlenix.congres.adapters.sectionadapter.Sectionizer;
import be.torlenix.congres.adapters.sectionadapter.SimpleSectionAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.loaders.CommonCursorLoader;
import be.torlenix.congres.models.mainmodels.LooknFeelModel;
import be.torlenix.congres.models.mainmodels.MMUserModel;
import be.torlenix.congres.models.mainmodels.UserModel;
import be.torlenix.congres.tasks.BaseAsyncTask;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.SearchViewStyle;
import be.torlenix.congres.widgets.PinnedSectionListView;
import be.torlenix.congres.widgets.dialogs.SelectTagsWithGroupsDialog;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class NetworkingUsersFragment extends BaseFragment {

    private final String SORT_BY_NAME = MMUserModel.ORDER_BY_CURRENT_NAME;

    private final String SORT_BY_FIRST_NAME = MMUserModel.ORDER_BY_FIRST_NAME;

    /**
     * Builds "CASE WHEN (company IS NULL or company = '') THEN 2 ELSE 1 END ASC, company COLLATE
     * LOCALIZED, <name order>", so users without a company sort after all others, then by company,
     * then by name. For companies "Acme", null and "beta", the order is Acme, beta, then the null
     * row, and that row falls into the empty-title section of companySectionizer.
     */
    private final String SORT_BY_COMPANY = String.format("CASE WHEN (%1$s IS NULL or %1$s = '') THEN 2 ELSE 1 END ASC, %1$s COLLATE LOCALIZED, %2$s", "company",
            MMUserModel.ORDER_BY_CURRENT_NAME);

    /**
     * Request code for UsersFilterActivity. It is started through getActivity(), so the activity
     * receives the result, not this fragment.
     */
    public static final int FILTERS = 1007;
    private Mode mode = Mode.FULL;

    /**
     * Visibility of the search edit frame as last seen by the global layout listener, or -1 before
     * the first layout. onQueryTextChange reads it to decide whether empty text should still reach
     * updateSearch.
     */
    private int currentSearchVisibility = -1;
    private NetworkingUsersCursorAdapter mNetworkingUsersAdapter;
    private SimpleSectionAdapter<Cursor> mSectionAdapter;

    private int listHeaderColor;

    private PinnedSectionListView pinnedListView;

    /**
     * Stays -1 unless onActivityCreated reads a user ID. Invites and scores are enabled only when
     * it is not -1.
     */
    private int currentUserId = -1;
    private GroupCriteria groupBy = GroupCriteria.NAME;
    /**
     * ORDER BY clause passed to getNetworkingUsers. It is set to SORT_BY_NAME in onActivityCreated
     * and changed only by updateGroupBy.
     */
    private String sortOrder = null;
    /**
     * LIKE pattern for the search: null when there is no search, "%" from the show-all and
     * favorites actions, "%text%" while typing.
     */
    private String currentQuery;
    private MenuItem searchItem;
    private View searchEditFrame;
    private String filterTitle;
    private MenuItem filterItem;
    private String subTitle;

    private String locationFilter = null;
    private String positionFilter = null;
    private String expertiseFilter = null;
    private String sectorFilter = null;

    private boolean inviteEnabled = false;
    private boolean scoreEnabled = false;
    private boolean favoritesOnly = false;
    private boolean showAllEnabled = false;
    private boolean isNetworkingModule = true;
    private boolean filtersEnabled = false;
    private boolean isTagsAvailable;
    private MenuItem filtersItem;
    private TextView emptyView;
    /**
     * IDs that restrict the user query in every mode except FILTERS. They are also sent to
     * UsersFilterActivity and used to check whether tags exist.
     */
    private HashSet usersIDs = new HashSet();

    /**
     * Must be called before onActivityCreated, because that method already uses usersIDs for the
     * tag check and starts the first load, which reads mode and isNetworkingModule. Returns this
     * so it can be chained after construction.
     */
    public NetworkingUsersFragment setData(Mode mode, boolean isNetworkingModule, HashSet usersID) {
        this.mode = mode;
        this.isNetworkingModule = isNetworkingModule;
        this.usersIDs = usersID;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.pinned_list_activity, container, false);

        pinnedListView = (PinnedSectionListView) v.findViewById(R.id.list_view);
        pinnedListView.setOnItemClickListener(onItemClickListener);
        emptyView = (TextView) v.findViewById(R.id.empty_view);
        // Stays visible until the first onLoadFinished decides from the cursor whether any rows
        // came back.
        emptyView.setVisibility(View.VISIBLE);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The helper is taken only for these configuration reads and released in the finally
        // block, even if a query throws.
        SQLiteDataHelper dbHelper = getHelperInternal();

        try {
            showAllEnabled = ConfigUnits.getBoolean(dbHelper, "networkingShowAllUsersEnabled");

            listHeaderColor = LFUtils.getListHeaderColor(dbHelper, 0);

            pinnedListView.setShadowColor(listHeaderColor);

            // Reads the user ID from the users table row with id 0 and parses it as an int.
            // inviteEnabled and scoreEnabled depend on this value, so it must be read before them.
            currentUserId = Integer.valueOf(((UserModel) dbHelper.getUsersDAO().queryForId(0)).getUserID());
            inviteEnabled = (ConfigUnits.getBoolean(dbHelper, "networkingInvitationsEnabled")
                    && (currentUserId != -1));
            scoreEnabled = (ConfigUnits.getBoolean(dbHelper, "scoreEnabled")
                    && (currentUserId != -1));
            // Title used for the tag-filter menu item in onCreateOptionsMenu.
            filterTitle = ((LooknFeelModel) dbHelper.getLooknFeelDAO().queryForId(103)).getTitle();
            // True when at least one tag of action type 62 applies to usersIDs. The tag-filter
            // menu item is shown only when this is true and mode is FILTERS.
            isTagsAvailable = dbHelper.getPreparedQueries().tagsByActionType(62, usersIDs, null, 0,
                            false, Global.currentLanguage, false, false, false).size()
                    != 0;

        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        // Both adapters are created before initLoader. onLoadFinished and update() skip their work
        // while either adapter is null.
        sortOrder = SORT_BY_NAME;
        // Starts with a null cursor. Rows arrive only through changeCursor in onLoadFinished.
        mNetworkingUsersAdapter = new NetworkingUsersCursorAdapter(getActivity(), null, currentUserId, chatClickListener, inviteEnabled, scoreEnabled, true);
        mSectionAdapter = new SimpleSectionAdapter<>(getActivity(), mNetworkingUsersAdapter, R.layout.list_header, R.id.title,
                alphabetSectionizer, listHeaderColor, R.id.divider, false);
        pinnedListView.setAdapter(mSectionAdapter);
        // initLoader reuses an existing loader with id 0 if there is one. All later reloads go
        // through restartLoader with the same id and callbacks.
        getLoaderManager().initLoader(0, null, mLoaderCallbacks);
    }

    private MenuItem menuSortName;
    private MenuItem menuSortFirstName;
    private MenuItem menuSortCompany;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.networking_users, menu);

        filterItem = menu.findItem(R.id.action_search_tags);
        // Shown only in FILTERS mode and only when tags exist for the current user set.
        filterItem.setVisible(isTagsAvailable && mode == Mode.FILTERS);
        filterItem.setTitle(filterTitle);
        filtersItem = menu.findItem(R.id.action_filters);
        // Kept hidden here and hidden again in MenuFilterLoaderTask.onPostExecute, so the
        // filters-screen entry never shows. Its handler in onOptionsItemSelected remains in place.
        filtersItem.setVisible(false);
        filtersItem.setTitle(getString(R.string.tab_filter));

        searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        SearchViewStyle.on(searchView).setCursorColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setHintTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setCloseBtnImageResource(R.drawable.cancel_action_bar)
                .setSearchHintDrawable(R.drawable.search_action_bar);
        searchView.setOnQueryTextListener(onQueryTextListener);
        // Collapsing the search action clears the query and reloads the full list. Expanding needs
        // no work, and returning true in both lets the action view open and close.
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

        searchEditFrame = searchView.findViewById(android.support.v7.appcompat.R.id.search_edit_frame);
        // Tracks changes in the edit frame's visibility on each layout pass. oldVisibility makes
        // the listener act only on a change, and each time the frame stops being visible the
        // activity's progress bar is hidden.
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            int oldVisibility = -1;

            @Override

            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();
                if (currentSearchVisibility != oldVisibility) {
                    oldVisibility = currentSearchVisibility;
                    if (currentSearchVisibility != View.VISIBLE) {
                        ((BaseActivity) getActivity()).updateProgressBarVisibility(false);
                    }
                }
            }
        });

        menu.findItem(R.id.action_filter_show_all).setVisible(showAllEnabled);

        menu.findItem(R.id.action_sort).setVisible(true);
        menuSortName = menu.findItem(R.id.action_sort_name);
        menuSortFirstName = menu.findItem(R.id.action_sort_first_name);
        menuSortCompany = menu.findItem(R.id.action_sort_company);
        menu.findItem(R.id.action_filter_show_favorites).setVisible(isNetworkingModule);

        // Re-checks the item that matches the current grouping, because the menu can be rebuilt
        // after groupBy has changed.
        switch (groupBy) {
            case NAME:
                menuSortName.setChecked(true);
                break;
            case FIRST_NAME:
                menuSortFirstName.setChecked(true);
                break;
            case COMPANY:
                menuSortCompany.setChecked(true);
                break;
        }

        // The filter submenus are filled asynchronously, and only for the networking module or
        // FULL mode. In other cases those submenus keep whatever the menu resource gives them.
        if (isNetworkingModule || mode == Mode.FULL)
            new MenuFilterLoaderTask(menu).execute();

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Carries the four case-insensitively sorted value sets from MenuFilterLoaderTask's background
     * step to onPostExecute. Locations hold the users' company values.
     */
    class MenuLoaderResult {
        private Set<String> locations;
        private Set<String> positions;
        private Set<String> sectors;
        private Set<String> expertise;

        public MenuLoaderResult(Set<String> locations, Set<String> positions, Set<String> sectors, Set<String> expertise) {
            this.locations = locations;
            this.positions = positions;
            this.sectors = sectors;
            this.expertise = expertise;
        }

        public Set<String> getLocations() {
            return locations;
        }

        public Set<String> getPositions() {
            return positions;
        }

        public Set<String> getSectors() {
            return sectors;
        }

        public Set<String> getExpertise() {
            return expertise;
        }
    }

    /**
     * Reads the filter columns for the visible users in the background, then rebuilds the
     * location, position, expertise and sector submenus of the menu it was created with.
     */
    private class MenuFilterLoaderTask extends BaseAsyncTask<MenuLoaderResult> {

        private Menu mMenu;

        public MenuFilterLoaderTask(Menu menu) {
            super(NetworkingUsersFragment.this.getActivity(), false);
            mMenu = menu;
        }

        @Override
        protected MenuLoaderResult doInBackground(Void... params) {
            // With this comparator, the TreeSets treat values that differ only in case as
            // duplicates and keep the first one seen. For example, "Acme" and "ACME" yield a
            // single "Acme" entry if "Acme" comes first, and entries appear in alphabetical order
            // regardless of case.
            Comparator<String> comparator = new Comparator<String>() {
                public int compare(String lhs, String rhs) {
                    return lhs.compareToIgnoreCase(rhs);
                }
            };

            TreeSet<String> locations = new TreeSet<>(comparator);
            TreeSet<String> positions = new TreeSet<>(comparator);
            TreeSet<String> sectors = new TreeSet<>(comparator);
            TreeSet<String> expertise = new TreeSet<>(comparator);

            Cursor cursor = null;

            SQLiteDataHelper dbHelper = getHelperInternal();

            try {
                String[] COLUMNS = {
                        "position",
                        "company",
                        "sector",
                        "expertiseShort"};
                // Queries the four columns for the current user and usersIDs. The company column
                // feeds the location filter.
                cursor = dbHelper.getPreparedQueries().getNetworkingUsersFiltersData(currentUserId, usersIDs, COLUMNS);

                if (cursor.moveToFirst()) {
                    do {
                        String locationValue = cursor.getString(cursor.getColumnIndex("company"));
                        String positionValue = cursor.getString(cursor.getColumnIndex("position"));
                        String sectorValue = cursor.getString(cursor.getColumnIndex("sector"));
                        String expertiseValue = cursor.getString(cursor.getColumnIndex("expertiseShort"));

                        // Blank values and "n/a" in any case are left out of the submenus. Sector
                        // and expertise cells may hold several values joined by " + ", so they are
                        // split before being added.
                        if (isFilterNotEmpty(locationValue)) {
                            locations.add(locationValue);
                        }
                        if (isFilterNotEmpty(positionValue)) {
                            positions.add(positionValue);
                        }
                        if (isFilterNotEmpty(sectorValue)) {
                            analiseAndAddFilters(sectorValue, sectors);
                        }
                        if (isFilterNotEmpty(expertiseValue)) {
                            analiseAndAddFilters(expertiseValue, expertise);
                        }
                    }
                    while (cursor.moveToNext());
                }

                // The finally block still runs after this return, closing the cursor and releasing
                // the helper on both success and failure.
                return new MenuLoaderResult(locations, positions, sectors, expertise);

            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }
        }

        @Override
        protected void onPostExecute(MenuLoaderResult result) {
            super.onPostExecute(result);

            // Each submenu is cleared before it is refilled, so running the task again does not
            // duplicate entries. A submenu with no values is hidden, and filtersEnabled becomes
            // true as soon as any one of them has values.
            if (result != null) {
                MenuItem mFilterLocation = mMenu.findItem(R.id.action_filter_location);
                if (mFilterLocation != null) {
                    filtersEnabled = (filtersEnabled || (!result.getLocations().isEmpty()));
                    mFilterLocation.getSubMenu().clear();
                    mFilterLocation.setVisible(!result.getLocations().isEmpty());

                    // Every entry shares one listener per filter type, and that listener uses the
                    // entry's title as the filter value.
                    for (String location : result.getLocations()) {
                        mFilterLocation.getSubMenu().add(location).setOnMenuItemClickListener(mOnLocationFilterMenuItemListener);
                    }
                }

                MenuItem mFilterPosition = mMenu.findItem(R.id.action_filter_position);
                if (mFilterPosition != null) {
                    filtersEnabled = (filtersEnabled || (!result.getPositions().isEmpty()));
                    mFilterPosition.getSubMenu().clear();
                    mFilterPosition.setVisible(!result.getPositions().isEmpty());

                    for (String position : result.getPositions()) {
                        mFilterPosition.getSubMenu().add(position).setOnMenuItemClickListener(mOnPositionFilterMenuItemListener);
                    }
                }

                MenuItem mFilterExpertise = mMenu.findItem(R.id.action_filter_expertise);
                if (mFilterExpertise != null) {
                    filtersEnabled = (filtersEnabled || (!result.getExpertise().isEmpty()));
                    mFilterExpertise.getSubMenu().clear();
                    mFilterExpertise.setVisible(!result.getExpertise().isEmpty());

                    for (String expertise : result.getExpertise()) {
                        mFilterExpertise.getSubMenu().add(expertise).setOnMenuItemClickListener(mOnExpertiseFilterMenuItemListener);
                    }
                }

                MenuItem mFilterSector = mMenu.findItem(R.id.action_filter_sector);
                if (mFilterSector != null) {
                    filtersEnabled = (filtersEnabled || (!result.getSectors().isEmpty()));
                    mFilterSector.getSubMenu().clear();
                    mFilterSector.setVisible(!result.getSectors().isEmpty());

                    for (String sector : result.getSectors()) {
                        mFilterSector.getSubMenu().add(sector).setOnMenuItemClickListener(mOnSectorFilterMenuItemListener);
                    }
                }
            }

            // The filter parent item is made visible even when result is null or every submenu
            // ended up empty.
            MenuItem item = mMenu.findItem(R.id.action_filter);
            if (item != null) {
                item.setVisible(true);
            }

            if (filtersItem != null) {
                filtersItem.setVisible(false);
            }
        }
    }

    /**
     * Resets favorites and all four column filters but leaves currentQuery and the sort order as
     * they are. The menu handlers call it before setting a new filter, so at most one column
     * filter is active at a time.
     */
    private void clearAllFilters() {
        favoritesOnly = false;
        positionFilter = null;
        locationFilter = null;
        expertiseFilter = null;
        sectorFilter = null;
    }

    /**
     * Replaces any active filter with the tapped position and reloads. The other three filter
     * listeners below work the same way for location (company), sector and expertise.
     */
    private MenuItem.OnMenuItemClickListener mOnPositionFilterMenuItemListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            clearAllFilters();
            positionFilter = item.getTitle().toString();
            getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
            return true;
        }
    };

    private MenuItem.OnMenuItemClickListener mOnLocationFilterMenuItemListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            clearAllFilters();
            locationFilter = item.getTitle().toString();
            getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
            return true;
        }
    };

    private MenuItem.OnMenuItemClickListener mOnSectorFilterMenuItemListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            clearAllFilters();
            sectorFilter = item.getTitle().toString();
            getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
            return true;
        }
    };

    private MenuItem.OnMenuItemClickListener mOnExpertiseFilterMenuItemListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            clearAllFilters();
            expertiseFilter = item.getTitle().toString();
            getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
            return true;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_search_tags:
                selectTags();
                break;

            case R.id.action_sort_company:
                updateGroupBy(GroupCriteria.COMPANY);
                break;
            case R.id.action_filters:
                getActivity().startActivityForResult(new Intent(getActivity(),
                        UsersFilterActivity.class).putExtra("ids", usersIDs), FILTERS);
                break;

            case R.id.action_sort_name:
                updateGroupBy(GroupCriteria.NAME);
                break;

            case R.id.action_sort_first_name:
                updateGroupBy(GroupCriteria.FIRST_NAME);
                break;

            // "%" matches any value in a LIKE pattern but is not empty. As a result,
            // onLoadFinished shows the "nothing to show" text instead of the networking empty text
            // when no favorites come back.
            case R.id.action_filter_show_favorites:
                clearAllFilters();
                currentQuery = "%";
                favoritesOnly = true;
                getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
                break;

            case R.id.action_filter_show_all:
                clearAllFilters();
                currentQuery = "%";
                getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
                break;

            // Clears the search and every filter. Because currentQuery returns to null, the
            // networking empty text applies again.
            case R.id.action_filter_cancel:
                currentQuery = null;
                clearAllFilters();
                getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Reloads with the current settings. It does nothing until both adapters exist and the
     * fragment has an activity, so callers may use it at any time without checking.
     */
    public void update() {
        if (mNetworkingUsersAdapter != null && mSectionAdapter != null && activity != null) {
            getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
        }
    }

    /**
     * Wraps the text for a substring LIKE match: typing "jan" gives "%jan%". Null or empty text
     * clears the search. The reload is skipped while there is no activity, and the stored query
     * still applies on the next load.
     */
    private void updateSearch(String query) {
        if (!TextUtils.isEmpty(query)) {
            currentQuery = "%" + query + "%";
        } else
            currentQuery = null;

        if (activity != null) {
            getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
        }
    }

    /**
     * Does nothing if the criterion is unchanged or the adapters do not exist yet. A
     * SimpleSectionAdapter is bound to one Sectionizer, so a new one is built around the same
     * cursor adapter and set on the list. The reload then brings rows in the order that
     * sectionizer groups by.
     */
    private void updateGroupBy(GroupCriteria criteria) {
        if (groupBy != criteria && mNetworkingUsersAdapter != null && mSectionAdapter != null) {
            groupBy = criteria;
            switch (criteria) {
                case NAME:
                    menuSortName.setChecked(true);
                    sortOrder = SORT_BY_NAME;
                    mSectionAdapter = new SimpleSectionAdapter<>(getActivity(), mNetworkingUsersAdapter, R.layout.list_header, R.id.title, alphabetSectionizer,
                            listHeaderColor, R.id.divider, false);
                    break;
                case FIRST_NAME:
                    menuSortFirstName.setChecked(true);
                    sortOrder = SORT_BY_FIRST_NAME;
                    mSectionAdapter = new SimpleSectionAdapter<>(getActivity(), mNetworkingUsersAdapter, R.layout.list_header, R.id.title, firstNameSectionizer,
                            listHeaderColor, R.id.divider, false);
                    break;
                case COMPANY:
                    menuSortCompany.setChecked(true);
                    sortOrder = SORT_BY_COMPANY;
                    mSectionAdapter = new SimpleSectionAdapter<>(getActivity(), mNetworkingUsersAdapter, R.layout.list_header, R.id.title, companySectionizer,
                            listHeaderColor, R.id.divider, false);
                    break;
            }

            pinnedListView.setAdapter(mSectionAdapter);
            getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
        }
    }

    /**
     * Returns false for blank text or "n/a" in any case. For example, "  " and "N/A" are rejected,
     * while "Sales" is accepted.
     */
    private boolean isFilterNotEmpty(String filter) {
        return filter != null && !TextUtils.isEmpty(filter.trim()) && !filter.equalsIgnoreCase("n/a");
    }

    /**
     * Splits on the exact separator " + " and adds each piece. For example, "A + B + C" adds "A",
     * then "B", and then the final "C" after the loop ends. The last piece is added only if it is
     * not blank, so "A + " adds only "A". Values without the separator are added whole.
     */
    private void analiseAndAddFilters(String value, TreeSet<String> result) {
        if (value.contains(" + ")) {
            String temp;
            int index;
            do {
                index = value.indexOf(" + ");
                temp = value.substring(0, index);
                value = value.substring(index + 3, value.length());
                result.add(temp);
            } while (value.contains(" + "));

            if (!TextUtils.isEmpty(value.trim())) {
                result.add(value);
            }
        } else {
            result.add(value);
        }
    }

    /**
     * Opens the profile of the tapped user, using the list item id as the user ID and passing on
     * the event ID and title from the hosting activity's intent. The activity is started through
     * getActivity() with request code 10001, so the activity gets the result.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long anId) {
            Intent fIntent = new Intent(getActivity(), NetworkingProfileActivity.class);
            fIntent.putExtra("event_id", getActivity().getIntent().getIntExtra("event_id", 0));
            fIntent.putExtra("user_id", (int) anId);
            fIntent.putExtra("current_user_from_list", true);
            fIntent.putExtra("title", getActivity().getIntent().getStringExtra("title"));

            // On Jelly Bean and later, the row's R.id.image view is shared under the transition
            // name "image" so the profile screen can animate it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getActivity().startActivityForResult(fIntent, 10001, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), aView.findViewById(R.id.image), "image").toBundle());
            } else {
                getActivity().startActivityForResult(fIntent, 10001);
            }
        }
    };

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {

        // Returning false leaves submit handling to the SearchView. Filtering is already done on
        // each text change.
        @Override
        public boolean onQueryTextSubmit(String newText) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Non-empty text always reloads. Empty text reloads only while the edit frame is
            // visible, so clearing the field by typing shows all users again. When the search
            // collapses, the expand listener's updateSearch(null) covers the reset.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(newText)) {
                updateSearch(newText);
            }
            return true;
        }
    };

    /**
     * Section title is the upper-cased first letter of last_name, or of full_name when last_name
     * is empty. For example, "de Vries" goes under "D". Rows with neither name go into a section
     * with an empty title.
     */
    private Sectionizer<Cursor> alphabetSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor aItem) {
            String currentName = aItem.getString(aItem.getColumnIndex("last_name"));
            if (TextUtils.isEmpty(currentName)) {
                currentName = aItem.getString(aItem.getColumnIndex("full_name"));
            }
            return TextUtils.isEmpty(currentName) ? "" : String.valueOf(currentName.charAt(0)).toUpperCase();
        }
    };

    private Sectionizer<Cursor> firstNameSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor aItem) {
            String currentName = aItem.getString(aItem.getColumnIndex("first_name"));
            return TextUtils.isEmpty(currentName) ? "" : String.valueOf(currentName.charAt(0)).toUpperCase();
        }
    };

    /**
     * Uses the upper-cased first letter of company, and an empty title for rows without a company.
     * Together with SORT_BY_COMPANY, this puts those rows in one section at the end.
     */
    private Sectionizer<Cursor> companySectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor aItem) {
            String company = aItem.getString(aItem.getColumnIndex("company"));
            return TextUtils.isEmpty(company) ? "" : String.valueOf(company.charAt(0)).toUpperCase();
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The worker takes its own helper through OpenHelperManager with the loader's context
            // and releases it in finally. It reads the fragment's fields when the load runs, so
            // field changes made before a restart apply to that load.
            return new CommonCursorLoader(getActivity(), args, new CommonCursorLoader.CursorLoaderWorker() {
                @Override
                public Cursor loadCursor(Context context, Bundle args) {

                    SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                    Cursor tagsGroups = null;
                    boolean emptyMode = false;
                    HashSet<Integer> savedItemsWithTagsIds = null;
                    try {
                        // In FILTERS mode, the user set comes from the saved tag selection rather
                        // than usersIDs. The tag-group count decides the last flag passed to
                        // tagsByActionType. If either the saved tags or the matching user IDs are
                        // empty, emptyMode is set for the user query.
                        if (mode == Mode.FILTERS) {
                            tagsGroups = dbHelper.getPreparedQueries().getTagGroups(Global.currentLanguage, null, true, false);
                            int groupsForUser = tagsGroups.getCount();
                            tagsGroups.close();
                            Set<Integer> savedITagsIds = dbHelper.getPreparedQueries().tagsByActionType(62, null, null, 0,
                                    false, Global.currentLanguage, true, false, false, null, groupsForUser > 0);
                            if (savedITagsIds.isEmpty()) {
                                subTitle = null;
                                emptyMode = true;
                            }
                            tagsGroups = dbHelper.getPreparedQueries().getTagGroups(Global.currentLanguage, savedITagsIds, true, false);
                            savedItemsWithTagsIds = dbHelper.getPreparedQueries().tagsByActionType(62, null, null, 0,
                                    false, Global.currentLanguage, true, true, false, null, groupsForUser > 0);
                            // A subtitle shows only while the saved tag selection matches some
                            // users. getSubTitle and selectTagsListener read this value.
                            subTitle = !savedItemsWithTagsIds.isEmpty() ? getString(R.string.tags_filter_on)
                                    : null;
                            if (savedItemsWithTagsIds.isEmpty()) {
                                emptyMode = true;
                            }
                        }
                        // In the networking module the favorites flag follows the user's menu
                        // choice. Otherwise it is fixed by whether mode is FAVORITES.
                        return dbHelper.getPreparedQueries().getNetworkingUsers(currentUserId, isNetworkingModule ? favoritesOnly : mode == Mode.FAVORITES, showAllEnabled,
                                mode == Mode.FILTERS ? savedItemsWithTagsIds : usersIDs, currentQuery, sortOrder, locationFilter, positionFilter, expertiseFilter, sectorFilter,
                                false, emptyMode, false, NetworkingUsersCursorAdapter.COLUMNS);
                    } finally {
                        if (tagsGroups != null && !tagsGroups.isClosed())
                            tagsGroups.close();
                        if (dbHelper != null)
                            OpenHelperManager.releaseHelper();
                    }

                }
            });
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // moveToFirst both tests for rows and places the cursor on the first one. The empty
            // text is chosen only when show-all is disabled: the networking text when there is no
            // search and no favorites filter, otherwise the "nothing to show" text.
            emptyView.setVisibility(data.moveToFirst() ? View.GONE : View.VISIBLE);
            if (!showAllEnabled)
                emptyView.setText(TextUtils.isEmpty(currentQuery) && !favoritesOnly ? R.string.networking_users_empty : R.string.nothing_to_show);

            if (mNetworkingUsersAdapter != null && mSectionAdapter != null) {
                mNetworkingUsersAdapter.changeCursor(data);
                mSectionAdapter.notifyDataSetChanged();
                ((View) pinnedListView.getParent()).postInvalidate();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (mNetworkingUsersAdapter != null && mSectionAdapter != null) {
                // Detaches the cursor the loader is about to drop, so the adapter stops reading
                // it.
                mNetworkingUsersAdapter.changeCursor(null);
                ((View) pinnedListView.getParent()).postInvalidate();
            }
        }
    };

    /**
     * Opens the chat with the user ID stored as an Integer in the clicked view's tag. It starts
     * from the fragment with request code 0, unlike the profile screen, which starts through the
     * activity.
     */
    private View.OnClickListener chatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent fIntent = new Intent(getActivity(), NetworkingChatActivity.class);
            fIntent.putExtra("user_id", (Integer) view.getTag());
            fIntent.putExtra("title", getActivity().getIntent().getStringExtra("title"));
            startActivityForResult(fIntent, 0);
        }
    };

    /**
     * Set by the loader in FILTERS mode, so it reflects the most recent completed load.
     */
    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Opens the tag picker for action type 62, the same action type used for the tag checks in
     * this fragment. selectTagsListener handles the outcome.
     */
    public void selectTags() {
        new SelectTagsWithGroupsDialog(getActivity(), R.style.SelectTagsDialog, 62, selectTagsListener, 0, true);
    }

    /**
     * After tags are selected, reloads the list and pushes the current subtitle to the activity.
     * Cancelling changes nothing.
     */
    private SelectTagsWithGroupsDialog.SelectListener selectTagsListener = new SelectTagsWithGroupsDialog.SelectListener() {
        @Override
        public void selected() {
            NetworkingUsersFragment.this.update();
            ((BaseActivity) getActivity()).setSubTitle(subTitle);
        }

        @Override
        public void cancel() {

        }
    };

    /**
     * Chooses the ORDER BY clause and Sectionizer pair applied by updateGroupBy.
     */
    private enum GroupCriteria {
        NAME,
        FIRST_NAME,
        COMPANY
    }

    /**
     * FULL is the default. FAVORITES limits the list to favorites outside the networking module,
     * and FILTERS takes the user set from saved tags and shows the tag-filter menu item.
     */
    public enum Mode {
        FULL, FAVORITES, FILTERS
    }
}
