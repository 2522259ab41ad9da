/*
 * Shows events and content pages in a list with pinned section headers, in one of four modes. The
 * mode set by setData is read when the view is built, when the adapters are set up and on every
 * query. onActivityCreated reads the header colour and the events time zone from the database. It
 * then wraps an EventsCursorAdapter over getCursor() in a SimpleSectionAdapter. That adapter
 * groups rows by start month, or in FAVORITES mode by downloaded versus favourite. update() runs
 * the query again and refreshes the headers, and onDestroyView detaches the cursor.
 */
package be.torlenix.congres.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.EventsCursorAdapter;
import be.torlenix.congres.adapters.sectionadapter.Sectionizer;
import be.torlenix.congres.adapters.sectionadapter.SimpleSectionAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.PinnedSectionListView;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class EventsListFragment extends BaseFragment {
    /**
     * Projection passed to getEvents. Each row carries an event part (E/EL) and a content page
     * part (C/CL). The aliases e_start, c_start and isDownload are the names the sectionizers look
     * up, so renaming an alias breaks the grouping.
     */
    private final String[] COLUMNS = {
            "E._id",
            "favorite",
            "isDownload",
            "E.code AS e_code",
            "E.startTime AS e_start",
            "E.endTime AS e_end",
            "E.image AS e_image",
            "EL.localizedPublicEventTitle AS e_title",

            "C.code AS c_code",
            "C.startTime AS c_start",
            "C.endTime AS c_end",
            "C.image AS c_image",
            "CL.localizedContentPageTitle AS c_title"
    };
    private Mode mode = Mode.FULL;
    private EventsCursorAdapter adapter;
    private SimpleSectionAdapter<Cursor> sectionAdapter;
    private PinnedSectionListView pinnedListView;
    private int listHeaderColor;
    private String subTitle;
    private boolean showYear = true;
    private String timeZone;
    private String favorites;
    private String downloads;


    /**
     * Builds a header from the row's start time. It uses e_start, or c_start when e_start is
     * empty, parses it as an SQL date and formats it in the configured events time zone and
     * current language. Only the first letter is then uppercased, so a formatted "MARCH" becomes
     * "March". A parse failure gives an empty header.
     */
    private Sectionizer<Cursor> mySectionizer = new Sectionizer<Cursor>() {

        @Override
        public String getSectionTitleForItem(Cursor cursor) {
            String dirtyStartTime;
            Date pureStartTime;
            String result;
            try {
                dirtyStartTime = cursor.getString(cursor.getColumnIndex("e_start"));
                if (TextUtils.isEmpty(dirtyStartTime))
                    dirtyStartTime = cursor.getString(cursor.getColumnIndex("c_start"));
                pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
                // Nothing in this class assigns showYear, so it keeps its initial true and the
                // month-and-year format is used.
                if (showYear)
                    result = DateUtils.getEventsMonthYearWithTimeZone(timeZone, Global.currentLanguage).format(pureStartTime);
                else
                    result = DateUtils.getEventsMonthWithTimeZone(timeZone, Global.currentLanguage).format(pureStartTime);
                result = String.format("%s%s", result.substring(0, 1).toUpperCase(), result.substring(1).toLowerCase());

            } catch (ParseException e) {
                e.printStackTrace();
                result = "";
            }
            return result;
        }
    };

    /**
     * Groups favourites into two sections: rows with isDownload equal to 1 go under the downloads
     * title, and any other value goes under favourites. Both strings are loaded in
     * onActivityCreated before this sectionizer is handed to the adapter.
     */
    private Sectionizer<Cursor> myEventsSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor cursor) {
            return cursor.getInt(cursor.getColumnIndex("isDownload")) == 1 ? downloads : favorites;
        }
    };

    public EventsListFragment() {
    }

    public EventsListFragment setData(Mode mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(
                R.layout.pinned_list_activity,
                container, false);


        pinnedListView = (PinnedSectionListView) v
                .findViewById(R.id.list_view);
        pinnedListView.setEmptyView(v.findViewById(R.id.empty_view));

        // In FILTERS mode an empty list means no item matches the saved tags, so the empty view
        // gets that message instead of its default text.
        if (mode == Mode.FILTERS)
            ((TextView) v.findViewById(R.id.empty_view)).setText(getString(R.string.no_data_by_tag));


        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Section titles for myEventsSectionizer; they must be loaded before the section adapter
        // asks for any header.
        favorites = getString(R.string.tab_favorites);
        downloads = getString(R.string.tab_downloads);

        // The helper is borrowed for the two lookups and released in finally, so a failed lookup
        // still returns it.
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            listHeaderColor = LFUtils.getListHeaderColor(dbHelper, 0);
            timeZone = ConfigUnits.getString(dbHelper, "eventsTimeZone");
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }
        pinnedListView.setShadowColor(listHeaderColor);

        // The title extra of the hosting activity's intent is passed on to the row adapter.
        adapter = new EventsCursorAdapter(
                getActivity(),
                getCursor(),
                getActivity().getIntent().getStringExtra(
                        "title"));
        // FAVORITES is the only mode grouped by download state; FULL, PAST and FILTERS all use
        // month headers.
        sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), adapter,
                R.layout.list_header, R.id.title, mode == Mode.FAVORITES ? myEventsSectionizer : mySectionizer, listHeaderColor, R.id.divider, false);
        pinnedListView.setAdapter(sectionAdapter);
    }

    /**
     * Returns the events cursor for the current mode. In FILTERS mode it first collects the saved
     * tag ids for action types 27 and 1003 and sets the subtitle, which stays null when both sets
     * are empty. When both are empty it returns null, so the list shows its empty view. The tag
     * sets are passed only in FILTERS mode; other modes pass null.
     */
    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            Set<Integer> savedEventsItemsWithTagsIds = new HashSet<>();
            Set<Integer> savedContentPagesWithTagsIds = new HashSet<>();
            if (mode == Mode.FILTERS) {
                savedEventsItemsWithTagsIds = (dbHelper.getPreparedQueries()).tagsByActionType(27, null, null,
                        0, Boolean.TRUE, Global.currentLanguage, true, true, false);
                savedContentPagesWithTagsIds = (dbHelper.getPreparedQueries()).tagsByActionType(1003, null, null,
                        0, Boolean.TRUE, Global.currentLanguage, true, true, false);
                subTitle = (savedEventsItemsWithTagsIds.isEmpty() && savedContentPagesWithTagsIds.isEmpty()) ? null : getString(R.string.tags_filter_on);
                // The subtitle is pushed to the activity on every query, so clearing the last tag
                // also clears the shown subtitle.
                activity.setSubTitle(subTitle);
                if (savedEventsItemsWithTagsIds.isEmpty() && savedContentPagesWithTagsIds.isEmpty())
                    return null;
            }

            return (dbHelper.getPreparedQueries()).getEvents(Global.currentLanguage, mode, mode == Mode.FILTERS ? savedEventsItemsWithTagsIds : null, mode == Mode.FILTERS ? savedContentPagesWithTagsIds : null, COLUMNS);

        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }
    }


    /**
     * Does nothing until onActivityCreated has created the adapter. It swaps in a freshly queried
     * cursor, then notifies the section adapter so the headers are recomputed for the new rows.
     */
    public void update() {
        if (adapter != null) {
            adapter.changeCursor(getCursor());
            sectionAdapter.notifyDataSetChanged();
        }
    }

    public String getSubTitle() {
        return subTitle;
    }

    @Override
    public void onDestroyView() {
        // Detaches the cursor before the view goes away; a later update() still finds the adapter
        // and requeries.
        if (adapter != null)
            adapter.changeCursor(null);
        super.onDestroyView();
    }


    public enum Mode {
        FULL, FAVORITES, PAST, FILTERS
    }

}
