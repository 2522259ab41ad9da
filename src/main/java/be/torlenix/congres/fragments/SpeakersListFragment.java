/*
 * Shows a list of speakers from the local database in headed sections, narrowed by favorites, by
 * saved tags or by a search text depending on the mode. setData picks the mode and event before
 * the view exists. onActivityCreated then reads the header colour, builds the speaker cursor and
 * wraps its adapter in a section adapter that the pinned list shows. Each later change (a tag
 * toggle, search text or a new grouping from the options menu) runs through update, which
 * re-queries with the current mode, query and sortOrder and swaps the cursor in.
 */
package be.torlenix.congres.fragments;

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
import be.torlenix.congres.activities.SpeakerDetailsActivity;
import be.torlenix.congres.adapters.SpeakersCursorAdapter;
import be.torlenix.congres.adapters.TagsCursorAdapter;
import be.torlenix.congres.adapters.sectionadapter.Sectionizer;
import be.torlenix.congres.adapters.sectionadapter.SimpleSectionAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.TagModel;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.PinnedSectionListView;

import java.util.Set;

public class SpeakersListFragment extends BaseFragment {

    /**
     * Chooses which speakers getCursor asks for: all of them, favorites only, or those matching
     * saved tags; FILTERS also shows the tag list and its own empty-list text.
     */
    public enum Mode{
        FULL,
        FAVORITES,
        FILTERS
    }

    /**
     * Grouping picked from the options menu; each value pairs a sort order with the sectionizer
     * whose titles follow that order.
     */
    private enum GroupCriteria{
        NAME,
        COMPANY,
    }

    /**
     * Columns requested from getSpeakers; the sectionizers read localizedSpeakerFullName and
     * company by name, so both must stay in this list.
     */
    private final String[] SPEAKERS_COLUMNS = {
            "_id", "localizedSpeakerFirstName", "localizedSpeakerFullName",
            "localizedSpeakerBriefDescription", "image",
            "company", "insertion",
            "nameTitle", "favorite",
            "position"
    };
    /**
     * Holds the search text already wrapped in % by updateSearch, or null for no search.
     */
    private String currentQuery;
    private int eventId, listHeaderColor;
    private boolean isInEvent;

    private Mode mode = Mode.FULL;
    private GroupCriteria groupBy = GroupCriteria.NAME;
    private PinnedSectionListView pinnedListView;
    private TagsCursorAdapter mTagsAdapter;
    private MenuItem menuSortName, menuSortCompany;
    /**
     * sortOrder is the ordering text handed to getSpeakers; subTitle is recomputed by getCursor in
     * FILTERS mode.
     */
    private String sortOrder, subTitle;
    private ListView tagsList;

    /**
     * Orders by full name, then first name, using the LOCALIZED collation so names sort by the
     * device locale.
     */
    private final String SORT_BY_NAME = String.format("%s COLLATE LOCALIZED, %s COLLATE LOCALIZED",
            "localizedSpeakerFullName", "localizedSpeakerFirstName");
    // Speakers without a company are sorted after those with one
    private final String SORT_BY_COMPANY = String.format("CASE WHEN (%1$s IS NULL  or %1$s = '') THEN 2 ELSE 1 END ASC, %1$s COLLATE LOCALIZED, %2$s COLLATE LOCALIZED, %3$s COLLATE LOCALIZED",
            "company", "localizedSpeakerFullName",
            "localizedSpeakerFirstName");

    private SpeakersCursorAdapter mSpeakersAdapter;
    private SimpleSectionAdapter<Cursor> sectionAdapter;

    /**
     * Returns this so it can be chained after construction; mode must be set before onCreateView,
     * which reads it.
     */
    public SpeakersListFragment setData(Mode mode, int eventId, boolean isInEvent) {
        this.mode = mode;
        this.eventId = eventId;
        this.isInEvent = isInEvent;
        return this;
    }

    /**
     * Titles each row by the upper-cased first letter of localizedSpeakerFullName, matching
     * SORT_BY_NAME; for example "van Dijk" goes under "V", while a null or empty name gives the
     * empty title.
     */
    private Sectionizer<Cursor> alphabetSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor c) {
            String lastName = c.getString(c.getColumnIndex("localizedSpeakerFullName"));
            return TextUtils.isEmpty(lastName) ? "" : String.valueOf(lastName.charAt(0)).toUpperCase();
        }
    };

    /**
     * Titles rows by the upper-cased first letter of company, so "acme" and "Apex" share "A";
     * speakers with no company all get the empty title and, under SORT_BY_COMPANY, come last.
     */
    private Sectionizer<Cursor> companySectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor c) {
            String company = c.getString(c.getColumnIndex("company"));
            return TextUtils.isEmpty(company) ? "" : String.valueOf(company.charAt(0)).toUpperCase();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and the sort items appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.pinned_list_activity, container, false);
        pinnedListView = (PinnedSectionListView) v.findViewById(R.id.list_view);
        pinnedListView.setEmptyView(v.findViewById(R.id.empty_view));
        // In FILTERS mode an empty list means no speaker matches the saved tags, so the empty view
        // says that instead.
        if (mode == Mode.FILTERS)
            ((TextView) v.findViewById(R.id.empty_view)).setText(getString(R.string.no_data_by_tag));
        tagsList = (ListView) v.findViewById(R.id.search_by_tags_list);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final SQLiteDataHelper dbHelper = getHelperInternal();
        try{
            // The tag list is built only in FILTERS mode and only when tags are reported visible;
            // otherwise mTagsAdapter stays null, which update checks.
            if (mode == Mode.FILTERS && dbHelper.getPreparedQueries().tagsIsVisible(4, eventId, eventId != 0, Global.currentLanguage, false)) {
                ((LinearLayout)tagsList.getParent()).setVisibility(View.VISIBLE);
                mTagsAdapter = new TagsCursorAdapter(getActivity(), getTagsCursor(dbHelper),
                        4, eventId, false, LFUtils.getInteractiveColor(dbHelper));
                mTagsAdapter.setListener(tagsListener);
                tagsList.setAdapter(mTagsAdapter);
                tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        mTagsAdapter.clickOnItem(view, (int)id);
                    }
                });
            }
            // Read while the helper is held, so the colour is ready for the list shadow and the
            // section headers below.
            listHeaderColor = LFUtils.getListHeaderColor(dbHelper, eventId);
        }finally {
            if(dbHelper != null)
                releaseHelperInternal();
        }
        pinnedListView.setShadowColor(listHeaderColor);

        // Must be set before getCursor, which passes sortOrder to the query; a new view always
        // starts name-ordered with alphabetic sections.
        sortOrder = SORT_BY_NAME;

        mSpeakersAdapter = new SpeakersCursorAdapter(getActivity(), getCursor());
        sectionAdapter = new SimpleSectionAdapter<>(getActivity(),
                mSpeakersAdapter, R.layout.list_header, R.id.title, alphabetSectionizer, listHeaderColor, R.id.divider, false);
        pinnedListView.setAdapter(sectionAdapter);

        pinnedListView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onDestroyView() {
        if (mSpeakersAdapter != null) {
            // Handing the adapter a null cursor lets go of the query result once the view is torn
            // down.
            mSpeakersAdapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // menuSortName and menuSortCompany are kept so updateGroupBy can move the check mark; the
        // item matching groupBy starts checked.
        menu.findItem(R.id.action_sort).setVisible(true);
        menuSortName = menu.findItem(R.id.action_sort_name);
        menuSortCompany = menu.findItem(R.id.action_sort_company);
        switch (groupBy){
            case NAME:
                menuSortName.setChecked(true);
                break;
            case COMPANY:
                menuSortCompany.setChecked(true);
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
            case R.id.action_sort_name:
                updateGroupBy(GroupCriteria.NAME);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private Cursor getCursor(){
        final SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            Set<Integer> savedItemsWithTagsIds = null;
            // The saved tag ids decide both the subtitle and whether any query runs: with none
            // saved, the subtitle is cleared and null is returned, leaving the list empty.
            if(mode == Mode.FILTERS) {
                savedItemsWithTagsIds = dbHelper.getPreparedQueries().tagsByActionType(4, null,
                        null, eventId, eventId != 0, Global.currentLanguage, true, true, false);
                subTitle = !savedItemsWithTagsIds.isEmpty() ? getString(R.string.tags_filter_on) : null;
                if (savedItemsWithTagsIds.isEmpty())
                    return null;
            }

            return dbHelper.getPreparedQueries().getSpeakers(Global.currentLanguage, eventId, isInEvent, mode == Mode.FAVORITES,
                    mode == Mode.FILTERS ? savedItemsWithTagsIds : null, currentQuery, sortOrder, SPEAKERS_COLUMNS);
        }finally {
            // The finally block also runs on the early null return, so the helper is released on
            // every path.
            if(dbHelper != null)
                releaseHelperInternal();
        }
    }

    /**
     * Collects the tag ids for this event and loads those tags with TagModel's columns; the caller
     * owns dbHelper and releases it.
     */
    private Cursor getTagsCursor(SQLiteDataHelper dbHelper){
        final Set<Integer> tagsIds = dbHelper.getPreparedQueries().tagsByActionType(4, null, null,
                eventId, eventId != 0, Global.currentLanguage, false, false, false);
        return dbHelper.getPreparedQueries().tagsByIds(4, Global.currentLanguage, tagsIds, -1, false,
                false, false, false, TagModel.TAGS_COLUMNS);
    }

    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            // update must come first because getCursor recomputes subTitle, which the activity
            // then shows.
            update();
            ((BaseActivity)getActivity()).setSubTitle(subTitle);
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Passes the row id as an int, whether tag filtering is on, and the title from the
            // host activity's own intent.
            Intent intent = new Intent(getActivity(), SpeakerDetailsActivity.class).putExtra("id", (int) id)
                    .putExtra("filter_mode", mode == Mode.FILTERS)
                    .putExtra("title", getActivity().getIntent().getStringExtra("title"));
            // From Jelly Bean on, the row's image is the shared element named "image"; either way
            // the result returns to the activity under request code 10001.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getActivity()
                        .startActivityForResult(
                                intent,
                                10001,
                                ActivityOptionsCompat.makeSceneTransitionAnimation(
                                        getActivity(),
                                        view.findViewById(R.id.image),
                                        "image").toBundle());
            } else
                getActivity().startActivityForResult(intent, 10001);
        }
    };

    /**
     * Does nothing until onActivityCreated has built the adapter. Otherwise swaps in a fresh
     * cursor, tells the current section adapter to rebuild its headers and, in FILTERS mode,
     * reloads the tag list if it exists and tags are still visible.
     */
    public void update() {
        if(mSpeakersAdapter != null) {
            mSpeakersAdapter.changeCursor(getCursor());
            sectionAdapter.notifyDataSetChanged();
            if(mode == Mode.FILTERS) {
                final SQLiteDataHelper dbHelper = getHelperInternal();
                try {
                    if (mTagsAdapter != null && dbHelper.getPreparedQueries().tagsIsVisible(
                            4, eventId, eventId != 0, Global.currentLanguage, false)) {
                        mTagsAdapter.changeCursor(getTagsCursor(dbHelper));
                    }
                }finally {
                    if(dbHelper != null)
                        releaseHelperInternal();
                }
            }
        }
    }

    /**
     * Wraps non-empty text in %, so "ann" becomes "%ann%"; null or empty clears the search. The
     * list re-queries at once.
     */
    public void updateSearch(String currentQuery) {
        if(!TextUtils.isEmpty(currentQuery))
            this.currentQuery = "%" + currentQuery + "%";
        else this.currentQuery = null;
        update();
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Does nothing if the criteria is unchanged. Otherwise sets sortOrder and a new section
     * adapter with the matching sectionizer and attaches it, then update re-queries in the new
     * order. The menu fields must already exist, which holds because only onOptionsItemSelected
     * calls this.
     */
    private void updateGroupBy(GroupCriteria criteria){
        if(groupBy != criteria){
            groupBy = criteria;
            switch (criteria){
                case NAME:
                    menuSortName.setChecked(true);
                    sortOrder = SORT_BY_NAME;
                    sectionAdapter = new SimpleSectionAdapter<>(getActivity(),
                            mSpeakersAdapter, R.layout.list_header, R.id.title, alphabetSectionizer, listHeaderColor, R.id.divider, false);
                    break;
                case COMPANY:
                    menuSortCompany.setChecked(true);
                    sortOrder = SORT_BY_COMPANY;
                    sectionAdapter = new SimpleSectionAdapter<>(getActivity(),
                            mSpeakersAdapter, R.layout.list_header, R.id.title, companySectionizer, listHeaderColor, R.id.divider, false);
                    break;
            }
            pinnedListView.setAdapter(sectionAdapter);
            update();
        }
    }
}
