/*
 * Shows FAQ entries grouped by category through a loader whose MyCursorLoader fetches the
 * categories on a background thread. onLoadFinished shows a single category as a flat ListView and
 * several as an accordion-style ExpandableListView. The expandable list gets each category's
 * entries from getChildCursor. Calling updateCurrentScrollPosition before update makes the reload
 * return to the same first visible row.
 */
package be.torlenix.congres.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.FaqExpandableListAdapter;
import be.torlenix.congres.adapters.FaqListAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.ViewUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class FaqListFragment extends BaseFragment {
    public enum Mode {
        FULL
    }
    private View view;

    private TextView nothingToShow;
    private ExpandableListView expandableListView;
    private ListView listView;
    private Mode mode = Mode.FULL;
    /**
     * First visible row saved by updateCurrentScrollPosition and restored after each load.
     */
    private int currentPosition = 0;
    /**
     * Position of the expanded group, or -1 when none is open; used to expand it again after a
     * reload.
     */
    private int currentOpenGroup = -1;
    /**
     * Cursor behind the flat list, closed when the flat list gets a new one.
     */
    private Cursor listCursor;
    /**
     * Records which list is visible, so updateCurrentScrollPosition reads from the right one.
     */
    private boolean useExpandableListView;

    /**
     * Keeps at most one group open. A click on an open group closes it and clears
     * currentOpenGroup; a click on a closed group collapses all groups, expands it and scrolls it
     * to the top. Returning true stops the default toggle.
     */
    private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            if (expandableListView.isGroupExpanded(groupPosition)) {
                expandableListView.collapseGroup(groupPosition);
                if (expandableListView.getChildAt(groupPosition) != null)
                    expandableListView.getChildAt(groupPosition).setEnabled(true);
                currentOpenGroup = -1;
            } else {
                currentOpenGroup = groupPosition;
                for (int i = 0; i < expandableListView.getCount(); i++) {
                    expandableListView.collapseGroup(i);
                    if (expandableListView.getChildAt(i) != null)
                        expandableListView.getChildAt(i).setSelected(false);
                }
                if (expandableListView.getChildAt(groupPosition) != null)
                    expandableListView.getChildAt(groupPosition).setEnabled(true);
                expandableListView.expandGroup(groupPosition);
                expandableListView.setSelectionFromTop(groupPosition, 0);
            }
            return true;
        }
    };

    /**
     * Supplies each category's FAQ cursor, looked up by the category row's _ID.
     */
    private FaqExpandableListAdapter.ChildrenCursorListener mChildrenCursorListener = new FaqExpandableListAdapter.ChildrenCursorListener() {
        @Override
        public Cursor getChildrenFacilitiesCursor(Cursor categoriesCursor) {
            return getChildCursor(categoriesCursor.getInt(categoriesCursor.getColumnIndex(BaseColumns._ID)));
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new MyCursorLoader(getActivity(), mode);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // One category is listed flat. Zero or several use the expandable list, and the empty
            // message shows only for zero.
            if (data.getCount() == 1) {
                data.moveToFirst();
                setUseExpandableListView(false);
                Cursor oldListCursor = listCursor;
                listCursor = getChildCursor(data.getInt(data.getColumnIndex(BaseColumns._ID)));
                FaqListAdapter listAdapter = new FaqListAdapter(getActivity(), listCursor);
                listView.setAdapter(listAdapter);
                if (oldListCursor != null)
                    oldListCursor.close();
                listView.setSelection(currentPosition);
            } else {
                setUseExpandableListView(true);
                FaqExpandableListAdapter mFacilitiesAdapter = new FaqExpandableListAdapter(getActivity(), data, mChildrenCursorListener);
                expandableListView.setAdapter(mFacilitiesAdapter);
                if (currentOpenGroup != -1)
                    expandableListView.expandGroup(currentOpenGroup);
                expandableListView.setSelection(currentPosition);
            }
            nothingToShow.setVisibility((data.getCount() == 0) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * Keeps the flag and the visibility of both lists in step.
     */
    private void setUseExpandableListView(boolean useExpandableListView) {
        this.useExpandableListView = useExpandableListView;
        listView.setVisibility(useExpandableListView ? View.GONE : View.VISIBLE);
        expandableListView.setVisibility(useExpandableListView ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns this for chaining; it must be called before the loader starts, since onCreateLoader
     * reads mode.
     */
    public FaqListFragment setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.faq_list_fragment, container, false);
        nothingToShow = (TextView) view.findViewById(R.id.no_items);
        expandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list);
        expandableListView.setOnGroupClickListener(groupClickListener);
        expandableListView.setGroupIndicator(null);

        listView = (ListView) view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so view is already inflated here.
        ViewUtils.setUpKeyBoardHider(view, getActivity());
        getLoaderManager().initLoader(0, getArguments(), mLoaderCallbacks);
    }

    /**
     * FULL is the only mode, so the switch always returns the category's FAQ cursor. The helper is
     * released in finally on every path.
     */
    private Cursor getChildCursor(int categoryId) {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            switch (mode) {
                case FULL:
                    return dbHelper.getPreparedQueries().faqByCategory(Global.currentLanguage, categoryId, BaseColumns._ID, "localizedSectionDescription", "is_open");
            }
            return null;
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }
    }

    /**
     * Does nothing while activity is unset; otherwise it restarts loader 0.
     */
    public void update() {
        if (activity != null) {
            getLoaderManager().restartLoader(0, getArguments(), mLoaderCallbacks);
        }
    }

    /**
     * Loads the categories on a background thread with its own helper from OpenHelperManager,
     * released in finally.
     */
    static class MyCursorLoader extends CursorLoader {
        private Mode mode;
        private Context context;

        public MyCursorLoader(Context context, Mode mode) {
            super(context);
            this.context = context;
            this.mode = mode;
        }

        @Override
        public Cursor loadInBackground() {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                switch (mode) {
                    case FULL:
                        return dbHelper.getPreparedQueries().categoriesInFaq(Global.currentLanguage, new String[]{"localizedCategoryTitle"});
                }
                return null;
            } finally {
                if (dbHelper != null)
                    OpenHelperManager.releaseHelper();
            }
        }

    }

    /**
     * Call this before update to keep the scroll position across the reload.
     */
    public void updateCurrentScrollPosition() {
        currentPosition = useExpandableListView ? expandableListView.getFirstVisiblePosition() : listView.getFirstVisiblePosition();
    }

}
