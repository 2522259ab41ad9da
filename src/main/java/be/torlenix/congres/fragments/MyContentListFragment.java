/*
 * Lists the collected content in the current language, limited by eventId. onActivityCreated
 * queries a cursor and gives it to a MyContentCursorAdapter, and update replaces it with a fresh
 * query. onDestroy passes null to changeCursor so the last cursor is closed. A tap hands the row
 * view and its id to ActivityUnits.tryOpenMyContent.
 */
package be.torlenix.congres.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.MyContentCursorAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.ActivityUnits;

/**
 * The content the user collected by QR code (of the event, when one is given); a tap opens the
 * link or the PDF of an item.
 */
public class MyContentListFragment extends BaseFragment {

    /**
     * The cursor adapter requires the _id column, and that column gives the id passed on item
     * click.
     */
    private final String[] COLUMNS = new String[]{"I._id", "ILOC.title", "url", "fileUrl"};

    public enum Mode {
        FULL
    }

    private Mode mode = Mode.FULL;
    private int eventId;
    private ListView listView;
    private MyContentCursorAdapter mMyContentAdapter;

    /**
     * This must be called before onActivityCreated to take effect. Otherwise eventId stays 0 and
     * the query receives 0.
     */
    public MyContentListFragment setData(Mode mode, int eventId) {
        this.mode = mode;
        this.eventId = eventId;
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
        mMyContentAdapter = new MyContentCursorAdapter(getActivity(), getCursor());
        listView.setAdapter(mMyContentAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The long row id is narrowed to int for the lookup.
                ActivityUnits.tryOpenMyContent(view, (int) id);
            }
        });
    }

    private Cursor getCursor() {
        // The helper is released in finally once the query returns or throws. The returned cursor
        // stays with the adapter.
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            return dbHelper.getPreparedQueries().getMyContent(Global.currentLanguage, true, -1, eventId, null, COLUMNS);
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }
    }

    public void update() {
        if (mMyContentAdapter != null)
            mMyContentAdapter.changeCursor(getCursor());
    }

    @Override
    public void onDestroy() {
        if (mMyContentAdapter != null)
            mMyContentAdapter.changeCursor(null);
        super.onDestroy();
    }
}
