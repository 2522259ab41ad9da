/*
 * Lists public networking messages of one kind, chosen by the type argument, from two message
 * tables merged into a single cursor. The user can open a message, toggle favorites, pull to
 * refresh from the server, and filter by search text. update() asks getCursor for a new cursor and
 * swaps it into the adapter; this happens on resume, after a refresh, after each favorite change
 * and on each search text change. Search text comes from the field in the layout or, once
 * updateSearch has been called, from the action bar query, which then wins for the life of the
 * fragment.
 */
package be.torlenix.congres.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.NetworkingMessageDetails;
import be.torlenix.congres.adapters.NetworkingListAdapter;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.MMBasemodel;
import be.torlenix.congres.models.mainmodels.MMOtherModel;
import be.torlenix.congres.models.mainmodels.MMmodel;
import be.torlenix.congres.notifications.FavoritesSendService;
import be.torlenix.congres.tasks.FetchNetworkingMessagesTask;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.ViewUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class NetworkingListFragment extends BaseFragment {
    /**
     * Argument key under which newInstance stores the list type and onCreate reads it back.
     */
    private static String ARG_TYPE = "type";

    private NetworkingListAdapter mAdapter;
    private ListView mList;
    private NetworkingListType mType;
    private String currentQuery;
    private EditText mSearchEdit;

    /**
     * Both table queries use this same projection, so their rows line up inside the MergeCursor.
     */
    private final String[] COLUMNS = new String[]{"_id", "messageType", "image", "favorite", "authorname",
            "foreignauthor", "created", "text"};

    /**
     * Stays -1 until onActivityCreated reads it, so no query should run before then.
     */
    private int currentUserId = -1;
    /**
     * Set only by updateSearch and never cleared. After that, getCursor uses currentQuery instead
     * of the field text.
     */
    private boolean searchUsedInActionBar = false;

    public enum NetworkingListType {
        ALL,
        FAVORITE,
        MY,
        SEARCH
    }

    /**
     * The fragment must be built through this factory, because onCreate reads the type from the
     * arguments without a null check.
     */
    public static NetworkingListFragment newInstance(NetworkingListType type) {
        NetworkingListFragment fragment = new NetworkingListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = (NetworkingListType) getArguments().getSerializable(ARG_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.networking_list, container, false);

        mList = (ListView) rootView.findViewById(android.R.id.list);
        // The row id is looked up first in the mb message table, then in the other table. If both
        // tables hold the same id, the mb row is opened. If neither holds it, the tap does
        // nothing.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SQLiteDataHelper dbHelper = getHelperInternal();
                try {
                    MMBasemodel currentModel = dbHelper.getMessageMbDAO().queryForId((int) id);
                    if (currentModel != null) {
                        startMessageDetails(currentModel);
                    } else {
                        currentModel = dbHelper.getMessageOtherDAO().queryForId((int) id);
                        if (currentModel != null) {
                            startMessageDetails(currentModel);
                        }
                    }
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }
        });
        // SEARCH lists get no empty view, so no placeholder is shown for them.
        if (mType != NetworkingListType.SEARCH) {
            mList.setEmptyView(rootView.findViewById(R.id.empty_view));
        }
        mSearchEdit = (EditText) rootView.findViewById(R.id.search_container).findViewById(R.id.search_field);
        mSearchEdit.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(getActivity(), R.drawable.search), null, null, null);
        mSearchEdit.addTextChangedListener(editTextWatcher);
        mSearchEdit.setOnTouchListener(mOnTouchListener);

        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) rootView.findViewById(R.id.networking_list_refresh);
        refresh.setColorScheme(R.color.holo_red_light, R.color.holo_green_light,
                R.color.holo_blue_light, R.color.holo_orange_light);
        // Pull to refresh fetches from the server and reloads the cursor only if the fetch
        // succeeded. The spinner stops when the task finishes or is cancelled, or after 3 seconds,
        // whichever comes first.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                new FetchNetworkingMessagesTask(getActivity(), false, true) {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        if (result) {
                            update();
                        }
                        refresh.setRefreshing(false);
                    }

                    @Override
                    protected void onCancelled() {
                        refresh.setRefreshing(false);
                    }
                }.execute();

                // This timer stops the spinner after 3000 ms even if the task is still running.
                // The task's later onPostExecute still reloads the list.
                refresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(false);
                    }
                }, 3000);
            }
        });

        // The search field is shown only for the SEARCH type.
        rootView.findViewById(R.id.search_container).setVisibility(mType == NetworkingListType.SEARCH ? View.VISIBLE : View.GONE);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The time zone and current user id are read before the adapter is built, because the
        // adapter takes the time zone and every cursor query needs the user id.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        String timeZoneId;
        try {
            timeZoneId = ConfigUnits.getString(dbHelper, "eventsTimeZone");
            currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
            int margin = (int) getActivity().getResources().getDimension(R.dimen.base_margin_half);
            mSearchEdit.setCompoundDrawablePadding(margin);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        // The adapter starts without a cursor. The first cursor arrives in onResume, which runs
        // after this method.
        mAdapter = new NetworkingListAdapter(getActivity(), null, new NetworkingListAdapter.OnFavoriteListener() {
            @Override
            public void onFavoriteAdded(int messageId) {
                SQLiteDataHelper dbHelper = getHelperInternal();
                try {
                    MMBasemodel currentModel = dbHelper.getMessageMbDAO().queryForId(messageId);
                    if (currentModel != null) {
                        currentModel.setFavorite(true);
                        dbHelper.getMessageMbDAO().createOrUpdate((MMmodel) currentModel);
                    } else {
                        currentModel = dbHelper.getMessageOtherDAO().queryForId(messageId);
                        if (currentModel != null) {
                            currentModel.setFavorite(true);
                            dbHelper.getMessageOtherDAO().createOrUpdate((MMOtherModel) currentModel);
                        }
                    }
                } finally {
                    if (dbHelper != null) {
                        releaseHelperInternal();
                    }
                }
                update();
                Settings.get().putBoolean("favoritesSent", false);
                getActivity().startService(new Intent(getActivity(), FavoritesSendService.class));
            }

            @Override
            public void onFavoriteRemoved(int messageId) {
                SQLiteDataHelper dbHelper = getHelperInternal();
                try {
                    MMBasemodel currentModel = dbHelper.getMessageMbDAO().queryForId(messageId);
                    if (currentModel != null) {
                        currentModel.setFavorite(false);
                        dbHelper.getMessageMbDAO().createOrUpdate((MMmodel) currentModel);
                    } else {
                        currentModel = dbHelper.getMessageOtherDAO().queryForId(messageId);
                        if (currentModel != null) {
                            currentModel.setFavorite(false);
                            dbHelper.getMessageOtherDAO().createOrUpdate((MMOtherModel) currentModel);
                        }
                    }
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
                update();
                Settings.get().putBoolean("favoritesSent", false);
                getActivity().startService(new Intent(getActivity(), FavoritesSendService.class));
            }
        }, getActivity().getIntent().getStringExtra("title"), timeZoneId);

        mList.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        if (mAdapter != null) {
            // Detaches the adapter's cursor before the view is torn down.
            mAdapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    public void update() {
        if (mAdapter != null) {
            mAdapter.changeCursor(getCursor());
        }
    }

    /**
     * Unlike pull to refresh, this reloads the list after the fetch whatever its result.
     */
    public void updateFragment() {
        new FetchNetworkingMessagesTask(getActivity(), false, true) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                update();
            }
        }.execute();
    }

    /**
     * Wraps the query for a SQL LIKE match, so "abc" becomes "%abc%", and an empty or null query
     * becomes null. Calling this switches the fragment to action bar search for good.
     */
    public void updateSearch(String query) {
        searchUsedInActionBar = true;
        if (!TextUtils.isEmpty(query)) {
            currentQuery = "%" + query + "%";
        } else {
            currentQuery = null;
        }

        update();
    }

    private TextWatcher editTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the whole field text. A non-empty field shows a cancel icon on the right, and
            // an empty one shows the search icon on the left. Both cases reload the list.
            String query = mSearchEdit.getText().toString();
            if (!query.isEmpty()) {
                mSearchEdit.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        ViewUtils.getVectorDrawable(getActivity(), R.drawable.cancel), null);
                update();
            } else {
                mSearchEdit.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(getActivity(), R.drawable.search),
                        null, null, null);
                update();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Index 2 is the right-hand compound drawable, which is the cancel icon when it is
                // set. A release within the icon's width of the field's right edge clears the
                // text, and the text watcher then reloads the list.
                final Drawable x = mSearchEdit.getCompoundDrawables()[2];
                if (x != null && event.getRawX() >= (mSearchEdit.getRight() - x.getBounds().width())) {
                    mSearchEdit.setText("");
                    // Returning false lets the EditText still handle the touch, such as placing
                    // the cursor.
                    return false;
                }
            }
            return false;
        }
    };

    /**
     * Passes the message id, type and author id plus the host's title. It is started from the
     * fragment with request code 0.
     */
    private void startMessageDetails(MMBasemodel currentModel) {
        Intent detailsIntent = new Intent(getActivity(), NetworkingMessageDetails.class);
        detailsIntent.putExtra("message_id", currentModel.getId());
        detailsIntent.putExtra("message_type", currentModel.getMessageType());
        detailsIntent.putExtra("user_id", currentModel.getAuthorId());
        detailsIntent.putExtra("title", getActivity().getIntent().getStringExtra("title"));
        startActivityForResult(detailsIntent, 0);
    }

    /**
     * A SEARCH list with an empty field returns null, so the adapter shows nothing. Otherwise the
     * field text "ab" becomes the pattern "%ab%", unless action bar search is active. Both tables
     * are queried with the same arguments, and the merged cursor lists all mb rows before the
     * other rows.
     */
    private Cursor getCursor() {
        Cursor c = null;
        if (mType != NetworkingListType.SEARCH || mSearchEdit.getText().length() != 0) {
            SQLiteDataHelper dbHelper = getHelperInternal();
            try {
                String query;
                if (searchUsedInActionBar) {
                    query = currentQuery;
                } else {
                    query = String.format("%%%s%%", mSearchEdit.getText().toString());
                }
                Cursor cursor1 = dbHelper.getPreparedQueries().getNetworkingPublicMessages("messages_mb", mType, currentUserId, null, query, searchUsedInActionBar, COLUMNS);
                Cursor cursor2 = dbHelper.getPreparedQueries().getNetworkingPublicMessages("messages_other", mType, currentUserId, null, query, searchUsedInActionBar, COLUMNS);
                c = new MergeCursor(new Cursor[]{cursor1, cursor2});
            } finally {
                if (dbHelper != null) {
                    // The helper is released right after the query, and the returned cursors stay
                    // with the adapter.
                    OpenHelperManager.releaseHelper();
                }
            }
        }
        return c;
    }
}
