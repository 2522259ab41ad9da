/*
 * Shows sponsors from the local database in a plain list, either all of them or, in FILTERS mode,
 * only those matching saved tags, plus an optional search text. The grouping chosen in the options
 * menu changes the query itself: grouping by locations requests a joined column set that adds the
 * location title. onCreateView builds the tag list, onActivityCreated builds the sponsor adapter,
 * and update swaps in a fresh cursor after tag changes, searches and regrouping.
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
import be.torlenix.congres.activities.SponsorDetailsActivity;
import be.torlenix.congres.adapters.SponsorsCursorAdapter;
import be.torlenix.congres.adapters.TagsCursorAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.TagModel;
import be.torlenix.congres.utils.LFUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class SponsorsListFragment extends BaseFragment{

    public enum Mode{
        FULL,
        FILTERS
    }

    private enum GroupCriteria{
        TITLE,
        LOCATIONS
    }

    /**
     * Plain columns used when grouping by title.
     */
    private static String[] SPONSORS_COLUMNS = {
            "localizedSponsorTitle", "_id",
            "image", "localizedSponsorBriefDescription",
            "localizedSponsorFullDescription"
    };
    private final String[] LOCATIONS_WITH_SPONSORS = {
            "ILOC.localizedSponsorTitle",
            "I._id",
            String.format("I.%s", "image"),
            String.format("ILOC.%s", "localizedSponsorBriefDescription"),
            String.format("ILOC.%s", "localizedSponsorFullDescription"),
            String.format("LLOC.%s", "localizedLocationTitle")
    };
    private String currentQuery;
    private ListView listView;

    private Mode mode = Mode.FULL;
    private GroupCriteria groupBy = GroupCriteria.TITLE;
    private TagsCursorAdapter mTagsAdapter;
    private MenuItem menuSortTitle, menuSortLocations;
    private String subTitle;
    private LinearLayout tagsContainer;
    private ListView tagsList;

    private SponsorsCursorAdapter mSponsorsAdapter;

    /**
     * Returns this for chaining; call before the view is created, since onCreateView reads mode.
     */
    public SponsorsListFragment setMode(Mode mode) {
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
        final View v = inflater.inflate(R.layout.list_activity_with_tags, container, false);
        listView = (ListView) v.findViewById(R.id.list_view);
        listView.setEmptyView(v.findViewById(R.id.empty_view));
        // In FILTERS mode an empty list means no sponsor matches the saved tags, so the empty view
        // says that.
        if(mode == Mode.FILTERS)
            ((TextView) v.findViewById(R.id.empty_view)).setText(getString(R.string.no_data_by_tag));
        final SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // Tags are set up here, while the view is built, only in FILTERS mode and when tags
            // are reported visible; otherwise tagsList and mTagsAdapter stay null, which update
            // checks.
            if (mode == Mode.FILTERS && dbHelper.getPreparedQueries().tagsIsVisible(6, 0, false,
                    Global.currentLanguage, false)) {
                tagsList = (ListView) v.findViewById(R.id.search_by_tags_list);
                tagsContainer = (LinearLayout) tagsList.getParent();
                tagsContainer.setVisibility(View.VISIBLE);
                mTagsAdapter = new TagsCursorAdapter(getActivity(), getTagsCursor(dbHelper), 6,
                        -1, false, LFUtils.getInteractiveColor(dbHelper));
                mTagsAdapter.setListener(tagsListener);
                tagsList.setAdapter(mTagsAdapter);
                tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        mTagsAdapter.clickOnItem(view, (int) id);
                    }
                });
            }
        }finally {
            if(dbHelper != null)
                releaseHelperInternal();
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getCursor returns null in FILTERS mode when no tags are saved, so the list starts on its
        // empty view.
        mSponsorsAdapter = new SponsorsCursorAdapter(getActivity(), getCursor());
        listView.setAdapter(mSponsorsAdapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onDestroyView() {
        if (mSponsorsAdapter != null) {
            // Handing the adapter a null cursor lets go of the query result once the view is gone.
            mSponsorsAdapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // The sort menu appears only when the query reports locations for these sponsors.
            menu.findItem(R.id.action_sort).setVisible(
                dbHelper.getPreparedQueries().moduleHaveLocations(6, Global.currentLanguage));
        }finally {
            if(dbHelper != null)
                OpenHelperManager.releaseHelper();
        }
        // Kept so updateGroupBy can move the check mark; the item matching groupBy starts checked.
        menuSortTitle = menu.findItem(R.id.action_sort_title);
        menuSortLocations = menu.findItem(R.id.action_sort_locations);
        switch (groupBy){
            case TITLE:
                menuSortTitle.setChecked(true);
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
            case R.id.action_sort_locations:
                updateGroupBy(GroupCriteria.LOCATIONS);
                break;
            case R.id.action_sort_title:
                updateGroupBy(GroupCriteria.TITLE);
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
            // The saved tag ids set the subtitle and decide whether any query runs: with none
            // saved, the subtitle is cleared and null is returned.
            if(mode == Mode.FILTERS){
                savedItemsWithTagsIds = dbHelper.getPreparedQueries().tagsByActionType(6, null,
                        null, 0, false, Global.currentLanguage, true, true, false);
                subTitle = !savedItemsWithTagsIds.isEmpty() ? getString(R.string.tags_filter_on) : null;
                if(savedItemsWithTagsIds.isEmpty())
                    return null;
            }
            // The locations flag and the column set both come from groupBy, so they always agree;
            // the tag ids only apply in FILTERS mode.
            return dbHelper.getPreparedQueries().getSponsors(Global.currentLanguage, mode == Mode.FILTERS ? savedItemsWithTagsIds : null,
                    currentQuery, groupBy == GroupCriteria.LOCATIONS, groupBy == GroupCriteria.LOCATIONS ? LOCATIONS_WITH_SPONSORS : SPONSORS_COLUMNS);
        }finally {
            // This release also runs on the early null return above.
            if(dbHelper != null)
                OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Collects tag ids for the sponsor tags and loads those tags with TagModel's columns; the
     * caller owns dbHelper and releases it.
     */
    private Cursor getTagsCursor(SQLiteDataHelper dbHelper){
        final Set<Integer> tagsIds = dbHelper.getPreparedQueries().tagsByActionType(6, null, null,
                0, false, Global.currentLanguage, false, false, false);
        return dbHelper.getPreparedQueries().tagsByIds(6, Global.currentLanguage, tagsIds, -1, false,
                false, false, false, TagModel.TAGS_COLUMNS);
    }

    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            // update must run first because getCursor recomputes subTitle, which the activity then
            // shows.
            update();
            ((BaseActivity)getActivity()).setSubTitle(subTitle);
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Passes the row id as an int and whether tag filtering is on; the details screen
            // returns its result to the activity under request code 10001.
            Intent intent = new Intent(getActivity(), SponsorDetailsActivity.class)
                    .putExtra("id", (int) id).putExtra("filter_mode", mode == Mode.FILTERS);
            // From Jelly Bean on, the row's image is the shared element named "image" in the
            // transition.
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
     * cursor and, in FILTERS mode, reloads the tag list when it exists and tags are still visible.
     */
    public void update() {
        if(mSponsorsAdapter != null) {
            mSponsorsAdapter.changeCursor(getCursor());
            if(mode == Mode.FILTERS) {
                final SQLiteDataHelper dbHelper = getHelperInternal();
                try {
                    if (mTagsAdapter != null && dbHelper.getPreparedQueries().tagsIsVisible(
                            6, 0, false, Global.currentLanguage, false)) {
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
     * Wraps non-empty text in %, so "gold" becomes "%gold%"; null or empty clears the search. The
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
     * Acts only once the adapter exists and the criteria changes. groupBy is set first because
     * getCursor reads it to choose the columns and the locations flag. The adapter is then
     * reattached to the list, and update queries again with the same settings.
     */
    private void updateGroupBy(GroupCriteria criteria){
        if(mSponsorsAdapter != null && groupBy != criteria){
            groupBy = criteria;

            mSponsorsAdapter.changeCursor(getCursor());
            switch (criteria){
                case TITLE:
                    menuSortTitle.setChecked(true);
                    break;
                case LOCATIONS:
                    menuSortLocations.setChecked(true);
                    break;
            }
            listView.setAdapter(mSponsorsAdapter);
            update();
        }
    }
}
