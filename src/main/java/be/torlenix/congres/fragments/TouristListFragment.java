/*
 * Lists tourist entries grouped by category. A background loader fetches the categories, and each
 * category's entries are fetched on demand. If exactly one category comes back, its entries appear
 * in a flat ListView. Otherwise an ExpandableListView shows the categories as groups and keeps at
 * most one open. In FULL mode, the saved tag filters for actionType decide whether the loader is
 * switched to RETURN_EMPTY and which item ids are allowed. setMode should be called before the
 * loader starts, and update or updateSearch restart it so filters and search text are read again.
 */
package be.torlenix.congres.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.TouristInfoDetailsActivity;
import be.torlenix.congres.adapters.TouristCursorAdapter;
import be.torlenix.congres.adapters.TouristExpandableAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.interfaces.UpdateInterface;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class TouristListFragment extends BaseFragment {

    private View view;

    /**
     * RETURN_EMPTY is only ever passed to the loader when FULL-mode filters match nothing.
     * getChildCursor returns null for it.
     */
    public enum Mode {
        FULL, FAVORITE, RETURN_EMPTY
    }

    private TextView nothingToShow;
    private Mode mode = Mode.FULL;
    private String subTitle;
    /**
     * -1 means no group is open. The value is kept across reloads so onLoadFinished can reopen the
     * same group.
     */
    private int currentOpenGroup = -1;

    private TouristExpandableAdapter expandableListAdapter;

    private ExpandableListView expandableListView;

    private int actionType;

    private UpdateInterface updateSubTitleInterface;

    private String currentQuery;

    /**
     * Returning true consumes the click, so the list's default expand and collapse does not run
     * and this handler controls both.
     */
    private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                    long id) {
            // A click on an open group closes it and clears currentOpenGroup.
            if (expandableListView.isGroupExpanded(groupPosition)) {
                expandableListView.collapseGroup(groupPosition);
                if (expandableListView.getChildAt(groupPosition) != null) {
                    expandableListView.getChildAt(groupPosition).setEnabled(true);
                }
                currentOpenGroup = -1;
            } else {
                currentOpenGroup = groupPosition;
                // Every position is collapsed before the clicked group is expanded, which keeps at
                // most one group open. The group is then scrolled to the top of the list.
                for (int childIndex = 0, count = expandableListView.getCount(); childIndex < count; childIndex++) {
                    expandableListView.collapseGroup(childIndex);
                    if (expandableListView.getChildAt(childIndex) != null) {
                        expandableListView.getChildAt(childIndex).setSelected(false);
                    }
                }
                if (expandableListView.getChildAt(groupPosition) != null) {
                    expandableListView.getChildAt(groupPosition).setEnabled(true);
                }
                expandableListView.expandGroup(groupPosition);
                expandableListView.setSelectionFromTop(groupPosition, 0);
            }
            return true;
        }
    };

    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {
            // The category id comes from the group cursor's "C._id" column, so the group query
            // must provide that column name.
            Cursor group = (Cursor) parent.getExpandableListAdapter().getGroup(groupPosition);
            int groupId = group.getInt(group.getColumnIndex("C._id"));
            startDetailsActivity((int) id, groupId, v);
            return false;
        }
    };

    private ListView listView;

    private Cursor listChildCursor;

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
            // In the flat list, each entry row carries its own "category" column for the group id.
            int groupId = cursor.getInt(cursor.getColumnIndex("category"));
            startDetailsActivity((int) id, groupId, view);
        }
    };

    /**
     * Exactly one of the two lists is visible at a time.
     */
    private void setUseExpandableListView(boolean useExpandableListView) {
        listView.setVisibility(useExpandableListView ? View.GONE : View.VISIBLE);
        expandableListView.setVisibility(!useExpandableListView ? View.GONE : View.VISIBLE);
    }

    /**
     * The expandable adapter calls this for each category row to get its entries, keyed by the
     * row's "_id".
     */
    private TouristExpandableAdapter.ChildrenCursorListener childrenCursorListener = new TouristExpandableAdapter.ChildrenCursorListener() {
        @Override
        public Cursor getChildrenCursor(Cursor categoriesCursor) {
            return getChildCursor(categoriesCursor.getInt(categoriesCursor.getColumnIndex("_id")));
        }
    };

    /**
     * The loader is static and keeps its own copy of mode, query and ids, so a background load
     * uses the values captured when it was created. loadInBackground is overridden to query the
     * database directly.
     */
    private static class MyCursorLoader extends CursorLoader {

        private Context context;
        private Mode mode;
        private String currentQuery;
        private Set<Integer> ids;

        public MyCursorLoader(Context context, Mode mode, String currentQuery, Set<Integer> ids) {
            super(context);
            this.context = context;
            this.mode = mode;
            this.currentQuery = currentQuery;
            this.ids = ids;
        }

        @Override
        public Cursor loadInBackground() {
            // Each load obtains its own helper and releases it in finally, even if the query
            // throws.
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                return dbHelper.getPreparedQueries().categoriesInTourists(
                        Global.currentLanguage,
                        new String[]{"localizedCategoryTitle"},
                        null,
                        mode == Mode.FAVORITE,
                        ids,
                        currentQuery,
                        mode == Mode.RETURN_EMPTY
                );
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            MyCursorLoader loader;
            // FULL mode reads the tag selections on the calling thread, before the loader exists,
            // and bakes the result into the loader's mode and ids.
            if (mode == Mode.FULL) {
                SQLiteDataHelper dbHelper = getHelperInternal();
                Set<Integer> savedTags, savedAndConditionalsTags, andConditionalsTags, idsWithTags;
                try {
                    savedTags = dbHelper.getPreparedQueries().tagsByActionType(
                            actionType, null, null, 0, false, Global.currentLanguage, true, false, false, false, null
                    );

                    savedAndConditionalsTags = dbHelper.getPreparedQueries().tagsByActionType(
                            actionType, null, null, 0, false, Global.currentLanguage, true, false, false, true, null
                    );

                    andConditionalsTags = dbHelper.getPreparedQueries().tagsByActionType(
                            actionType, null, null, 0, false, Global.currentLanguage, false, false, false, true, null
                    );

                    idsWithTags = dbHelper.getPreparedQueries().getItemsWithConditionalTags(
                            actionType, Global.currentLanguage, savedTags, savedAndConditionalsTags
                    );
                } finally {
                    if (dbHelper != null) {
                        releaseHelperInternal();
                    }
                }

                // A filter counts as active when either savedTags or savedAndConditionalsTags is
                // non-empty. This also sets the subtitle that onLoadFinished reports through
                // updateSubTitleInterface.
                boolean tagsSelected = !savedTags.isEmpty() || !savedAndConditionalsTags.isEmpty();
                subTitle = tagsSelected ? getString(R.string.tags_filter_on) : null;

                boolean returnEmpty;
                // Whenever a filter is active, an idsWithTags that is null or empty forces
                // RETURN_EMPTY. For example, savedTags {3} with idsWithTags {} loads nothing. With
                // no filter active, nothing is forced empty, and idsWithTags is still passed on to
                // the loader.
                if (tagsSelected) {
                    if (!savedTags.isEmpty() && !savedAndConditionalsTags.isEmpty()) {
                        returnEmpty = idsWithTags == null || idsWithTags.isEmpty() || savedTags.isEmpty()
                                || (savedAndConditionalsTags.isEmpty() && !andConditionalsTags.isEmpty());
                    } else {
                        returnEmpty = idsWithTags == null || idsWithTags.isEmpty();
                    }
                } else {
                    returnEmpty = false;
                }
                loader = new MyCursorLoader(getActivity(), returnEmpty ? Mode.RETURN_EMPTY : mode, currentQuery, idsWithTags);

            } else {
                // FAVORITE mode applies no tag filtering, so ids are null.
                loader = new MyCursorLoader(getActivity(), mode, currentQuery, null);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
            // A single category skips the group level. moveToFirst is required before reading its
            // "_id" from row 0.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                setUseExpandableListView(false);
                Cursor previousChildCursor = listChildCursor;
                listChildCursor = getChildCursor(cursor.getInt(cursor.getColumnIndex("_id")));
                TouristCursorAdapter mTouristsAdapter = new TouristCursorAdapter(getActivity(), listChildCursor);
                listView.setAdapter(mTouristsAdapter);
                if (previousChildCursor != null) {
                    previousChildCursor.close();
                }
            } else {
                // The scroll position and the top offset of the first visible row are captured
                // before the adapter is replaced, then restored afterwards so a reload does not
                // jump to the top.
                int index = expandableListView.getFirstVisiblePosition();
                View v = expandableListView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();
                setUseExpandableListView(true);
                expandableListAdapter = new TouristExpandableAdapter(getActivity(), cursor, childrenCursorListener);
                expandableListView.setAdapter(expandableListAdapter);
                if (currentOpenGroup != -1) {
                    expandableListView.expandGroup(currentOpenGroup);
                }
                expandableListView.setSelectionFromTop(index, top);
            }
            // A count of 0 takes the expandable branch with no groups, so the no-items text is
            // what the user sees.
            nothingToShow.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
            if (updateSubTitleInterface != null) updateSubTitleInterface.update();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * Returns this so it can be chained after construction. Without this call, mode stays FULL and
     * actionType stays 0.
     */
    public TouristListFragment setMode(Mode mode, UpdateInterface updateSubTitleInterface) {
        this.mode = mode;
        this.updateSubTitleInterface = updateSubTitleInterface;
        actionType = 15;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tourist_list_fragment, container, false);
        nothingToShow = (TextView) view.findViewById(R.id.no_items);

        expandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list);
        expandableListView.setOnGroupClickListener(groupClickListener);
        expandableListView.setOnChildClickListener(childClickListener);

        // Null removes the default expand arrow from group rows.
        expandableListView.setGroupIndicator(null);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(onItemClickListener);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments bundle is passed on, but onCreateLoader does not read it.
        getLoaderManager().initLoader(0, getArguments(), loaderCallbacks);
    }

    private void startDetailsActivity(int id, int groupId, View view) {
        Intent intent = new Intent(getActivity(), TouristInfoDetailsActivity.class)
                .putExtra("id", id)
                .putExtra("title", getActivity().getIntent().getStringExtra("title"))
                .putExtra("group_id", groupId);
        // The activity starts the details screen, not the fragment, so the activity receives the
        // result.
        getActivity().startActivityForResult(intent, 10001);
    }

    private Cursor getChildCursor(int categoryId) {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // FULL recomputes the saved tag sets and allowed ids for each category, so children
            // follow the current filters. FAVORITE restricts to favourites with no id set. Any
            // other mode returns null.
            switch (mode) {
                case FULL:
                    Set<Integer> savedTags = dbHelper.getPreparedQueries().tagsByActionType(
                            actionType, null, null, 0, false, Global.currentLanguage, true, false, false, false, null
                    );

                    Set<Integer> savedAndConditionalsTags = dbHelper.getPreparedQueries().tagsByActionType(
                            actionType, null, null, 0, false, Global.currentLanguage, true, false, false, true, null
                    );

                    Set<Integer> idsWithTags = dbHelper.getPreparedQueries().getItemsWithConditionalTags(
                            actionType, Global.currentLanguage, savedTags, savedAndConditionalsTags
                    );

                    return dbHelper.getPreparedQueries().touristsByCategory(
                            Global.currentLanguage, categoryId, idsWithTags, false, currentQuery
                    );
                case FAVORITE:
                    return dbHelper.getPreparedQueries().touristsByCategory(
                            Global.currentLanguage, categoryId, null, true, currentQuery
                    );
            }
            return null;
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    public void update() {
        // restartLoader discards the running loader and calls onCreateLoader again, which re-reads
        // tag filters and the query. Nothing happens while activity is null.
        if (activity != null) getLoaderManager().restartLoader(0, getArguments(), loaderCallbacks);
    }

    public void updateSearch(String currentQuery) {
        if (!TextUtils.isEmpty(currentQuery)) {
            // Non-empty text is wrapped in % wildcards, for example "museum" becomes "%museum%".
            // Empty text clears the stored query before the reload.
            this.currentQuery = "%" + currentQuery + "%";
        } else {
            this.currentQuery = null;
        }
        update();
    }

    public String getSubTitle() {
        return subTitle;
    }
}
