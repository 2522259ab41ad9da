/*
 * Lists the coupons of the current language. onCreateView builds the list with its empty view.
 * onActivityCreated queries the coupons and gives the cursor to a CouponsCursorAdapter, and update
 * swaps in a fresh query. onDestroyView hands null to changeCursor so the last cursor is closed. A
 * tap opens the coupon details for a result.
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
import be.torlenix.congres.activities.CouponDetailsActivity;
import be.torlenix.congres.adapters.CouponsCursorAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;

/**
 * The coupons fetched by GetCouponsTask; a tap opens the coupon with its code.
 */
public class CouponsListFragment extends BaseFragment {

    /**
     * CursorAdapter needs a column named _id, and C._id is the id that item clicks receive. The
     * adapter reads the other three columns by the names title, description and image.
     */
    private final String[] COLUMNS = new String[]{"C._id", "CLOC.title", "CLOC.description", "C.image"};

    public enum Mode {
        FULL
    }

    private Mode mode = Mode.FULL;
    private ListView listView;
    private CouponsCursorAdapter mCouponsAdapter;

    public CouponsListFragment setMode(Mode mode) {
        this.mode = mode;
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
        mCouponsAdapter = new CouponsCursorAdapter(getActivity(), getCursor());
        listView.setAdapter(mCouponsAdapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onDestroyView() {
        if (mCouponsAdapter != null) {
            // changeCursor closes the cursor it replaces, which here is the last one the list
            // used.
            mCouponsAdapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            return dbHelper.getPreparedQueries().getCoupons(Global.currentLanguage, COLUMNS);
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }
    }

    public void update() {
        // Before onActivityCreated the adapter is null, so update does nothing.
        if (mCouponsAdapter != null)
            mCouponsAdapter.changeCursor(getCursor());
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The request goes through the activity, so the activity's onActivityResult gets code
            // 10001. The long row id is narrowed to int, and the hosting activity's title extra is
            // passed on.
            getActivity().startActivityForResult(new Intent(getActivity(), CouponDetailsActivity.class)
                    .putExtra("id", (int) id)
                    .putExtra("title", getActivity().getIntent().getStringExtra("title")), 10001);
        }
    };
}
