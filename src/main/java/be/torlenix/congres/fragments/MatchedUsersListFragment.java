/*
 * Lists the users matched with one user. A FetchMMUserMatchesTask runs for that id, and when it
 * returns any ids, the matched users are queried from the database and bound to a list through
 * NetworkingUsersCursorAdapter. Loading is allowed only between onActivityCreated and
 * onDestroyView, and at most one task runs at a time, with mSelectDataTask null when idle. The
 * fragment owns the adapter's cursor in mMatchesCursor, closing the previous one on each reload
 * and the last one in onDestroy. Tapping a row opens a profile and the chat control opens a chat,
 * both passing the host activity's title.
 */
package be.torlenix.congres.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.NetworkingChatActivity;
import be.torlenix.congres.activities.NetworkingProfileActivity;
import be.torlenix.congres.adapters.NetworkingUsersCursorAdapter;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.tasks.FetchMMUserMatchesTask;
import be.torlenix.congres.utils.ConfigUnits;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class MatchedUsersListFragment extends BaseFragment {

    /**
     * Used as both the argument key and the saved-state key, so the user id survives recreation.
     */
    private static final String ARG_USER_ID = "user_id";

    private ListView vListUsers;
    private View vUpdateProgress;
    private View vNoMatches;
    private View vContent;
    private int argUserId;

    /**
     * Gate for setDataAsync. It is true from onActivityCreated until onDestroyView, the span in
     * which the views it touches are set.
     */
    private boolean readyForDataLoading = false;

    /**
     * Packs the user id into the arguments that onCreate reads on first creation.
     */
    public static MatchedUsersListFragment newInstance(int currentUserId) {
        MatchedUsersListFragment f = new MatchedUsersListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, currentUserId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the saved value is used instead of the arguments.
        if (savedInstanceState == null) {
            argUserId = getArguments().getInt(ARG_USER_ID);
        } else {
            argUserId = savedInstanceState.getInt(ARG_USER_ID);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated content is cached across view recreation. When reused, it is removed from
        // container before being returned again.
        if (vContent == null) {
            vContent = inflater.inflate(R.layout.fragment_matched_users, container, false);
            vUpdateProgress = vContent.findViewById(R.id.progress);
            vNoMatches = vContent.findViewById(R.id.no_data);
            vListUsers = (ListView) vContent.findViewById(R.id.list);

            // Initial state before any load: the empty message is shown, and the list and spinner
            // are hidden.
            vListUsers.setVisibility(View.GONE);
            vNoMatches.setVisibility(View.VISIBLE);
            vUpdateProgress.setVisibility(View.GONE);
        } else {
            container.removeView(vContent);
        }

        return vContent;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(ARG_USER_ID, argUserId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Public refresh. It is ignored while a fetch is running or when the view is not ready.
     */
    public void update() {
        setDataAsync(argUserId);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views exist now, so the first load starts here.
        readyForDataLoading = true;
        setDataAsync(argUserId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        readyForDataLoading = false;
        // Cancels with interruption allowed. The task's onCancelled clears mSelectDataTask and
        // shows the empty state.
        if (mSelectDataTask != null) {
            mSelectDataTask.cancel(true);
            mSelectDataTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The last cursor is held until the fragment itself is destroyed, not just its view,
        // because the cached content view and its adapter can be reused.
        if (mMatchesCursor != null) {
            mMatchesCursor.close();
            mMatchesCursor = null;
        }
    }

    /**
     * Non-null while a fetch is in flight, and null again once it finishes or is cancelled.
     */
    private FetchMMUserMatchesTask mSelectDataTask;
    /**
     * Cursor currently backing the list adapter. This fragment closes it.
     */
    private Cursor mMatchesCursor;

    private void setDataAsync(int userId) {
        if (mSelectDataTask == null && readyForDataLoading) {
            vUpdateProgress.setVisibility(View.VISIBLE);

            mSelectDataTask = new FetchMMUserMatchesTask(getActivity()) {
                @Override
                protected void onPostExecute(List<Integer> ids) {
                    // Cleared first, so a later update() can start a new fetch.
                    mSelectDataTask = null;
                    // Only whether any ids came back matters here. The rows shown come from the
                    // database query in populateMatches, which uses argUserId.
                    if (ids.size() > 0) {
                        populateMatches();
                    } else {
                        showNoMatches();
                    }
                }

                @Override
                protected void onCancelled() {
                    mSelectDataTask = null;
                    showNoMatches();
                }
            };
            mSelectDataTask.safeExecute(userId);
        }
    }

    private void showNoMatches() {
        vUpdateProgress.setVisibility(View.GONE);
        vNoMatches.setVisibility(View.VISIBLE);
        vListUsers.setVisibility(View.GONE);
    }

    private void populateMatches() {
        vUpdateProgress.setVisibility(View.GONE);
        vNoMatches.setVisibility(View.GONE);
        vListUsers.setVisibility(View.VISIBLE);

        // The helper is reference counted and released in finally.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        try {
            Cursor cursor = helper.getPreparedQueries()
                    .selectMatchedUsers(argUserId, NetworkingUsersCursorAdapter.COLUMNS);

            // The two flags come from database config entries, and the final true is passed to the
            // adapter unchanged.
            NetworkingUsersCursorAdapter adapter = new NetworkingUsersCursorAdapter(getActivity(), cursor, argUserId,
                    mChatClickListener, ConfigUnits.getBoolean(helper, "networkingInvitationsEnabled"),
                    ConfigUnits.getBoolean(helper, "scoreEnabled"), true
            );
            vListUsers.setAdapter(adapter);
            // The new adapter is set before the old cursor is closed, so the list never reads from
            // a closed cursor.
            if (mMatchesCursor != null) {
                mMatchesCursor.close();
            }
            mMatchesCursor = cursor;

            vListUsers.setOnItemClickListener(onItemClickListener);
        } finally {
            if (helper != null)
                OpenHelperManager.releaseHelper();
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final Intent intent = new Intent(getActivity(), NetworkingProfileActivity.class);

            // The row id from the adapter's cursor is narrowed to int and passed as the profile's
            // user id.
            intent.putExtra("user_id", (int) id);
            intent.putExtra("title", getActivity().getIntent().getStringExtra("title"));

            // On API 16 and later, the row's image view is shared with the profile screen under
            // the transition name "image".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Started from the activity with request code 10001, so the result goes to the
                // activity's onActivityResult, not to this fragment's.
                getActivity().startActivityForResult(intent,
                        10001,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                                getActivity(), view.findViewById(R.id.image), "image")
                                .toBundle());
            } else {
                getActivity().startActivityForResult(intent, 10001);
            }
        }
    };

    private View.OnClickListener mChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(getActivity(), NetworkingChatActivity.class);

            // The clicked view's tag must hold an Integer user id. The adapter receives this
            // listener when it is constructed.
            intent.putExtra("user_id", (Integer) v.getTag());
            intent.putExtra("title", getActivity().getIntent().getStringExtra("title"));

            getActivity().startActivityForResult(intent, 0);
        }
    };
}
