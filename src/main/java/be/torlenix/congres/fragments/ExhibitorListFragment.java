/*
 * Lists exhibitors in FULL, FAVORITES, FILTERS (tag-filtered) or NEARBY mode, with an optional
 * limit to one event. Rows are grouped by the first letter of the title or by location. getCursor
 * builds the query from mode, eventId, the search pattern and groupBy. update() runs it again and,
 * in FILTERS mode, also refreshes the tag panel. The sort menu calls updateGroupBy, which swaps
 * the projection and the sectionizer together. Tapping a row opens ExhibitorDetailsActivity for a
 * result.
 */
package be.torlenix.congres.fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.activities.ExhibitorDetailsActivity;
import be.torlenix.congres.adapters.ExhibitorsCursorAdapter;
import be.torlenix.congres.adapters.TagsCursorAdapter;
import be.torlenix.congres.adapters.sectionadapter.Sectionizer;
import be.torlenix.congres.adapters.sectionadapter.SimpleSectionAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.TagModel;
import be.torlenix.congres.tasks.GetInBeaconTagsTask;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.PinnedSectionListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class ExhibitorListFragment extends BaseFragment {
    /**
     * Flat projection used for COMPANY grouping; companySectionizer reads the "title" column by
     * name.
     */
    private final String[] EXHIBITORS_COLUMNS = {
            "title",
            "_id",
            "favorite",
            "image",
            "localizedExhibitorBriefDescription",
            "localizedExhibitorFullDescription"
    };
    /**
     * Projection used for LOCATIONS grouping, qualified by table alias. The location title must
     * stay at index 6 because locationsSectionizer reads it by position.
     */
    private final String[] LOCATIONS_WITH_EXHIBITORS = {
            "ILOC.title",
            "I._id",
            "I." + "favorite",
            "I." + "image",
            "ILOC." + "localizedExhibitorBriefDescription",
            "ILOC." + "localizedExhibitorFullDescription",
            "LLOC." + "localizedLocationTitle"
    };
    private Mode mode = Mode.FULL;
    private GroupCriteria groupBy = GroupCriteria.COMPANY;
    private String currentQuery;
    private ExhibitorsCursorAdapter mExhibitorsAdapter;
    private TagsCursorAdapter mTagsAdapter;
    private SimpleSectionAdapter<Cursor> sectionAdapter;
    private LinearLayout tagsContainer;
    private ListView tagsList;
    private PinnedSectionListView pinnedListView;
    private int eventId;
    private int listHeaderColor;
    private String subTitle;
    private GetInBeaconTagsTask getInBeaconTagsTask = null;
    private MenuItem menuSortCompany;
    private MenuItem menuSortLocations;
    /**
     * Passes the row id, cast to int, together with the hosting activity's title and whether the
     * list is tag-filtered. The result is started through the activity with request code 10001, so
     * it is delivered to the activity rather than to this fragment. On API 16 and above the row's
     * image view is shared into the detail screen under the name "image".
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

            Intent intent = new Intent(getActivity(), ExhibitorDetailsActivity.class)
                    .putExtra("id", (int) id)
                    .putExtra("title", getActivity().getIntent().getStringExtra("title"))
                    .putExtra("filter_mode", mode == Mode.FILTERS);
            if (Build.VERSION.SDK_INT >= 16)
                getActivity().startActivityForResult(intent, 10001,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view.
                                findViewById(R.id.image), "image").toBundle());
            else
                getActivity().startActivityForResult(intent, 10001);
        }
    };
    /**
     * Header is the uppercased first character of the title, so "acme" goes under "A"; an empty
     * title gives an empty header.
     */
    private Sectionizer<Cursor> companySectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor cursor) {
            String result;
            String data = cursor.getString(cursor.getColumnIndex("title"));
            if (data.length() > 0) {
                result = String.valueOf(Character.toUpperCase(data.charAt(0)));
            } else {
                result = "";
            }
            return result;
        }
    };
    private Sectionizer<Cursor> locationsSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor cursor) {
            // When the cursor has six or fewer columns (the COMPANY projection), or the location
            // is null or empty, the header is the empty string.
            String result = null;
            // the location title is the seventh column of LOCATIONS_WITH_EXHIBITORS
            if(cursor.getColumnCount() > 6) {
                result = cursor.getString(6);
            }
            if (TextUtils.isEmpty(result))
                result = "";
            return result;
        }
    };

    /**
     * A tag toggle requeries the list. getCursor sets subTitle during update(), so the subtitle
     * pushed to the activity afterwards is already current.
     */
    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            update();
            ((BaseActivity) getActivity()).setSubTitle(subTitle);
        }
    };

    public ExhibitorListFragment() {
    }

    /**
     * eventId 0 means no event limit: every query passes eventId != 0 as the flag that enables the
     * event restriction.
     */
    public ExhibitorListFragment setMode(Mode mode, int eventId) {
        this.mode = mode;
        this.eventId = eventId;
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
        pinnedListView.setEmptyView(v.findViewById(R.id.empty_view));

        if (mode == Mode.FILTERS)
            ((TextView) v.findViewById(R.id.empty_view)).setText(getString(R.string.no_data_by_tag));
        // NEARBY mode shows the Bluetooth-off hint with the nothing-to-show text inserted,
        // matching getCursor returning null when Bluetooth is off or nothing is near.
        if (mode == Mode.NEARBY)
            ((TextView) pinnedListView.getEmptyView()).setText(String.format(getString(R.string.near_empty_bt_off), getString(R.string.nothing_to_show)));

        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // The tag panel is shown only in FILTERS mode, and only when tags of type 2 are
            // visible for this event. Its container is the list's parent layout, which is made
            // visible here.
            if (mode == Mode.FILTERS && dbHelper.getPreparedQueries()
                    .tagsIsVisible(2, eventId,
                            eventId != 0, Global.currentLanguage, false)) {
                tagsList = (ListView) v.findViewById(R.id.search_by_tags_list);
                tagsContainer = (LinearLayout) tagsList.getParent();
                tagsContainer.setVisibility(View.VISIBLE);
                mTagsAdapter = new TagsCursorAdapter(
                        getActivity(),
                        getTagsCursor(dbHelper),
                        2,
                        -1,
                        false,
                        LFUtils.getInteractiveColor(dbHelper));
                mTagsAdapter.setListener(tagsListener);
                tagsList.setAdapter(mTagsAdapter);
                tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        // Toggling is delegated to the tag adapter with the row id; the adapter
                        // reports changes through tagsListener.
                        mTagsAdapter.clickOnItem(view, (int) id);
                    }

                });
            }
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // Header colour is looked up for this event, so event-limited lists can differ from
            // the global one.
            listHeaderColor = LFUtils.getListHeaderColor(dbHelper, eventId);
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }
        pinnedListView.setShadowColor(listHeaderColor);
        // The initial sectionizer is companySectionizer to match groupBy's default of COMPANY and
        // its EXHIBITORS_COLUMNS projection.
        mExhibitorsAdapter = new ExhibitorsCursorAdapter(getActivity(), getCursor());
        sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), mExhibitorsAdapter,
                R.layout.list_header, R.id.title, companySectionizer, listHeaderColor, R.id.divider, false);
        pinnedListView.setAdapter(sectionAdapter);

        pinnedListView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once the adapter is nulled, update() and updateGroupBy() do nothing until
        // onActivityCreated builds a new one.
        if (mExhibitorsAdapter != null) {
            mExhibitorsAdapter.changeCursor(null);
            mExhibitorsAdapter = null;
        }
    }

    /**
     * Starts a beacon tag task and refreshes the list when it finishes. The earlier task reference
     * is dropped, not cancelled.
     */
    public void getInBeaconTags(boolean showProgress) {
        if (getInBeaconTagsTask != null) {
            getInBeaconTagsTask = null;
        }
        getInBeaconTagsTask = new GetInBeaconTagsTask(getActivity(), showProgress) {
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Skips the refresh when the fragment has lost its activity or the activity is
                // finishing or destroyed. isDestroyed is checked only above API 16, where it
                // exists.
                if(getActivity() == null || (Build.VERSION.SDK_INT > 16 && getActivity().isDestroyed()) || getActivity().isFinishing()) {
                    return;
                }
                update();
            }
        };
        getInBeaconTagsTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Sort is offered in every mode, but the nearby refresh action only in NEARBY. The stored
        // menu items are later checked by updateGroupBy.
        menu.findItem(R.id.action_sort).setVisible(true);
        menu.findItem(R.id.action_update_near_by).setVisible(mode == Mode.NEARBY);

        menuSortCompany = menu.findItem(R.id.action_sort_company);
        menuSortLocations = menu.findItem(R.id.action_sort_locations);
        // Restores the check mark from groupBy whenever the menu is rebuilt.
        switch (groupBy) {
            case COMPANY:
                menuSortCompany.setChecked(true);
                break;
            case LOCATIONS:
                menuSortLocations.setChecked(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_sort_company:
                updateGroupBy(GroupCriteria.COMPANY);
                break;
            case R.id.action_sort_locations:
                updateGroupBy(GroupCriteria.LOCATIONS);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Returns null, and so shows the empty view, in two cases: FILTERS mode with no saved tags,
     * and NEARBY mode with no nearby ids or Bluetooth off. In FILTERS mode the subtitle is cleared
     * when no tags are saved and set otherwise. ids stays null in FULL and FAVORITES modes.
     */
    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            Set<Integer> savedItemsWithTagsIds = null;
            if (mode == Mode.FILTERS) {
                savedItemsWithTagsIds = (dbHelper.getPreparedQueries()).tagsByActionType(2, null, null,
                        eventId, eventId != 0, Global.currentLanguage, true, true, false);
                subTitle = savedItemsWithTagsIds.isEmpty() ? null : getString(R.string.tags_filter_on);
                if (savedItemsWithTagsIds.isEmpty()) return null;
            }

            Set<Integer> nearByIds = null;
            if (mode == Mode.NEARBY) {
                nearByIds = dbHelper.getPreparedQueries().getNearBy(2);
                if (nearByIds.isEmpty() || !isBluetoothEnabled())
                    return null;
            }

            Set<Integer> ids = null;
            if (mode == Mode.FILTERS)
                ids = savedItemsWithTagsIds;
            else if (mode == Mode.NEARBY)
                ids = nearByIds;

            // The LOCATIONS flag and the projection are both chosen from groupBy, so they always
            // agree with the sectionizer that updateGroupBy installs.
            return (dbHelper.getPreparedQueries()).getExhibitors(
                    Global.currentLanguage,
                    eventId,
                    eventId != 0,
                    mode == Mode.FAVORITES,
                    ids,
                    currentQuery,
                    groupBy == GroupCriteria.LOCATIONS,
                    groupBy == GroupCriteria.LOCATIONS ? LOCATIONS_WITH_EXHIBITORS : EXHIBITORS_COLUMNS
            );
        } finally {
            if (dbHelper != null)
                OpenHelperManager.releaseHelper();
        }
    }

    /**
     * First collects the tag ids of type 2 for this event, then loads those tag rows with
     * TagModel.TAGS_COLUMNS. The caller owns dbHelper and releases it.
     */
    private Cursor getTagsCursor(SQLiteDataHelper dbHelper) {
        Set<Integer> tagsIds = dbHelper.getPreparedQueries().tagsByActionType(2, null,
                null, eventId, eventId != 0, Global.currentLanguage, false, false, false);
        return dbHelper.getPreparedQueries().tagsByIds(2, Global.currentLanguage, tagsIds, -1, false, false, false, false, TagModel.TAGS_COLUMNS);
    }

    /**
     * Requeries the exhibitors and recomputes the headers. In FILTERS mode it also reloads the tag
     * panel when the panel exists and tags are still visible.
     */
    public void update() {
        if (mExhibitorsAdapter != null) {
            mExhibitorsAdapter.changeCursor(getCursor());
            sectionAdapter.notifyDataSetChanged();
            if (mode == Mode.FILTERS) {
                SQLiteDataHelper dbHelper = getHelperInternal();
                try {
                    if (mTagsAdapter != null && dbHelper.getPreparedQueries().tagsIsVisible(2, eventId, eventId != 0, Global.currentLanguage, false)) {
                        mTagsAdapter.changeCursor(getTagsCursor(dbHelper));
                    }
                } finally {
                    if (dbHelper != null)
                        releaseHelperInternal();
                }
            }
        }
    }

    public void updateSearch(String query) {
        if (!TextUtils.isEmpty(query)) {
            // Wraps the text in % wildcards so it is matched as a substring: "ab" becomes "%ab%".
            // An empty or null query removes the search.
            currentQuery = "%" + query + "%";
        } else {
            currentQuery = null;
        }
        update();
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Does nothing when the adapter is gone or the criteria is unchanged. groupBy is assigned
     * first so getCursor picks the matching projection. A new SimpleSectionAdapter is built
     * because the sectionizer is fixed at construction, and it is set on the list before update()
     * recomputes the headers.
     */
    private void updateGroupBy(GroupCriteria criteria) {
        if (mExhibitorsAdapter != null) {
                if (groupBy != criteria) {
                    groupBy = criteria;
                    mExhibitorsAdapter.changeCursor(getCursor());
                    switch (criteria) {
                        case COMPANY:
                            menuSortCompany.setChecked(true);
                            sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), mExhibitorsAdapter,
                                    R.layout.list_header, R.id.title, companySectionizer, listHeaderColor, R.id.divider, false);
                            break;
                        case LOCATIONS:
                            menuSortLocations.setChecked(true);
                            sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), mExhibitorsAdapter,
                                    R.layout.list_header, R.id.title, locationsSectionizer, listHeaderColor, R.id.divider, false);
                            break;
                    }
                    pinnedListView.setAdapter(sectionAdapter);
                    update();
            }
        }
    }

    /**
     * Returns false on devices without a Bluetooth adapter as well as when Bluetooth is switched
     * off.
     */
    private boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
    }

    public enum Mode {
        FULL, FAVORITES, FILTERS, NEARBY
    }

    private enum GroupCriteria {
        COMPANY, LOCATIONS
    }
}
