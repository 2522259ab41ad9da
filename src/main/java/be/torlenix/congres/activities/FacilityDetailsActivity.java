/*
 * Shows the details screen for one facility record: title, optional image, an HTML description
 * that collapses to a capped height, related items, a location link, tags, an optional promotion
 * button and an optional share bar. onCreate sets the screen title and sharing flag, binds views
 * and starts InitDataTask. Its background step, initData, reads the facility and derived values
 * into fields, and its UI step, setData, rebuilds both containers from those fields. All clicks go
 * through one listener that branches on view id. When another screen returns an updated result, a
 * background check decides whether to reload the data or report removal and finish.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.AuctionModel;
import be.torlenix.congres.models.mainmodels.FacilityModel;
import be.torlenix.congres.models.mainmodels.LocationModel;
import be.torlenix.congres.sharing.ObjectToShare;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.tasks.BaseAsyncTask;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.DetailsWebView;
import be.torlenix.congres.widgets.DrawableAlignedButton;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FacilityDetailsActivity extends BaseActivity {

    /**
     * Boolean intent extra; when true, the location click adds FLAG_ACTIVITY_CLEAR_TOP to the
     * facilities intent.
     */
    public static final String ARG_FROM_FACILITY_MODULE = "fromFacilityModule";
    /**
     * Int intent extra read with a default of -1; -1 makes the diff-update check look the facility
     * up by id instead of by category.
     */
    public static final String GROUP_ID = "group_id";

    private LayoutInflater inflater;

    /**
     * Filled by initData on the background thread and then read without null checks by setData and
     * the click listener.
     */
    private FacilityModel model = null;
    private AuctionModel auction;
    /**
     * Set in InitDataTask.onPreExecute and cleared by onBackPressed; onPostExecute binds views
     * only while it is still true.
     */
    private boolean initDataRun = false;
    /**
     * Set by generateLocations only when the location passes its visibility checks, otherwise it
     * keeps its last value.
     */
    private boolean isLocationFictive = false;
    /**
     * Expanded state of the description; flipped by the arrow and reapplied by the web view's
     * layout listener.
     */
    private boolean fullInfoOpen = false;

    private int id;
    private int groupId;
    private int interactiveColor;
    /**
     * Collapsed description height in pixels, 6.9 default text sizes; with a 16px text size, (int)
     * 110.4 gives 110.
     */
    private int maxFullInfoHeight;

    private String fullInfo;
    private String title;
    private String location;
    private String tags;

    private boolean shareEnabled;
    private boolean isDefaultImage;
    private boolean isDefaultAuctionImage;
    private boolean launchFromAuctions;

    private ViewGroup itemsContainer, stickyContainer;
    private TextView titleView;
    private ImageView image;
    private DetailsWebView fullDescriptionWebView;
    private ImageView fullDescriptionArrow;

    private InitDataTask initDataTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-empty "title" extra wins; otherwise the title comes from the database.
        String title = getIntent().getStringExtra("title");

        SQLiteDataHelper db = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title))
                title = LFUtils.getTitle(29, db);
            setTitle(title);
            shareEnabled = ConfigUnits.getBoolean(db, "sharingEnabled");
        } finally {
            if (db != null)
                releaseHelperInternal();
        }

        // Views are bound before the task starts because setData, run in onPostExecute, uses them.
        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);

        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);

        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        fullDescriptionArrow.setOnClickListener(onClickListener);

        inflater = LayoutInflater.from(this);
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public void onBackPressed() {
        // Stops a still-running load from binding views after the user leaves.
        if (initDataTask != null)
            initDataRun = false;
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results flagged as updated trigger the recheck and reload.
        if (isResultUpdated(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    /**
     * Shows the progress bar, runs initData off the UI thread, then runs setData and hides the bar
     * unless the load was cancelled by back press.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            initDataRun = true;
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }

    /**
     * Runs on the background thread, so it only fills fields and touches no views; setData reads
     * everything it sets.
     */
    private void initData() {
        SQLiteDataHelper db = getHelperInternal(this);
        try {
            Bundle extras = getIntent().getExtras();
            // getInt yields 0 when the "id" extra is absent.
            id = extras.getInt("id");
            groupId = extras.getInt(GROUP_ID, -1);

            model = db.getFacilitiesDao().queryForId(id);
            launchFromAuctions = extras.getBoolean("from_auctions", false);

            tags = db.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, id, 29, false);

            // Computed here so the web view listener and the arrow click share one cap.
            maxFullInfoHeight = (int) (6.9 * getResources().getDimension(R.dimen.default_text_size));

            interactiveColor = LFUtils.getInteractiveColor(db);

            title = model.getTitle();
            fullInfo = model.getFullInfo();
            // Also sets isLocationFictive, which setData and the location click read later.
            location = generateLocations(db);

            // When the facility uses the configured default image, setData hides the image view
            // instead of loading it.
            isDefaultImage = ConfigUnits.getInt(db, "imagesDefaultFacilitiesId") == model.getImageId();

            auction = model.getAuction();

            // The null check short-circuits, so with no auction the flag stays false and the
            // config is not read.
            isDefaultAuctionImage = auction != null && ConfigUnits.getInt(db, "imagesDefaultAuctionsId") == auction.getImageId();
        } finally {
            if (db != null)
                OpenHelperManager.releaseHelper();
        }
    }

    private void setData() {
        // Clearing both containers first lets setData run again after a diff update without
        // duplicating rows.
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        if (isVisible(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (isDefaultImage) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(image, model.getImageId());
        }

        // The description web view is set up only for non-empty text.
        if (isVisible(fullInfo)) {
            initWebView();
        }

        ViewUtils.createItemRelations(this, 0, false, id, 2, 29, inflater, itemsContainer);

        // One full divider goes above the location and tags block when either has text.
        if (isVisible(location) || isVisible(tags))
            addDivider(true);

        // The location row gets the R.id.locations id and the click listener, is coloured as
        // interactive unless fictive, and is followed by a thin divider only when a tags row comes
        // next. An empty location adds nothing because initDetailsButton returns early.
        initDetailsButton(location, R.id.locations, !isLocationFictive, R.drawable.map, onClickListener, isVisible(tags));
        // The tags row has no id, no listener and no trailing divider.
        initDetailsButton(tags, -1, false, R.drawable.tags, null, false);

        // The promotion button needs an auction that is visible and does not use the default
        // auction image.
        if (auction != null && auction.isVisible() && !isDefaultAuctionImage) {
            addDivider(true);
            createAction();
        }

        // The share bar goes into the sticky container, not the scrolling items container.
        if (shareEnabled) {
            addDivider(true);
            createShareView();
        }
    }

    /**
     * Returns the location title only when the location has a floor, the floor is not an overview
     * and both location and floor are visible. Otherwise it returns an empty string, which hides
     * the location row in setData.
     */
    private String generateLocations(SQLiteDataHelper db) {
        String result = "";
        LocationModel location = model.getLocation();

        if (location != null && location.getFloor() != null &&
                !location.getFloor().isOverview() && location.isVisible() && location.getFloor().isVisible()) {
            isLocationFictive = location.isFictive();
            result += location.getTitle();
        }
        return result;
    }

    private void createShareView() {
        LinearLayout layout = new LinearLayout(this);
        // Weight 1 with MATCH_PARENT width makes the share button fill the bar.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        View button = ViewUtils.createShareButton(this, onClickListener);
        layout.addView(button, params);
        SQLiteDataHelper db = getHelperInternal(this);
        try {
            // The bar background comes from the look-and-feel colour looked up with key 106.
            layout.setBackgroundColor(db.getPreparedQueries().getLooknFeelColor(String.valueOf(106), 1));
        } finally {
            if (db != null) {
                releaseHelperInternal();
            }
        }
        stickyContainer.addView(layout);
    }

    /**
     * Builds the promotion button with its icon on the left and 8dp padding, takes text colour and
     * a masked selector background from look-and-feel key 111, and gives it the R.id.action id
     * that the click listener branches on.
     */
    private void createAction() {
        SQLiteDataHelper db = getHelperInternal(this);
        try {
            String colorAttr = String.valueOf(111);
            Button actionButton = new DrawableAlignedButton(this);

            actionButton.setCompoundDrawablesWithIntrinsicBounds(
                    ViewUtils.getVectorDrawable(this, R.drawable.promotion), null, null, null);
            actionButton.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            actionButton.setText(getString(R.string.key_promotion));
            actionButton.setTextColor(LFUtils.getFontColor(db, colorAttr));
            actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(actionButton, LFUtils.getMaskedSelector(db.getPreparedQueries().getLooknFeelColor(colorAttr, 1)));

            actionButton.setId(R.id.action);
            actionButton.setOnClickListener(onClickListener);
            itemsContainer.addView(actionButton);
        } finally {
            if (db != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Shared by the location row, share button, promotion button and description arrow; the view
     * id selects the action.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.locations:
                    // A helper is taken for each click and released in the finally block below.
                    SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(FacilityDetailsActivity.this, SQLiteDataHelper.class);
                    int locationId = model.getLocation().getId();
                    try {
                        // The map opens only when the location's floor is localized for the
                        // current language and the location is not fictive; otherwise the click
                        // does nothing.
                        if (dbHelper.getPreparedQueries().isFloorLocalizedByLocationId(locationId, Global.currentLanguage) && !isLocationFictive) {
                            ArrayList<Integer> locations = new ArrayList<>();
                            locations.add(locationId);
                            Intent intent = new Intent(FacilityDetailsActivity.this, FacilitiesActivity.class)
                                    .putExtra("booths", locations)
                                    .putExtra("open_mpa", true);
                            if (getIntent().getBooleanExtra(FacilityDetailsActivity.ARG_FROM_FACILITY_MODULE, false)) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            }
                            // Request code 0; any updated result comes back through
                            // onActivityResult.
                            startActivityForResult(intent, 0);
                        }
                    } finally {
                        if (dbHelper != null) {
                            OpenHelperManager.releaseHelper();
                        }
                    }
                    break;
                case R.id.share:
                    ObjectToShare obj = new ObjectToShare(model.getTitle(), model.getFullInfo(), null, model.getTitle(), "");
                    startActivityForResult(new Intent(FacilityDetailsActivity.this, ShareActivity.class).putExtra("quickshare", true).putExtra("message_object", obj), 0);
                    break;
                case R.id.action:
                    // When opened from the auction screen, finishing returns to it instead of
                    // stacking another auction screen.
                    if (launchFromAuctions) {
                        finish();
                    } else {
                        startActivityForResult(new Intent(FacilityDetailsActivity.this, AuctionDetails.class).putExtra("id", auction.getId())
                                .putExtra("title", getIntent().getStringExtra("title")).putExtra("from_details", true), 0);
                    }
                    break;
                case R.id.full_description_arrow:
                    // Both choices use the height from before the new params take effect. A height
                    // above the cap means expanded content, so it collapses to the cap; otherwise,
                    // such as a collapsed view sitting exactly at the cap, it expands to
                    // WRAP_CONTENT. The arrow points down after collapsing and up after expanding.
                    fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fullDescriptionWebView.getHeight() > maxFullInfoHeight ? maxFullInfoHeight : LinearLayout.LayoutParams.WRAP_CONTENT));
                    fullDescriptionArrow.setImageDrawable(getResources().getDrawable(fullDescriptionWebView.getHeight() > maxFullInfoHeight ? R.drawable.arrow_down_black : R.drawable.arrow_up_black));
                    fullInfoOpen = !fullInfoOpen;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A true argument selects the full-width shadowed divider. The parent is passed only for
     * layout params; addView attaches it.
     */
    private void addDivider(boolean full) {
        itemsContainer.addView(inflater.inflate(
                full ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }

    /**
     * Adds one icon-and-text row. Empty text adds neither the row nor its divider, and an id of -1
     * keeps the layout's own id.
     */
    private void initDetailsButton(String text, int id, boolean useInteractiveColor, int drawableRes, View.OnClickListener listener, boolean divider) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
        ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
        icon.setImageResource(drawableRes);

        TextView textView = (TextView) itemView.findViewById(R.id.text);
        textView.setText(text);
        if (id != -1)
            textView.setId(id);
        if (listener != null)
            textView.setOnClickListener(listener);
        if (useInteractiveColor) {
            textView.setTextColor(interactiveColor);
            textView.setLinkTextColor(interactiveColor);
        } else {
            textView.setTextColor(getResources().getColor(R.color.details_button_color));
        }
        // mutate() gives this row its own drawable state, so the tint does not carry over to other
        // uses of the same icon resource.
        DrawableCompat.setTint(
                ((ImageView) itemView.findViewById(R.id.icon)).getDrawable().mutate(),
                useInteractiveColor ? interactiveColor : getResources().getColor(R.color.details_button_color)
        );
        itemsContainer.addView(itemView);
        if (divider)
            addDivider(false);
    }

    private boolean isVisible(String value) {
        return !TextUtils.isEmpty(value);
    }

    private void initWebView() {

        fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setinteractiveColor(interactiveColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        // The web view starts unconstrained so its first layout gives the full content height to
        // compare against the cap.
        fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        fullDescriptionWebView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Waits for a layout with a real height, then removes itself so the check
                        // runs once per setup.
                        if (fullDescriptionWebView.getHeight() > 0) {
                            // Example: content 300px tall against a 110px cap collapses to 110 and
                            // shows a down arrow. If fullInfoOpen is still true, for instance on a
                            // reload after a diff update, it expands again with an up arrow.
                            if (fullDescriptionWebView.getHeight() > maxFullInfoHeight) {
                                fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxFullInfoHeight));
                                fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_black));
                                fullDescriptionArrow.setVisibility(View.VISIBLE);

                                if (fullInfoOpen) {
                                    fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                    fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_black));
                                }
                            } else if (fullDescriptionWebView.getHeight() != maxFullInfoHeight && fullDescriptionArrow.getVisibility() == View.VISIBLE) {
                                fullInfoOpen = false;
                                fullDescriptionArrow.setVisibility(View.GONE);
                            }
                            fullDescriptionWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
        );
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), fullInfo, "text/html", "utf-8", null);
    }


    /**
     * Rechecks in the background whether this facility still belongs on screen, then either
     * reloads it or marks it removed and finishes.
     */
    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        new BaseAsyncTask<Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                diffUpdateRun = true;
                Boolean result;

                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(FacilityDetailsActivity.this, SQLiteDataHelper.class);
                Cursor cursor = null;
                try {
                    Set<Integer> values = new HashSet<>();
                    values.add(id);
                    // When opened from auctions, the auction query limited to this facility must
                    // still return a row.
                    if (launchFromAuctions) {
                        Set<Integer> auctions = new HashSet<>();
                        if (FacilityDetailsActivity.this.auction != null) {
                            auctions.add(FacilityDetailsActivity.this.auction.getId());
                        }
                        try {
                            cursor = dbHelper.getPreparedQueries().getAuctions(Global.currentLanguage, auctions, null, values, "F._id");
                            if (cursor.getCount() == 0) {
                                return false;
                            }
                        } finally {
                            // The inner cursor is closed here because the category branch below
                            // reuses the same variable.
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    }
                    // With a group, the facility must still appear in that category; without one,
                    // it must still exist and be visible.
                    if (groupId != -1) {
                        cursor = dbHelper.getPreparedQueries().facilitiesByCategory(Global.currentLanguage, groupId, values, null);
                        if (cursor.getCount() == 0) {
                            return false;
                        }
                    } else {
                        FacilityModel model = dbHelper.getFacilitiesDao().queryForId(id);
                        if (model == null || !model.isVisible()) {
                            return false;
                        }
                    }
                    return true;
                } finally {
                    if (dbHelper != null)
                        OpenHelperManager.releaseHelper();
                    // Closes the cursor opened by the category query.
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Results are applied only while diffUpdateRun is still set.
                if (diffUpdateRun) {
                    if (result) {
                        initDataTask = null;
                        // A fresh task is needed because an AsyncTask instance runs only once;
                        // setData then rebuilds the views.
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute();
                    } else {
                        // The removal result is set before finish so the caller receives it.
                        setResultRemoved();
                        finish();
                    }
                }
            }

        }.execute();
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
        return R.layout.tourist_details;
    }
}
