/*
 * Shows a list of global events grouped under month headers that stay pinned at the top while
 * scrolling. onActivityCreated reads the header colour and the events time zone from the database,
 * queries the events for the current language and the chosen Mode, and wraps a
 * GlobalEventsCursorAdapter in a SimpleSectionAdapter whose sectionizer builds each header from
 * the event start time. setData chooses the Mode before that first query, and update() runs the
 * query again and swaps in the new cursor.
 */
package be.torlenix.congres.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.GlobalEventsCursorAdapter;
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

public class GlobalEventsListFragment extends BaseFragment {
    public enum Mode {
        FULL, FAVORITES, PAST
    }

    /**
     * Defaults to FULL and is set through setData. It is read on every query, so a change made
     * after the list is built only takes effect on the next update().
     */
    private Mode mode = Mode.FULL;
    private boolean showYear = true;
    private int listHeaderColor;
    private String timeZone;
    private String favorites;
    private String downloads;
    private String subTitle;

    /**
     * Projection passed to the events query. The aliases are the column names read back from the
     * cursor; for example, dateSectionizer reads e_start.
     */
    private final String[] COLUMNS = {
            "E._id",
            "favorite",
            "E.code AS e_code",
            "E.startTime AS e_start",
            "E.endTime AS e_end",
            "E.image AS e_image",
            "EL.localizedGlobalEventTitle AS e_title",
            "type"
    };

    private PinnedSectionListView pinnedListView;
    private GlobalEventsCursorAdapter adapter;
    private SimpleSectionAdapter<Cursor> sectionAdapter;

    public GlobalEventsListFragment setData(Mode mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pinned_list_activity, container, false);
        pinnedListView = (PinnedSectionListView) v.findViewById(R.id.list_view);
        pinnedListView.setEmptyView(v.findViewById(R.id.empty_view));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        favorites = getString(R.string.tab_favorites);
        downloads = getString(R.string.tab_downloads);
        // The helper is released in finally even if a lookup throws, so each acquire is paired
        // with a release.
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            listHeaderColor = LFUtils.getListHeaderColor(dbHelper, 0);
            timeZone = ConfigUnits.getString(dbHelper, "eventsTimeZone");
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        pinnedListView.setShadowColor(listHeaderColor);
        // The third argument is the launching Intent's "title" extra, which is null when the
        // Intent does not carry one.
        adapter = new GlobalEventsCursorAdapter(getActivity(), getCursor(), getActivity().getIntent().getStringExtra("title"));
        sectionAdapter = new SimpleSectionAdapter<>(getActivity(), adapter, R.layout.list_header, R.id.title, dateSectionizer, listHeaderColor, R.id.divider, false);
        pinnedListView.setAdapter(sectionAdapter);
    }

    @Override
    public void onDestroyView() {
        // Detaches the cursor and drops the adapter. Because update() checks adapter for null, any
        // call to it after this does nothing.
        if (adapter != null) {
            adapter.changeCursor(null);
            adapter = null;
        }
        super.onDestroyView();
    }

    /**
     * Builds a header title from a row's e_start. The value is parsed as an SQL date and formatted
     * as the month, with the year while showYear is true, in the events time zone and current
     * language. Only the first letter is then upper-cased and the rest lower-cased, so a formatted
     * "mAY" becomes "May". A ParseException yields an empty title.
     */
    private Sectionizer<Cursor> dateSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor c) {
            try {
                String dirtyStartTime = c.getString(c.getColumnIndex("e_start"));
                Date pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
                String value;
                if (showYear) {
                    value = DateUtils.getEventsMonthYearWithTimeZone(timeZone, Global.currentLanguage).format(pureStartTime);
                } else {
                    value = DateUtils.getEventsMonthWithTimeZone(timeZone, Global.currentLanguage).format(pureStartTime);
                }
                return String.format("%s%s", value.substring(0, 1).toUpperCase(), value.substring(1).toLowerCase());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return "";
        }
    };

    /**
     * Queries with the current Global.currentLanguage and mode, so a language change shows up on
     * the next update(). The helper is released before the cursor is returned.
     */
    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            return dbHelper.getPreparedQueries().getGlobalEvents(Global.currentLanguage, mode, COLUMNS);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * After the new cursor is in place, the section adapter is notified so the month headers are
     * recomputed from it.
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
}
