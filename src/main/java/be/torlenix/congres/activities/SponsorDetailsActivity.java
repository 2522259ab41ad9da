/*
 * Shows the details screen for one sponsor, whose id comes from the "id" intent extra. onCreate
 * sets the title and share flag, binds the views and starts InitDataTask; that task loads the
 * sponsor and its derived strings into fields through initData, then builds the rows with setData.
 * The fields are shared by loading, layout and the single click listener, so setData must only run
 * after initData has filled them. A location click opens the floor map either directly or through
 * a selection screen whose result returns via onActivityResult. An updated or removed result
 * rechecks the sponsor in onPerformDiffUpdatedResult, which then either reloads the screen or
 * closes it.
 */
package be.torlenix.congres.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.SponsorModel;
import be.torlenix.congres.sharing.ObjectToShare;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.DrawableAlignedButton;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SponsorDetailsActivity extends DetailsYouTubeActivity {

    /**
     * Request code that identifies the SelectLocationActivity result in onActivityResult. It must
     * differ from 0, which the share screen uses.
     */
    private static final int REQUEST_SELECT_LOCATION_FOR_FLOORMAP = 1854;

    private int baseMarginHalf, interactiveColor, id;
    /**
     * initDataRun decides whether a finished InitDataTask may build views. fullInfoOpen remembers
     * whether the description was expanded, so a rebuild keeps that state.
     */
    private boolean filterMode, shareEnabled, fullInfoOpen = false, initDataRun = false, fromSearchByTag = false, isDefaultImage;
    private TextView titleView, fullInfoView;
    private LinearLayout header;
    private ImageView fullDescriptionArrow, image;
    private LayoutInflater inflater;
    private String title, email, phone, callPhone, tags, linkedIn, brochureLink, locations, twitter, facebook, youtube;
    private String webSite, address, contactPerson, fullInfo;
    private SponsorModel model;
    private ViewGroup itemsContainer, stickyContainer;
    private InitDataTask initDataTask = null;
    /**
     * Distinct location ids of the sponsor, refilled by generateLocations and read by setData and
     * by the locations click.
     */
    private HashSet<Integer> locationIDs = new HashSet<>();
    /**
     * fictiveLocations counts rows whose fictive column is 1. notFictiveLocation ends as the last
     * non-fictive id in cursor order, and stays 0 when there is none.
     */
    private int fictiveLocations = 0, notFictiveLocation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title extra wins; when it is null or empty, the title is looked up through
        // LFUtils.getTitle with the constant 6.
        String tempTitle = getIntent().getStringExtra("title");
        // The helper is released in finally so it is given back even when a lookup throws; every
        // getHelperInternal in this class is paired this way.
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(tempTitle)) {
                tempTitle = LFUtils.getTitle(6, dbHelper);
            }
            setTitle(tempTitle);
            shareEnabled = ConfigUnits.getBoolean(dbHelper, "sharingEnabled");
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header), 0);
        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);
        // The title's parent layout is kept because its height is reported by
        // getTopImageHeightForAbAnimation.
        header = (LinearLayout) titleView.getParent();

        fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        // The arrow goes through the shared listener, which toggles between five lines and full
        // length.
        fullDescriptionArrow.setOnClickListener(onClickListener);

        inflater = LayoutInflater.from(this);

        // Kept in a field so that onBackPressed can see it and a diff update can replace it.
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public void onBackPressed() {
        if (initDataTask != null) {
            // Clearing the flag makes a pending InitDataTask skip setData in onPostExecute while
            // the screen is closing.
            initDataRun = false;
        }
        super.onBackPressed();
    }

    /**
     * Runs from InitDataTask.doInBackground and touches no views, only fields. It expects an "id"
     * extra that matches a stored sponsor whose phone and website are non-null, because both are
     * dereferenced directly.
     */
    private void initData() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            Bundle extras = getIntent().getExtras();
            id = extras.getInt("id");
            filterMode = extras.getBoolean("filter_mode", false);
            /** if this activity was opened from a search by tag */
            fromSearchByTag = extras.getBoolean("from_search_by_tag",
                    false);
            model = dbHelper.getSponsorsDAO().queryForId(id);

            baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
            interactiveColor = LFUtils.getInteractiveColor(dbHelper);

            phone = ViewUtils.clearNumber(model.getPhone().trim());
            callPhone = model.getCellPhone();
            webSite = model.getWebsite().replaceAll("https?://", "");
            address = model.getPostAddress();
            contactPerson = model.getContactPerson();
            tags = dbHelper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, model.getId(), 6,
                    false);
            email = model.getEmail();
            twitter = model.getTwitter();
            facebook = model.getFacebook();
            linkedIn = model.getLinkedInUrl();
            fullInfo = model.getFullDescription();
            title = model.getTitle();
            // Besides the text, this refills locationIDs and both counters, which the location row
            // and the click handler depend on.
            locations = generateLocations();
            youtube = model.getYoutube();
            brochureLink = model.getBrochureLink();

            final int defaultId = ConfigUnits.getInt(dbHelper, "imagesDefaultSponsorsId");
            // When the sponsor uses the configured default image, setData hides the image and the
            // share message carries no image id.
            isDefaultImage = defaultId == model.getImageId();
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Runs after initData. Both containers are emptied first, so a reload after a diff update
     * replaces the rows instead of adding them twice. Groups appear in a fixed order, each opened
     * by a full divider only when it has content.
     */
    private void setData() {
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        if (isVisible(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (isDefaultImage) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(image, model.getImageId());
        }

        if (isVisible(fullInfo)) {
            // Resetting to unlimited lines lets getLineCount report the full text, even after an
            // earlier collapse to five lines.
            fullInfoView.setMaxLines(Integer.MAX_VALUE);
            // Posting defers the check until the text has been laid out, because the line count is
            // only meaningful then. Meanwhile the view stays INVISIBLE, so the uncollapsed text is
            // never shown.
            fullInfoView.post(new Runnable() {
                @Override
                public void run() {
                    // Text longer than five lines is collapsed with a down arrow, unless
                    // fullInfoOpen asks to keep it expanded with an up arrow.
                    if (fullInfoView.getLineCount() > 5) {
                        fullInfoView.setMaxLines(5);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_black));
                        fullDescriptionArrow.setVisibility(View.VISIBLE);
                        if (fullInfoOpen) {
                            fullInfoView.setMaxLines(Integer.MAX_VALUE);
                            fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_black));
                        }
                    } else if (fullInfoView.getLineCount() != 5) {
                        // With fewer than five lines the arrow is hidden; with exactly five its
                        // visibility is left as it was.
                        if (fullDescriptionArrow.getVisibility() == View.VISIBLE) {
                            fullDescriptionArrow.setVisibility(View.GONE);
                        }
                    }

                    ((View) fullInfoView.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
                    fullInfoView.setVisibility(View.VISIBLE);
                }
            });
            fullInfoView.setVisibility(View.INVISIBLE);
            fullInfoView.setText(fullInfo);
            ViewUtils.setWebUrlPattern(fullInfoView);
            fullInfoView.setLinkTextColor(interactiveColor);
        }

        /** location and all next addresses */
        if (isVisible(locations) || isVisible(webSite) || isVisible(phone) || isVisible(address)) {
            // One full divider opens the location, website, phone and address group when any of
            // them will be shown.
            addDivider(true);
        }
        // The location row is coloured and clickable only when at least one location is
        // non-fictive. For example, 3 ids with 3 fictive rows give grey text. The last argument
        // adds a thin divider when a later row of the group follows.
        initDetailsButton(locations, R.id.locations, locationIDs.size() != fictiveLocations, R.drawable.map, onClickListener,
                isVisible(webSite) || isVisible(phone) || isVisible(address));
        initDetailsButton(webSite, R.id.website, !false, R.drawable.web, onClickListener, isVisible(phone) || isVisible(address));
        initDetailsButton(phone, R.id.telephone, !false, R.drawable.phone, onClickListener, isVisible(address));
        // The address has no id and no listener, so it is plain, non-clickable text.
        initDetailsButton(address, -1, false, R.drawable.address, null, false);

        if (isVisible(contactPerson) || isVisible(callPhone)) {
            addDivider(true);
        }
        initDetailsButton(contactPerson, -1, false, R.drawable.person, null, isVisible(callPhone));
        // The mobile row is last in its group, so no thin divider follows it.
        initDetailsButton(callPhone, R.id.mobile, !false, R.drawable.mobile, onClickListener, false);

        if (isVisible(tags)) {
            addDivider(true);
            initDetailsButton(tags, -1, false, R.drawable.tags, null, false);
        }

        if (isVisible(email) || isVisible(linkedIn) || isVisible(twitter) || isVisible(facebook)) {
            addDivider(true);
            createSocials();
        }

        if (isVisible(youtube)) {
            addDivider(true);
            // The YouTube block is inflated before instantiateYoutube so that the ids returned by
            // the getYoutube*Id methods exist in the layout.
            itemsContainer.addView(inflater.inflate(R.layout.youtube, itemsContainer, false));
            instantiateYoutube(youtube);
        }

        // This divider always closes the scrolled items; the buttons below go into
        // stickyContainer, not itemsContainer.
        addDivider(true);
        createMoreInfoAndShare();

        updateActionBarAlpha();
    }

    /**
     * Builds the location text in two passes over one cursor. The first pass only checks whether
     * the floor titles differ. The second fills the ids and counters and writes one line per row,
     * prefixed with the floor title only when floors differ. For example, rows (Floor A, Hall 1)
     * and (Floor B, Hall 2) give "Floor A, Hall 1\nFloor B, Hall 2", while two rows on Floor A
     * give "Hall 1\nHall 2". No rows give "", which hides the location row.
     */
    private String generateLocations() {
        StringBuilder result = new StringBuilder();
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        Cursor cursor = null;

        // start from a clean state when the data is reloaded
        locationIDs.clear();
        fictiveLocations = 0;
        notFictiveLocation = 0;

        try {
            final boolean isMultifloor = dbHelper.getFloorsDAO().countOf() > 1;
            // title, location id, fictive, location title, floor title
            final String[] SPONSOR_COLUMNS = {
                    String.format("ILOC.%s", "localizedSponsorTitle"),
                    String.format("L.%s", "_id"),
                    String.format("L.%s", "fictive"),
                    String.format("LLOC.%s", "localizedLocationTitle"),
                    String.format("FLOC.%s", "localizedFloorTitle")};
            cursor = dbHelper.getPreparedQueries().getItemLocations(true, 6, Global.currentLanguage, model.getId(), -1,
                    true, false, SPONSOR_COLUMNS);
            if (cursor.moveToFirst()) {
                String tempFloorTitle = "";
                boolean differentFloors = false;
                do {
                    final String floorTitle = cursor.getString(cursor.getColumnIndex("localizedFloorTitle"));
                    // The first row seeds the comparison value.
                    if (cursor.getPosition() == 0) {
                        tempFloorTitle = floorTitle;
                    }
                    if (!tempFloorTitle.equals(floorTitle)) {
                        differentFloors = true;
                        // One mismatch is enough to switch on floor prefixes, so scanning stops
                        // there.
                        break;
                    }
                    tempFloorTitle = floorTitle;
                } while (cursor.moveToNext());

                // Rewinds for the second pass, which must see every row, including those after the
                // break.
                cursor.moveToFirst();
                do {
                    int locationId = cursor.getInt(cursor.getColumnIndex("_id"));
                    locationIDs.add(locationId);
                    // Fictive rows are counted; every other row overwrites notFictiveLocation.
                    if (cursor.getInt(cursor.getColumnIndex("fictive")) == 1) {
                        fictiveLocations++;
                    } else {
                        notFictiveLocation = locationId;
                    }
                    if (differentFloors) {
                        result.append(cursor.getString(cursor.getColumnIndex("localizedFloorTitle")));
                        result.append(", ");
                    }
                    result.append(cursor.getString(cursor.getColumnIndex("localizedLocationTitle")));
                    // Separators go only between rows, so the text has no trailing newline.
                    if (!cursor.isLast()) {
                        result.append("\n");
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // Cursor and helper are released even when the query throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        return result.toString();
    }

    /**
     * Called only when at least one of email, LinkedIn, Twitter or Facebook is non-empty. It adds
     * a row of icons for the non-empty ones, in that order.
     */
    private void createSocials() {
        LinearLayout container = new LinearLayout(this);
        container.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        container.setBackgroundColor(getResources().getColor(R.color.white));

        if (isVisible(email)) {
            container.addView(createSocial(R.id.email, R.drawable.ic_details_email));
        }
        if (isVisible(linkedIn)) {
            container.addView(createSocial(R.id.linkedin, R.drawable.ic_details_linkedin));
        }
        if (isVisible(twitter)) {
            container.addView(createSocial(R.id.twitter, R.drawable.ic_details_twitter));
        }
        if (isVisible(facebook)) {
            container.addView(createSocial(R.id.facebook, R.drawable.ic_details_facebook));
        }

        itemsContainer.addView(container);
    }

    /**
     * The id is set on the icon so that the shared listener can dispatch on it.
     */
    private ImageView createSocial(int id, int imageResource) {
        ImageView image = new ImageView(this);
        image.setId(id);
        image.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        image.setImageResource(imageResource);
        image.setOnClickListener(onClickListener);
        return image;
    }

    /**
     * Builds the "more information" button. Its icon, text colour and background selector are read
     * from look-and-feel data keyed by the owner string built from 110, and its id routes clicks
     * to brochureLink.
     */
    private Button createMoreInfo() {
        final String owner = String.valueOf(110);
        Button button = new DrawableAlignedButton(this);
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            Drawable image = LFUtils.getDrawableForImage(this,
                    dbHelper.getPreparedQueries().getLooknFeelImage(owner, 22, LFUtils.getScreenDpi(this)));
            button.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
            button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            button.setText(getString(R.string.more_information));
            button.setTextColor(LFUtils.getFontColor(dbHelper, owner));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(dbHelper.getPreparedQueries().getLooknFeelColor(owner,
                    1)));
            button.setId(R.id.more_info);
            button.setOnClickListener(onClickListener);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        return button;
    }

    /**
     * Fills the sticky footer. The more-info button appears only when brochureLink is non-empty,
     * the share button only when sharing is enabled, and the 2dp divider only when both appear.
     * Both buttons use weight 1, so together they split the width equally.
     */
    private void createMoreInfoAndShare() {
        final LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        if (isVisible(brochureLink)) {
            container.addView(createMoreInfo(), params);
            ImageView divider = new ImageView(this);
            divider.setBackgroundColor(getResources().getColor(R.color.background));
            if (shareEnabled) {
                container.addView(divider, new LinearLayout.LayoutParams(LFUtils.getPixelsFromDp(this, 2), LinearLayout.LayoutParams.MATCH_PARENT, 0));
            }
        }
        if (shareEnabled) {
            container.addView(ViewUtils.createShareButton(this, onClickListener), params);
        }

        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            container.setBackgroundColor(dbHelper.getPreparedQueries().getLooknFeelColor(String.valueOf(106),
                    1));
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        stickyContainer.addView(container);
    }

    /**
     * One listener for every clickable view, dispatching on the view id; ids without a case are
     * ignored.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean newOpenState = true;
            switch (v.getId()) {
                case R.id.website:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, webSite);
                    break;
                case R.id.telephone:
                    ActivityUnits.makeCall(SponsorDetailsActivity.this, phone);
                    break;
                case R.id.mobile:
                    ActivityUnits.makeCall(SponsorDetailsActivity.this, callPhone);
                    break;
                case R.id.email:
                    ActivityUnits.writeEmail(SponsorDetailsActivity.this, email);
                    break;
                case R.id.twitter:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, twitter);
                    break;
                case R.id.facebook:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, facebook);
                    break;
                case R.id.linkedin:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, linkedIn);
                    break;
                case R.id.share:
                    // Title and stripped webSite come from fields; email, phone, address and the
                    // extra websites are read from the model again.
                    ObjectToShare message = new ObjectToShare(title, fullInfo, webSite, title, model.getImage());
                    message.setEmail(model.getEmail());
                    message.setPhone(model.getPhone());
                    message.setAddress(model.getPostAddress());
                    message.setWebSite2(model.getWebsite2());
                    message.setWebSite3(model.getWebsite3());
                    if (!isDefaultImage) {
                        message.setImageId(model.getImageId());
                    }
                    // Uses request code 0, so in onActivityResult only the update/remove check
                    // applies to this result.
                    startActivityForResult(new Intent(SponsorDetailsActivity.this, ShareActivity.class)
                            .putExtra("message_object", message), 0);
                    break;
                case R.id.more_info:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, brochureLink);
                    break;
                case R.id.locations:
                    // For ids {4,7} with one fictive, 2 - 1 == 1, so the non-fictive id opens
                    // directly. For ids {4,7,9} with one fictive, the selection screen gets all
                    // three ids. When every location is fictive, nothing happens.
                    if (locationIDs.size() != fictiveLocations) {
                        ArrayList<Integer> locations = new ArrayList<>(locationIDs.size());
                        locations.addAll(locationIDs);
                        if (locationIDs.size() - fictiveLocations == 1) {
                            ActivityUnits.openFloorMapActivity(SponsorDetailsActivity.this, notFictiveLocation);
                        } else if (locations.size() == 1) {
                            ActivityUnits.openFloorMapActivity(SponsorDetailsActivity.this, locations.get(0));
                        } else if (locations.size() > 1) {
                            startActivityForResult(new Intent(SponsorDetailsActivity.this, SelectLocationActivity.class)
                                            .putIntegerArrayListExtra("location_ids", locations),
                                    REQUEST_SELECT_LOCATION_FOR_FLOORMAP);
                        }
                    }
                    break;
                case R.id.full_description_arrow:
                    if (fullInfoOpen) {
                        fullInfoView.setMaxLines(5);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_black));
                    } else {
                        fullInfoView.setMaxLines(Integer.MAX_VALUE);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_black));
                    }
                    // newOpenState is always true, so this simply flips the flag that setData
                    // reads on a rebuild.
                    fullInfoOpen = fullInfoOpen ? false : newOpenState;
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SELECT_LOCATION_FOR_FLOORMAP:
                if (resultCode == Activity.RESULT_OK) {
                    // Opens the floor map for the chosen id, or for -1 when the extra is missing.
                    ActivityUnits.openFloorMapActivity(this, data.getIntExtra("selected_location_id", -1));
                }
                break;
        }
        // Any returned result marked updated or removed triggers a recheck of the sponsor; super
        // runs last.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Show and setup details button
     *
     * @param isInteractive - if true, text color will be set as
     *                      {@link SponsorDetailsActivity#interactiveColor}
     */
    private void initDetailsButton(String text, int id, boolean isInteractive, int imageResource, View.OnClickListener onClickListener, boolean before) {
        // Empty or null text adds nothing, so callers can pass optional fields freely. An id of -1
        // keeps the inflated id, so the shared listener does not react to that row.
        if (!TextUtils.isEmpty(text)) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(imageResource);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(text);
            if (id != -1) {
                textView.setId(id);
            }
            if (onClickListener != null) {
                textView.setOnClickListener(onClickListener);
            }
            if (isInteractive) {
                textView.setTextColor(interactiveColor);
                textView.setLinkTextColor(interactiveColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.details_button_color));
            }
            // mutate() gives this icon its own drawable state, so tinting it leaves other uses of
            // the same resource unchanged.
            DrawableCompat.setTint(((ImageView) view.findViewById(R.id.icon)).getDrawable().mutate(), isInteractive ? interactiveColor : getResources().getColor(R.color.details_button_color));

            itemsContainer.addView(view);

            // before=true adds a thin divider after the row, separating it from the next row of
            // the same group.
            if (before) {
                addDivider(false);
            }
        }
    }

    private void addDivider(boolean full) {
        // full=true gives the shadowed divider used between groups; false gives the thin one used
        // inside a group.
        itemsContainer.addView(inflater.inflate(full ? R.layout.details_divider_full_with_shadow : R.layout.details_divider,
                itemsContainer, false));
    }

    private boolean isVisible(String s) {
        // Both null and "" count as hidden.
        return !TextUtils.isEmpty(s);
    }

    @Override
    public int getContentViewId() {
        // Layout for this screen; the ids returned below must exist in it or in the YouTube block
        // inflated by setData.
        return R.layout.sponsor_details;
    }

    @Override
    protected int getYoutubeStartButtonId() {
        return R.id.youtube_start;
    }

    @Override
    protected int getYoutubePreviewImageId() {
        return R.id.youtube_preview;
    }

    @Override
    protected int getYoutubeFrameContainerId() {
        return R.id.youtube_frame_container;
    }

    @Override
    protected int getMainScrollId() {
        return R.id.scroll;
    }

    // =================================================================================================================
    // Data update \ diff update
    // =================================================================================================================

    @Override
    public boolean isSomeDetailsActivity() {
        return true;
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        // After the base handling, a background check decides whether the sponsor should still be
        // shown.
        super.onPerformDiffUpdatedResult();

        new AsyncTaskCompat<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // diffUpdateRun is shared with the base class; onPostExecute acts only while it is
                // still true.
                diffUpdateRun = true;
                SQLiteDataHelper dbHelper = getHelperInternal(SponsorDetailsActivity.this);
                Cursor cursor = null;
                try {
                    Set<Integer> sponsorIdsFilter = new HashSet<>();
                    sponsorIdsFilter.add(id);
                    Set<Integer> tagsIds = null;
                    if (fromSearchByTag) {
                        tagsIds = new HashSet<>();
                        // When opened from a tag search, the intent is expected to carry
                        // "checked_tags_ids".
                        tagsIds.addAll(getIntent().getIntegerArrayListExtra("checked_tags_ids"));
                    }

                    // In filter mode, a sponsor with no matching tags counts as gone. The return
                    // still runs the finally block.
                    if (filterMode && dbHelper.getPreparedQueries().tagsByActionType(6, sponsorIdsFilter, tagsIds, 0,
                            false, Global.currentLanguage, !fromSearchByTag, false, false).isEmpty()) {
                        return false;
                    }
                    cursor = dbHelper.getPreparedQueries().getSponsors(Global.currentLanguage, sponsorIdsFilter, null, false,
                            "_id");
                    // The sponsor is shown only while the query by its id still returns a row.
                    return cursor.getCount() != 0;
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                // Reached after an SQLiteException, which is treated like a removed sponsor.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean show) {
                super.onPostExecute(show);

                if (diffUpdateRun) {
                    if (show) {
                        initDataTask = null;
                        // A fresh task reruns initData and setData; setData clears the containers
                        // first.
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute();
                    } else {
                        // The result is marked removed before closing, so the caller can drop this
                        // sponsor.
                        setResultRemoved();
                        model = null;
                        finish();
                    }
                }
            }

        }.safeExecute();
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        // Height of the title's parent layout, which is 0 until layout has happened.
        return header.getHeight();
    }

    @Override
    public boolean isHidingActionBar() {
        return true;
    }

    /**
     * onPreExecute sets the run flag and shows progress, doInBackground loads the fields, and
     * onPostExecute builds the views and hides progress only if the flag is still set.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Set here and cleared by onBackPressed, which cancels the view building for this run.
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
}
