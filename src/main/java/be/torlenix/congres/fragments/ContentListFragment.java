/*
 * Lists content entries for one action type, loaded asynchronously through the activity's
 * LoaderManager. A tapped entry is routed to a content page, a web view or another module
 * according to its content type. setData must be called before the loader runs, because the
 * loader's worker reads actionType at load time. When asked to, a result of exactly one row opens
 * that row at once and finishes the host activity, and update restarts the loader to reload the
 * list.
 */
package be.torlenix.congres.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.ContentListCursorAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.loaders.CommonCursorLoader;
import be.torlenix.congres.models.mainmodels.ContentListModel;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.LFUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class ContentListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The loader is registered with the activity's LoaderManager rather than the fragment's, so
     * this id must not clash with other loaders of the same activity.
     */
    private static final int LOADER_ID = 435715;

    private int actionType;
    private boolean openItemIfWeHaveOnlyOneItem = false;
    private ListView vList;

    private ContentListCursorAdapter.OnContentClickListener onContentClickListener = new ContentListCursorAdapter.OnContentClickListener() {
        @Override
        public void onClick(ContentListModel.ContentType contentType, String content, String title) {
            switch (contentType) {
                case CONTENT_PAGE:
                    // For content pages the title comes from the host intent's title extra; when
                    // that is empty, it is looked up from the intent's action_type extra, and the
                    // helper is released in finally even if the lookup throws.
                    String titleFromIntent = getActivity().getIntent().getStringExtra("title");
                    SQLiteDataHelper dbHelper = getHelperInternal();
                    try {
                        if (TextUtils.isEmpty(titleFromIntent)) {
                            titleFromIntent = LFUtils.getTitle(getActivity().getIntent().getIntExtra("action_type", -1), dbHelper);
                        }
                    } finally {
                        releaseHelperInternal();
                    }
                    // content holds the page id as a numeric string; Integer.valueOf throws
                    // NumberFormatException if it is not one.
                    ActivityUnits.showContentPageById(getActivity(), Integer.valueOf(content), titleFromIntent);
                    break;
                case WEB_CONTAINER:
                    ActivityUnits.goToWebSiteFromContentList(getActivity(), content, title, null);
                    break;
                case MODULE:
                    ActivityUnits.goToModuleByActionType(Integer.valueOf(content), getActivity(), title, null);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_list_fragment, container, false);
        vList = (ListView)view.findViewById(R.id.list1);
        vList.setEmptyView(view.findViewById(R.id.empty_view));
        vList.setDivider(null);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with this id and delivers its last result again;
        // otherwise it calls onCreateLoader.
        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    public ContentListFragment setData(int actionType, boolean openItemIfWeHaveOnlyOneItem) {
        this.actionType = actionType;
        this.openItemIfWeHaveOnlyOneItem = openItemIfWeHaveOnlyOneItem;
        return this;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new CommonCursorLoader(getActivity(), bundle, new CommonCursorLoader.CursorLoaderWorker() {
            @Override
            public Cursor loadCursor(Context context, Bundle args) {
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                try {
                    // The second argument is true only when actionType is 0, and the language is
                    // read from Global.currentLanguage each time the loader runs.
                    return dbHelper.getPreparedQueries().getContentList(actionType, actionType == 0, 0, Global.currentLanguage, ContentListModel.COLUMN_NAMES_TO_SELECT);
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
        // After the first load, the existing adapter only swaps cursors. The adapter is created
        // once a non-null result arrives, and the single-item shortcut applies only at that
        // moment, so a later reload never opens an entry on its own.
        if (vList.getAdapter() != null) {
            ((ContentListCursorAdapter)vList.getAdapter()).changeCursor(result);
        } else if (result != null) {
            vList.setAdapter(new ContentListCursorAdapter(
                    getActivity(),
                    result,
                    R.layout.content_list_row,
                    onContentClickListener));
            if (openItemIfWeHaveOnlyOneItem && (result.getCount() == 1)) {
                result.moveToFirst();
                // The row's content_type, content and localized_title columns are read and
                // dispatched as if tapped; valueOf throws if content_type is not a ContentType
                // name.
                onContentClickListener.onClick(
                        ContentListModel.ContentType.valueOf(result.getString(result.getColumnIndex("content_type"))),
                        result.getString(result.getColumnIndex("content")),
                        result.getString(result.getColumnIndex("localized_title")));
                activity.finish();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (vList.getAdapter() != null) {
            ((ContentListCursorAdapter) vList.getAdapter()).changeCursor(null);
        }
    }

    public void update() {
        // activity is set only in onAttach, so a call before attachment does nothing.
        if (activity != null) {
            getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }

}
