/*
 * Lists every auction returned for the current language and opens AuctionDetails for the tapped
 * row, passing the row id as the auction id. Whenever a child screen returns an updated or removed
 * result, the adapter's cursor is replaced by a fresh query. COLUMNS defines the list projection.
 * AUCTION_ID_COLUMN is shared with AuctionDetails, which uses it for its single-auction existence
 * check.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.AuctionsAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.LFUtils;

public class AuctionsListActivity extends BaseActivity {

    /**
     * Projection for getAuctions. The image columns from the E and F aliases are renamed so the
     * two image columns get distinct names in the cursor.
     */
    private final String[] COLUMNS = {
            AUCTION_ID_COLUMN,
            "localizedAuctionTitle",
            "localizedAuctionDescription",
            "E.image AS exhibitorImage",
            "F.image AS facilityImage"
    };


    public static final String AUCTION_ID_COLUMN = "A._id";
    private AuctionsAdapter mAuctionsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // A missing or empty title extra falls back to a title read from the database.
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(9, dbHelper) : title);
        } finally {
            if (dbHelper != null) releaseHelperInternal();
        }
        ListView listView = (ListView) findViewById(R.id.list_view);
        View emptyView = findViewById(R.id.empty_view);
        // The empty view replaces the list whenever the cursor has no rows.
        listView.setEmptyView(emptyView);
        mAuctionsAdapter = new AuctionsAdapter(this, getCursor());
        listView.setAdapter(mAuctionsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The long row id is narrowed to int because AuctionDetails reads it with getInt.
                // The original title extra is forwarded unchanged.
                startActivityForResult(new Intent(AuctionsListActivity.this, AuctionDetails.class)
                        .putExtra("id", (int) id)
                        .putExtra("title", getIntent().getStringExtra("title")), 10001);
            }
        });
    }

    /**
     * Runs a new query on every call, with no id set, unlike the single-id refresh in
     * AuctionDetails. The helper is released as soon as the cursor is returned.
     */
    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            return dbHelper.getPreparedQueries().getAuctions(Global.currentLanguage, null, null, null, COLUMNS);
        } finally {
            if (dbHelper != null) releaseHelperInternal();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both outcomes trigger the same reload here, since a removed auction simply disappears
        // from the list.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // Guards calls that arrive before onCreate has created the adapter.
        if (mAuctionsAdapter != null) {
            mAuctionsAdapter.changeCursor(getCursor());
        }
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public int getContentViewId() {
        return R.layout.list_activity;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated before super so BaseActivity's handling sees the added items.
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

}
