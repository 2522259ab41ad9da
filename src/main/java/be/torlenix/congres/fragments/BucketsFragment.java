/*
 * Shows a list of buckets, ongoing or completed, for either the local user or another user, read
 * from the SQLite database through a cursor adapter. The caller configures it with setMode before
 * it is shown. onActivityCreated then builds the adapter from getCursor, and update swaps in a
 * fresh cursor. Tapping a row opens a details screen chosen by whether the list is the user's own.
 */
package be.torlenix.congres.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BucketDetailsActivity;
import be.torlenix.congres.activities.BucketOtherDetailsActivity;
import be.torlenix.congres.adapters.BucketCursorAdapter;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class BucketsFragment extends BaseFragment {
    public static String[] COLUMNS = new String[]{"_id", "achievedDate", "status", "title"};

    private ListView listView;

    private int userId;
    private boolean isMyBuckets;
    private Mode mode = Mode.ON_GOING;
    private String userToken;
    private BucketCursorAdapter adapter;

    public BucketsFragment setMode(Mode mode, int userId, boolean isMy) {
        this.mode = mode;
        // A userId of -1 is stored as 0, the same substitution getCursor makes after looking up
        // the local user.
        this.userId = (userId == -1) ? 0 : userId;
        this.isMyBuckets = isMy;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_activity, container, false);
        listView = (ListView) v.findViewById(R.id.list_view);
        listView.setEmptyView(v.findViewById(R.id.empty_view));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Here the helper is needed only to read the eventsTimeZone setting; it is released in
        // finally even if building the adapter throws.
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            userToken = NetworkingUtils.getUserToken();
            adapter = new BucketCursorAdapter(getActivity(), getCursor(), mode, ConfigUnits.getString(dbHelper, "eventsTimeZone"), isMyBuckets);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(onItemClickListener);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            if (isMyBuckets) {
                // For the user's own list, the stored userId is overwritten with the local user's
                // id, so the value passed to setMode is ignored in that case.
                userId = NetworkingUtils.ensureSelfUserExist(dbHelper);
                if (userId == -1) {
                    userId = 0;
                }
            }
            return dbHelper.getPreparedQueries().getBuckets(-1, userId, userToken, !isMyBuckets, mode, COLUMNS);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // arg3 is the row id, which a cursor adapter takes from the _id column listed in
            // COLUMNS, narrowed to int; the title extra is forwarded from the host activity's own
            // intent.
            startActivityForResult(new Intent(BucketsFragment.this.getActivity(), isMyBuckets ? BucketDetailsActivity.class : BucketOtherDetailsActivity.class)
                    .putExtra("id", (int) arg3).putExtra("title", BucketsFragment.this.getActivity().getIntent().getStringExtra("title")), 10001);
        }
    };

    public void update() {
        if (adapter != null) {
            adapter.changeCursor(getCursor());
        }
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // changeCursor(null) closes the current cursor, so it does not outlive the list view.
            adapter.changeCursor(null);
            adapter = null;
        }
        super.onDestroyView();
    }

    public enum Mode {
        ON_GOING,
        COMPLETED
    }

}
