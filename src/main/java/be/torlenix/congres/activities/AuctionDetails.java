/*
 * Shows one auction's image, looked up by the "id" extra, and a tap on it opens the linked
 * exhibitor details, or the facility details when there is no exhibitor. An auction showing only
 * the default image taps itself and closes at once. A child screen's result drives a refresh. An
 * "updated" result re-queries the auction in a background task and either redraws the image or, if
 * the auction no longer exists, passes a "removed" result back and finishes. A "removed" result is
 * passed back directly. The diffUpdateRun flag lets a back-press that lands after the background
 * work has set it stop onPostExecute from acting.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.AuctionModel;
import be.torlenix.congres.tasks.BaseAsyncTask;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class AuctionDetails extends BaseActivity {

    /**
     * When this extra is true, a tap on the image only finishes, returning to the caller instead
     * of opening another details screen.
     */
    public static final String FROM_DETAILS = "from_details";
    private ImageView mImagePreview;
    private AuctionModel model;
    private boolean diffUpdateRun = false;
    private String mTitle;
    private int mAuctionId;
    private boolean launchFromDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Helper from BaseActivity; it must be released in the finally block below even when a
        // lookup throws.
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            Intent i = getIntent();
            launchFromDetails = i.getBooleanExtra(FROM_DETAILS, false);
            // Requires an int "id" extra; it keys both this DAO lookup and the later refresh
            // query.
            mAuctionId = i.getExtras().getInt("id");

            model = dbHelper.getAuctionDAO().queryForId(mAuctionId);

            mTitle = i.getStringExtra("title");
            // mTitle keeps the raw extra, possibly null, and child screens receive that value
            // rather than the fallback title.
            setTitle(TextUtils.isEmpty(mTitle) ? LFUtils.getTitle(9, dbHelper) : mTitle);

            mImagePreview = (ImageView) findViewById(R.id.image);
            AsyncImageLoader.displayImage(mImagePreview, model.getImageId());
            mImagePreview.setOnClickListener(onClickListener);
            // Only the default image: go straight to the linked details and leave this screen
            if (ConfigUnits.getInt(dbHelper, "imagesDefaultAuctionsId") == model.getImageId()) {
                // performClick runs onClickListener synchronously, so the next screen is started,
                // or finish is called, before onBackPressed closes this one.
                mImagePreview.performClick();
                onBackPressed();
            }

        } finally {
            if (dbHelper != null) releaseHelperInternal();
        }
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return true;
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
        return R.layout.auction_details;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checked first so a screen opened from details never opens another details screen,
            // which avoids stacking screens back and forth.
            if (launchFromDetails) {
                finish();
            } else if (model.getExhibitor() != null) {
                // Same request code 10001 as the list uses; onActivityResult does not check it and
                // reacts only to the result data.
                startActivityForResult(
                        new Intent(AuctionDetails.this, ExhibitorDetailsActivity.class)
                                .putExtra("id", model.getExhibitor().getId())
                                .putExtra("title", mTitle)
                                .putExtra("from_auctions", true), 10001);
            } else {
                startActivityForResult(
                        new Intent(AuctionDetails.this, FacilityDetailsActivity.class)
                                .putExtra("id", model.getFacility().getId())
                                .putExtra("title", mTitle)
                                .putExtra("from_auctions", true), 10001);
            }
        }
    };

    @Override
    public void onBackPressed() {
        diffUpdateRun = false;
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Updated is tested before removed, and a removal is forwarded with setResultRemoved so
        // the list that launched this screen refreshes too.
        if (isResultUpdated(data)) {
            onPerformDiffUpdatedResult();
        } else if (isResultRemoved(data)) {
            setResultRemoved();
            finish();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        new BaseAsyncTask<Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Set on the worker thread; onPostExecute acts only if no back-press has cleared
                // it since.
                diffUpdateRun = true;
                // A separate helper from OpenHelperManager is used off the main thread and
                // released with the cursor in finally.
                SQLiteDataHelper diffOpenHelper = OpenHelperManager.getHelper(AuctionDetails.this, SQLiteDataHelper.class);
                Cursor aCursor = null;
                try {
                    Set<Integer> auctionIds = new HashSet<Integer>();
                    auctionIds.add(mAuctionId);
                    // Queries only the id column for a one-element id set in the current language,
                    // so the cursor serves purely as an existence check.
                    aCursor = diffOpenHelper.getPreparedQueries().getAuctions(Global.currentLanguage, auctionIds, null, null, AuctionsListActivity.AUCTION_ID_COLUMN);
                    // Example: the auction was deleted, so the count is 0, model becomes null, and
                    // onPostExecute sets the removed result and finishes.
                    model = aCursor.getCount() != 0 ? diffOpenHelper.getAuctionDAO().queryForId(mAuctionId) : null;
                } finally {
                    if (diffOpenHelper != null)
                        OpenHelperManager.releaseHelper();
                    if (aCursor != null && !aCursor.isClosed())
                        aCursor.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (diffUpdateRun) {
                    if (model != null) {
                        AsyncImageLoader.displayImage(mImagePreview, model.getImage());
                    } else {
                        setResultRemoved();
                        finish();
                    }
                    // Reset so a later refresh starts from a known state.
                    diffUpdateRun = false;
                }
            }
        }.execute();
    }
}
