/*
 * Lists facilities grouped by category, either filtered by the user's saved tags (FULL) or limited
 * to nearby items (NEARBY), with an optional text search. The loader built in loaderCallbacks
 * fetches the category cursor on a background thread through MyCursorLoader. onLoadFinished then
 * shows either a flat ListView of one category's facilities or an ExpandableListView whose child
 * cursors come from getChildCursor. getChildCursor rebuilds the same tag or nearby id filter and
 * reads currentQuery, so both levels share one filter. setMode must be called before the view and
 * loader are created, and update, updateSearch and getInBeaconTags all restart the loader.
 */
package be.torlenix.congres.fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.FacilityDetailsActivity;
import be.torlenix.congres.adapters.FacilitiesCursorAdapter;
import be.torlenix.congres.adapters.FacilitiesExpandableListAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.interfaces.UpdateInterface;
import be.torlenix.congres.tasks.GetInBeaconTagsTask;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class FacilitiesListFragment extends BaseFragment {
    /**
     * FULL applies the saved tag filter and NEARBY limits results to nearby ids. RETURN_EMPTY is
     * chosen in onCreateLoader when the filter leaves nothing to show.
     */
    public enum Mode {
        FULL, RETURN_EMPTY, NEARBY
    }
    private View view;
    private FacilitiesExpandableListAdapter expandableListAdapter;

    private TextView nothingToShow;
    private String subTitle;
    private String currentQuery;
    private ExpandableListView expandableListView;
    private ListView listView;
    private Mode mode = Mode.FULL;
    /**
     * Position of the single expanded group, or -1 when none is open; kept so a reload can expand
     * it again.
     */
    private int currentOpenGroup = -1;
    private UpdateInterface updateSubTitleInterface;
    private GetInBeaconTagsTask getInBeaconTagsTask = null;
    private Cursor flatListCursor;


    /**
     * Gives accordion behaviour: a click on an open group closes it, and a click on a closed group
     * closes the others, opens it and scrolls it to the top. Returning true consumes the click, so
     * the list's own expand toggle does not run a second time.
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
                // Every group is collapsed before the chosen one is expanded, so at most one stays
                // open.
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
     * Opens the details screen for the clicked facility: id is the child row id, and the group's
     * id comes from the group cursor's "C._id" column. Returning false leaves the click
     * unconsumed.
     */
    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            final Cursor group = (Cursor) parent.getExpandableListAdapter().getGroup(groupPosition);
            int groupId = group.getInt(group.getColumnIndex("C._id"));
            startDetailsActivity((int) id, groupId, v);
            return false;
        }
    };

    /**
     * Handles the flat list used when only one category is loaded. The category id comes from the
     * row's own "category" column because there is no group cursor.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final Cursor group = (Cursor) parent.getAdapter().getItem(position);
            int groupId = group.getInt(group.getColumnIndex("category"));
            startDetailsActivity((int) id, groupId, view);
        }
    };

    /**
     * Called by the expandable adapter for each category row. It passes the row's _ID to
     * getChildCursor, so children get the same filter and search as the groups.
     */
    private FacilitiesExpandableListAdapter.ChildrenCursorListener childrenCursorListener = new FacilitiesExpandableListAdapter.ChildrenCursorListener() {
        @Override
        public Cursor getChildrenCursor(Cursor categoriesCursor) {
            return getChildCursor(categoriesCursor.getInt(categoriesCursor.getColumnIndex(BaseColumns._ID)));
        }
    };

    /**
     * onCreateLoader runs the filter queries itself and hands the resulting id set and effective
     * mode to MyCursorLoader, which runs the category query in the background.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The helper is released in the finally block on every exit, including both return
            // statements.
            SQLiteDataHelper dbHelper = getHelperInternal();
            try {
                if (mode == Mode.FULL) {
                    // The three tag lookups differ only in their seventh and tenth boolean
                    // arguments. The first two feed the item filter; the third is used only in the
                    // empty check below.
                    Set<Integer> savedTags = dbHelper.getPreparedQueries().tagsByActionType(29, null, null, 0, false, Global.currentLanguage, true, false, false, false, null);
                    Set<Integer> savedAndConditionalsTags = dbHelper.getPreparedQueries().tagsByActionType(29, null, null, 0, false, Global.currentLanguage, true, false, false, true, null);
                    Set<Integer> andConditionalsTags = dbHelper.getPreparedQueries().tagsByActionType(29, null, null, 0, false, Global.currentLanguage, false, false, false, true, null);

                    Set<Integer> idsWithTags = dbHelper.getPreparedQueries().getItemsWithConditionalTags(29, Global.currentLanguage, savedTags, savedAndConditionalsTags);
                    // subTitle is set as a side effect; the host reads it through getSubTitle
                    // after onLoadFinished calls updateSubTitleInterface.
                    boolean tagsSelected = (!savedTags.isEmpty() || !savedAndConditionalsTags.isEmpty());

                    subTitle = tagsSelected ? getString(R.string.tags_filter_on) : null;

                    Mode realMode;
                    // Both arms reduce to one test: when tags are selected, a null or empty
                    // idsWithTags forces RETURN_EMPTY. In the second arm savedTags and
                    // savedAndConditionalsTags are both non-empty, so the extra terms are false.
                    // Example: savedTags {3}, empty savedAndConditionalsTags and empty idsWithTags
                    // give RETURN_EMPTY; with no tags selected the mode stays FULL.
                    if (tagsSelected && ((savedTags.isEmpty() || savedAndConditionalsTags.isEmpty()) ? idsWithTags == null || idsWithTags.isEmpty() : idsWithTags == null || idsWithTags.isEmpty() || savedTags.isEmpty() || (savedAndConditionalsTags.isEmpty() && !andConditionalsTags.isEmpty()))) {
                        realMode = Mode.RETURN_EMPTY;
                    } else {
                        realMode = mode;
                    }
                    return new MyCursorLoader(getActivity(), realMode, currentQuery, idsWithTags);
                } else {
                    // Reached for NEARBY and for any other mode that is not FULL.
                    Set<Integer> nearByIds = dbHelper.getPreparedQueries().getNearBy(29);

                    // A non-null but empty nearby set, or Bluetooth being off or absent, forces an
                    // empty result. A null set is passed through with the original mode.
                    Mode mode1 = (nearByIds != null && nearByIds.isEmpty()) || !isBluetoothEnabled() ? Mode.RETURN_EMPTY : mode;
                    return new MyCursorLoader(getActivity(), mode1, currentQuery, nearByIds);
                }
            } finally {
                if (dbHelper != null)
                    releaseHelperInternal();
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Exactly one category is shown as a flat list of its facilities instead of a lone
            // expandable group. Zero or several categories use the expandable list.
            if (data.getCount() == 1) {
                data.moveToFirst();
                setUseExpandableListView(false);
                Cursor childCursor = getChildCursor(data.getInt(data.getColumnIndex(BaseColumns._ID)));
                FacilitiesCursorAdapter mFacilitiesAdapter = new FacilitiesCursorAdapter(getActivity(), childCursor);
                listView.setAdapter(mFacilitiesAdapter);
                if (flatListCursor != null && flatListCursor != childCursor)
                    flatListCursor.close();
                flatListCursor = childCursor;
            } else {
                // The first visible row and its pixel offset are captured before the adapter is
                // replaced, so setSelectionFromTop can restore the scroll position afterwards.
                int index = expandableListView.getFirstVisiblePosition();
                View v = expandableListView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();

                setUseExpandableListView(true);
                expandableListAdapter = new FacilitiesExpandableListAdapter(getActivity(), data, childrenCursorListener, FacilitiesExpandableListAdapter.Mode.FACILITIES);
                expandableListView.setAdapter(expandableListAdapter);
                // Expands again the group the user had open before the reload.
                if (currentOpenGroup != -1)
                    expandableListView.expandGroup(currentOpenGroup);
                expandableListView.setSelectionFromTop(index, top);
            }
            // The empty message shows only for zero categories; in NEARBY mode its text is the
            // Bluetooth-off variant set in onCreateView.
            nothingToShow.setVisibility((data.getCount() == 0) ? View.VISIBLE : View.GONE);
            if (updateSubTitleInterface != null) {
                updateSubTitleInterface.update();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * Exactly one of the two lists is visible at a time.
     */
    private void setUseExpandableListView(boolean useExpandableListView) {
        listView.setVisibility(useExpandableListView ? View.GONE : View.VISIBLE);
        expandableListView.setVisibility(useExpandableListView ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns this for chaining. It must be called before onCreateView and before the loader
     * starts, because both read mode; the listener is notified after every load.
     */
    public FacilitiesListFragment setMode(Mode mode, UpdateInterface updateSubTitleInterface) {
        this.mode = mode;
        this.updateSubTitleInterface = updateSubTitleInterface;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tourist_list_fragment, container, false);
        nothingToShow = (TextView) view.findViewById(R.id.no_items);
        // In NEARBY mode the empty text is the Bluetooth-off string with the generic
        // nothing-to-show text formatted into it.
        if (mode == Mode.NEARBY) {
            nothingToShow.setText(String.format(getString(R.string.near_empty_bt_off), getString(R.string.nothing_to_show)));
        }

        expandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list);
        expandableListView.setOnGroupClickListener(groupClickListener);
        expandableListView.setOnChildClickListener(childClickListener);
        expandableListView.setGroupIndicator(null);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(onItemClickListener);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the same id that update restarts.
        getLoaderManager().initLoader(0, getArguments(), loaderCallbacks);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem expects action_update_near_by to be in the menu already; the action is visible
        // only in NEARBY mode.
        menu.findItem(R.id.action_update_near_by).setVisible(mode == Mode.NEARBY);
    }

    /**
     * Started through the activity, so the result for request code 10001 goes to the activity, not
     * this fragment. The title extra is forwarded from the hosting activity's intent.
     */
    private void startDetailsActivity(int id, int groupId, View view) {
        Intent intent = new Intent(new Intent(getActivity(), FacilityDetailsActivity.class))
                .putExtra("id", id)
                .putExtra("title", getActivity().getIntent().getStringExtra("title"))
                .putExtra("group_id", groupId)
                .putExtra("fromFacilityModule", true);

        // From Jelly Bean on, the row's R.id.image view is shared with the details screen under
        // the transition name "image".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getActivity().startActivityForResult(intent, 10001, ActivityOptionsCompat
                    .makeSceneTransitionAnimation(getActivity(), view.findViewById(R.id.image), "image").toBundle());
        } else {
            getActivity().startActivityForResult(intent, 10001);
        }
    }

    /**
     * Runs GetInBeaconTagsTask and reloads the list when it finishes; showProgress is passed
     * straight to the task.
     */
    public void getInBeaconTags(boolean showProgress) {
        if (getInBeaconTagsTask != null) {
            getInBeaconTagsTask = null;
        }
        getInBeaconTagsTask = new GetInBeaconTagsTask(getActivity(), showProgress) {
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getActivity() != null) {
                    // isDestroyed needs a newer API level, hence the version check. A destroyed or
                    // finishing activity gets no reload.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && getActivity().isDestroyed()) {
                        // don't make the fragment refresh
                        return;
                    }
                    if (!getActivity().isFinishing()) {
                        update();
                    }
                }
            }
        };
        getInBeaconTagsTask.execute();
    }

    /**
     * Returns one category's facilities, narrowed by currentQuery. It uses the saved tag ids in
     * FULL mode and the nearby ids otherwise, computed the same way as in onCreateLoader.
     */
    private Cursor getChildCursor(int categoryId) {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            if (mode == Mode.FULL) {
                Set<Integer> savedTags = dbHelper.getPreparedQueries().tagsByActionType(29, null, null, 0, false, Global.currentLanguage, true, false, false, false, null);
                Set<Integer> savedAndConditionalsTags = dbHelper.getPreparedQueries().tagsByActionType(29, null, null, 0, false, Global.currentLanguage, true, false, false, true, null);
                Set<Integer> idsWithTags = dbHelper.getPreparedQueries().getItemsWithConditionalTags(29, Global.currentLanguage, savedTags, savedAndConditionalsTags);
                return dbHelper.getPreparedQueries().facilitiesByCategory(Global.currentLanguage, categoryId, idsWithTags, currentQuery);
            } else {
                Set<Integer> nearByIds = dbHelper.getPreparedQueries().getNearBy(29);
                return dbHelper.getPreparedQueries().facilitiesByCategory(Global.currentLanguage, categoryId, nearByIds, currentQuery);
            }
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }
    }

    /**
     * Does nothing while activity is unset; otherwise it restarts loader 0 with the same
     * callbacks.
     */
    public void update() {
        if (activity != null) {
            getLoaderManager().restartLoader(0, getArguments(), loaderCallbacks);
        }
    }

    /**
     * Non-empty text is wrapped in percent signs as a substring pattern, e.g. "bar" becomes
     * "%bar%". Null or empty text clears the search, and the reload follows at once.
     */
    public void updateSearch(String text) {
        if (!TextUtils.isEmpty(text)) {
            currentQuery = "%" + text + "%";
        } else {
            currentQuery = null;
        }
        update();
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Static, so it holds the context but not the fragment. It takes its own helper from
     * OpenHelperManager and releases it in finally.
     */
    private static class MyCursorLoader extends CursorLoader {
        private Mode mode;
        private Context context;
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
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                // RETURN_EMPTY is passed as a boolean flag so the query yields no categories. ids
                // may be null, as computed in onCreateLoader.
                return dbHelper.getPreparedQueries().categoriesInFacilities(Global.currentLanguage, null, ids, currentQuery, mode == Mode.RETURN_EMPTY, new String[]{"localizedCategoryTitle"});
            } finally {
                if (dbHelper != null)
                    OpenHelperManager.releaseHelper();
            }
        }

    }

    private boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null on devices without Bluetooth, which counts as disabled.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return false;
        }
        return true;
    }


}
