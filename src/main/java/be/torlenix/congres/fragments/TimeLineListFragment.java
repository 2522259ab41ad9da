/*
 * Lists timeline messages for one event in a ListView and opens a message's details when a row is
 * tapped. The mode, title and event id travel through the fragment arguments and are read back in
 * onCreate. The cursor is built once in onActivityCreated and rebuilt by update or updateSearch
 * through getCursor, which applies the mode and search text. Swipe-to-refresh only notifies
 * checkNewMessages, and the owner must call hideRefresh afterwards to stop the spinner.
 * userLoggedInListener stays the same object for the adapter's lifetime and forwards to whichever
 * activity listener is currently set.
 */
package be.torlenix.congres.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.TimeLineMessageDetailsActivity;
import be.torlenix.congres.adapters.TimeLineCursorAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.interfaces.UpdateInterface;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class TimeLineListFragment extends BaseFragment {

    private static final String ARG_TYPE = "mode";
    private static final String ARG_TITLE = "title";

    /**
     * In getCursor, FAVORITE and MY become boolean flags for the message query, and FILTERS adds a
     * tag-based id restriction. ALL uses neither.
     */
    public enum Mode {
        ALL, FAVORITE, MY, FILTERS
    }

    private String title;
    private int eventId;
    private String subTitle;
    private String currentQuery;
    private TimeLineCursorAdapter adapter;
    private Mode mode;
    private UpdateInterface checkNewMessages;
    private ListView list;
    private SwipeRefreshLayout refresh;

    private UpdateInterface userLoggedInListener;

    private UpdateInterface userLoggedInListenerForActivity;

    /**
     * The row id from the cursor adapter is passed as the message id, together with this
     * fragment's event id and title.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            startActivityForResult(
                    new Intent(getActivity(), TimeLineMessageDetailsActivity.class)
                            .putExtra("id", (int) id)
                            .putExtra("event_id", eventId)
                            .putExtra("title", title),
                    10001
            );
        }
    };

    /**
     * The relay is created here so the adapter can hold it from the start. A listener set later
     * with setUserLoggedInListenerForActivity still takes effect without rebuilding the adapter.
     */
    public TimeLineListFragment() {
        userLoggedInListener = new UpdateInterface() {
            @Override
            public void update() {
                if (userLoggedInListenerForActivity != null) {
                    userLoggedInListenerForActivity.update();
                }
            }
        };
    }

    public void setCheckNewMessages(UpdateInterface checkNewMessages) {
        this.checkNewMessages = checkNewMessages;
    }

    public void setUserLoggedInListenerForActivity(UpdateInterface userLoggedInListenerForActivity) {
        this.userLoggedInListenerForActivity = userLoggedInListenerForActivity;
    }

    public void setUpdateFragmentListener(UpdateInterface updateFragmentListener) {
        this.updateFragmentListener = updateFragmentListener;
    }

    private UpdateInterface updateFragmentListener;

    /**
     * Only arguments survive fragment re-creation, so every setting read in onCreate must be
     * stored here.
     */
    public static TimeLineListFragment newInstance(Mode type, String title, int eventId) {
        TimeLineListFragment fragment = new TimeLineListFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_TYPE, type);
        args.putString(ARG_TITLE, title);
        args.putInt("event_id", eventId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mode = (Mode) getArguments().getSerializable(ARG_TYPE);
        title = getArguments().getString(ARG_TITLE);
        // An event id of 0 is the default. getCursor passes eventId != 0 as a flag to the tag
        // queries.
        eventId = getArguments().getInt("event_id", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.timeline_list, container, false);
        list = (ListView) v.findViewById(android.R.id.list);
        list.setOnItemClickListener(onItemClickListener);
        list.setEmptyView(v.findViewById(R.id.empty_view));

        ((TextView) v.findViewById(R.id.empty_view)).setText(getString(R.string.timeline_nothing_to_show));

        refresh = (SwipeRefreshLayout) v.findViewById(R.id.networking_list_refresh);
        // Each argument is a colour resource id, one per step of the refresh animation.
        refresh.setColorScheme(R.color.holo_red_light, R.color.holo_green_light,
                R.color.holo_blue_light, R.color.holo_orange_light);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner keeps showing until hideRefresh calls setRefreshing(false), so the
                // check behind checkNewMessages must end by calling hideRefresh.
                if (checkNewMessages != null) {
                    checkNewMessages.update();
                }
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // The adapter takes its title from the hosting activity's intent extra, not from the
            // fragment argument. It also takes the relay listener and the event id.
            adapter = new TimeLineCursorAdapter(getActivity(), getCursor(),
                    getActivity().getIntent().getStringExtra("title"), userLoggedInListener, eventId);
            list.setAdapter(adapter);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    public void hideRefresh() {
        // refresh is null until onCreateView has run, so an early call does nothing.
        if (refresh != null) {
            refresh.setRefreshing(false);
        }
    }

    public void update() {
        // Until onActivityCreated builds the adapter, calls are ignored. A query already stored by
        // updateSearch is still used when the first cursor is built. changeCursor closes the
        // previous cursor.
        if (adapter != null) {
            adapter.changeCursor(getCursor());
        }
    }

    public void updateSearch(String currentQuery) {
        // Non-empty text is wrapped in % wildcards, so "hall" becomes "%hall%". Empty or null text
        // clears the stored query.
        if (!TextUtils.isEmpty(currentQuery)) {
            this.currentQuery = "%" + currentQuery + "%";
        } else {
            this.currentQuery = null;
        }
        update();
    }

    /**
     * Returns null in FILTERS mode when no saved tags or no tagged items exist. A null cursor
     * leaves the list with no rows, so its empty view appears.
     */
    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        Cursor tagsGroups = null;
        Set<Integer> savedItemsWithTagsIds = null;
        try {
            if (mode == Mode.FILTERS) {
                // The number of tag groups only matters as groupsForUser > 0, which is passed as
                // the last argument of both tag-id queries.
                tagsGroups = dbHelper.getPreparedQueries().getTagGroups(Global.currentLanguage, null, true, false);
                int groupsForUser = tagsGroups.getCount();
                Set<Integer> savedITagsIds = dbHelper.getPreparedQueries().tagsByActionType(
                        66,
                        null,
                        null,
                        eventId,
                        eventId != 0,
                        Global.currentLanguage,
                        true,
                        false,
                        false,
                        null,
                        groupsForUser > 0
                );

                // With no saved tag ids, the subtitle is cleared and nothing is listed. The
                // finally block still closes tagsGroups.
                if (savedITagsIds.isEmpty()) {
                    subTitle = null;
                    return null;
                } else {
                    // The first group cursor is closed before the variable is reassigned, because
                    // the finally block can only close the last cursor it holds.
                    if (!tagsGroups.isClosed()) {
                        tagsGroups.close();
                    }
                    tagsGroups = dbHelper.getPreparedQueries().getTagGroups(Global.currentLanguage, savedITagsIds, false, true);
                    savedItemsWithTagsIds = dbHelper.getPreparedQueries().tagsByActionType(
                            66,
                            null,
                            null,
                            eventId,
                            eventId != 0,
                            Global.currentLanguage,
                            true,
                            true,
                            false,
                            null,
                            groupsForUser > 0
                    );

                    // The filter subtitle shows only when at least one tagged item was found.
                    // getSubTitle exposes it to the caller.
                    subTitle = !savedItemsWithTagsIds.isEmpty() ? getString(R.string.tags_filter_on) : null;
                }

                if (savedItemsWithTagsIds.isEmpty()) {
                    return null;
                }
            }
            // The current user's id is required by the message query, which uses it together with
            // the FAVORITE and MY flags.
            int currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
            return dbHelper.getPreparedQueries().getTimeLineMessages(
                    currentUserId,
                    mode == Mode.FAVORITE,
                    mode == Mode.MY,
                    mode == Mode.FILTERS ? savedItemsWithTagsIds : null,
                    currentQuery,
                    eventId,
                    TimeLineCursorAdapter.COLUMNS
            );
        } finally {
            // This runs on every exit, including both early null returns, so no group cursor stays
            // open and the helper from OpenHelperManager is always released.
            if (tagsGroups != null && !tagsGroups.isClosed()) {
                tagsGroups.close();
            }
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    public String getSubTitle() {
        return subTitle;
    }
}
