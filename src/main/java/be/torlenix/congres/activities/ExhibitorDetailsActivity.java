/*
 * Shows the details screen for one exhibitor and keeps it in step with the database. onCreate sets
 * the title and share flag, binds the fixed views and starts InitDataTask. That task runs initData
 * off the UI thread to read the exhibitor, its locations and its config flags into fields, then
 * runs setData on the UI thread to build the page from those fields. One shared click listener
 * routes every button by view id. Returning from other screens can trigger
 * onPerformDiffUpdatedResult, which checks the exhibitor still matches and then either reloads the
 * page or closes it.
 */
package be.torlenix.congres.activities;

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
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.AuctionModel;
import be.torlenix.congres.models.mainmodels.ExhibitorModel;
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

public class ExhibitorDetailsActivity extends DetailsYouTubeActivity {

    /**
     * Request code for the location picker; onActivityResult matches it to open the floor map for
     * the chosen location.
     */
    private static final int REQUEST_SELECT_LOCATION_FOR_FLOORMAP = 1854;

    /**
     * id and eventId come from the intent and the model in initData; baseMarginHalf is the padding
     * in pixels for social icons; interactiveColor tints links and clickable rows.
     */
    private int baseMarginHalf, id, eventId, interactiveColor;
    private LayoutInflater inflater;
    private TextView titleView, fullInfoView;
    private ImageView image;
    private LinearLayout locationsView, header;
    private Button favoriteAdd, favoriteRemove;
    private ViewGroup itemsContainer, stickyContainer;

    /**
     * Display strings filled by initData on the background thread and read by setData and the
     * click listener; an empty or null value hides the matching row.
     */
    private String phone, webSite, address, contactPerson, title, email, twitter, facebook, linkedIn, locations,
            fullInfo, tags, youtube, brochureLink, callPhone;
    private ExhibitorModel model;
    private AuctionModel auction;

    private boolean shareEnabled;
    /**
     * Favourite state when the data was first loaded; onBackPressed compares it with the current
     * state to report a change.
     */
    private boolean isFavoriteFromStart;
    private boolean isDefaultImage;
    private boolean isDefaultAuctionImage;
    /**
     * Whether the long description is expanded; kept across rebuilds so a reload keeps the user's
     * choice.
     */
    private boolean fullInfoOpen = false;
    /**
     * Set when the load task runs and cleared by onBackPressed, so a task that finishes after
     * leaving does not build the page.
     */
    private boolean initDataRun = false;
    private boolean filterMode;
    private boolean fromSearchByTag = false;

    private ImageView fullDescriptionArrow;

    private boolean navigationButtonEnabled = false;

    /**
     * Distinct location IDs of this exhibitor, filled by generateLocations; compared with
     * fictiveLocations to decide if any real location exists.
     */
    private HashSet<Integer> locationIDs = new HashSet<>();
    private InitDataTask initDataTask = null;
    private boolean launchFromAuctions;
    /**
     * fictiveLocations counts fictive location rows; notFictiveLocation holds the ID of the last
     * non-fictive row seen, used when exactly one real location exists.
     */
    private int fictiveLocations = 0, notFictiveLocation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Event 0 gives an initial header image before the model is loaded; setData sets it again
        // with the real event id.
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header), 0);
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);

        try {
            // A title passed in the intent wins; otherwise the configured title is read from the
            // database.
            if (TextUtils.isEmpty(title))
                title = LFUtils.getTitle(2, helper);
            setTitle(title);
            shareEnabled = ConfigUnits.getBoolean(helper, "sharingEnabled");
        } finally {
            if (helper != null) {
                // The helper is released in finally so it is returned even when a config read
                // throws.
                releaseHelperInternal();
            }
        }

        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);
        locationsView = (LinearLayout) findViewById(R.id.locations);
        // The header is the title's parent; its height drives the action bar animation in
        // getTopImageHeightForAbAnimation.
        header = (LinearLayout) titleView.getParent();
        fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        // Only the arrow gets the listener here; every other clickable view is created later in
        // setData.
        fullDescriptionArrow.setOnClickListener(onClickListener);
        inflater = LayoutInflater.from(this);
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag makes a still running InitDataTask skip setData in onPostExecute.
        if (initDataTask != null)
            initDataRun = false;
        // With no model loaded yet, no result is set and the caller gets the default result.
        if (model != null) {
                Intent resultIntent = getResultIntent();
                resultIntent = resultIntent == null ? new Intent() : resultIntent;
                // true only when the favourite state differs from the state read at load time;
                // toggling on and off again reports false.
                resultIntent.putExtra("favorite_is_changed", isFavoriteFromStart != model.isFavorite());
                setResult(10001, resultIntent);
        }
        super.onBackPressed();
    }

    /**
     * Loads data in the background and builds the views on the UI thread; the progress bar covers
     * the gap.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Set at the start of each run so a reload after onBackPressed had cleared it can
            // build the page again.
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

    @Override
    protected void onResume() {
        super.onResume();
        // The favourite buttons exist only after setData has run, so on the first resume this
        // block is skipped and the load task does the work.
        if (favoriteAdd != null && favoriteRemove != null) {
            SQLiteDataHelper helper = getHelperInternal(this);
            try {
                // Re-reads the exhibitor so a favourite change made on another screen shows when
                // coming back here.
                model = helper.getExhibitorsDAO().queryForId(getIntent().getExtras().getInt("id"));
                if (model != null)
                    updateFavoritesButtons();
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    /**
     * Runs on the background thread and touches no views; it only fills fields that setData reads
     * later.
     */
    private void initData() {
        SQLiteDataHelper helper = getHelperInternal(this);

        try {
            Bundle extras = getIntent().getExtras();
            id = extras.getInt("id");
            filterMode = extras.getBoolean("filter_mode", false);
            fromSearchByTag = extras.getBoolean("from_search_by_tag", false);
            launchFromAuctions = extras.getBoolean("from_auctions", false);
            navigationButtonEnabled = ConfigUnits.getBoolean(helper, "exhibitorsNavigationButtonEnabled");
            // The model is read fresh each time, so a reload after a diff update picks up changed
            // values.
            model = helper.getExhibitorsDAO().queryForId(id);
            eventId = model.getEventId();
            isFavoriteFromStart = model.isFavorite();
            baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
            interactiveColor = LFUtils.getInteractiveColor(helper);
            // The number is trimmed before ViewUtils.clearNumber is applied; the cleaned value is
            // both shown and dialled.
            phone = ViewUtils.clearNumber(model.getPhone().trim());
            callPhone = model.getCellPhone();
            webSite = model.getWebSite().replaceAll("https?://", "");
            address = model.getAddress();
            contactPerson = model.getContactPerson();
            // The tag list is built by a prepared query for the current language and is shown as
            // one text row.
            tags = helper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, id, 2, false);
            email = model.getEmail();
            twitter = model.getTwitter();
            facebook = model.getFacebook();
            linkedIn = model.getLinkedInUrl();
            fullInfo = model.getFullInfo();
            title = model.getTitle();
            // Must run after model is set because the location query uses model.getId(); it also
            // fills locationIDs and the fictive counters.
            locations = generateLocations();
            youtube = model.getYoutube();
            auction = model.getAuction();
            brochureLink = model.getBrochureLink();
            // When the exhibitor uses the configured default image, the header image is hidden and
            // the share object gets no image id.
            isDefaultImage = ConfigUnits.getInt(helper, "imagesDefaultExhibitorsId") == model.getImageId();
            // The auction counts as having the default image only when an auction exists and its
            // image id matches the config value.
            isDefaultAuctionImage = auction != null && ConfigUnits.getInt(helper, "imagesDefaultAuctionsId") == auction.getImageId();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Builds one line per location and, as side effects, collects location IDs and counts fictive
     * rows. Lines are joined by a newline with none after the last. With two rows on floors F1 and
     * F2 titled Hall A and Hall B the result is "F1, Hall A" and "F2, Hall B" on two lines; if
     * both are on F1 it is just "Hall A" and "Hall B".
     */
    private String generateLocations() {
        StringBuilder result = new StringBuilder();
        SQLiteDataHelper helper = getHelperInternal(this);
        Cursor cursor = null;
        locationIDs = new HashSet<>();
        fictiveLocations = 0;
        notFictiveLocation = 0;

        try {
            boolean showFloorPrefix = false;

            if (helper.getFloorsDAO().countOf() > 1)
                showFloorPrefix = true;

            // Aliased columns of the prepared query; values are later read by their bare names
            // such as "_id" and "fictive".
            final String[] COLUMNS = {
                    String.format("ILOC.%s", "title"),
                    String.format("L.%s", "_id"),
                    String.format("L.%s", "fictive"),
                    String.format("LLOC.%s", "localizedLocationTitle"),
                    String.format("FLOC.%s", "localizedFloorTitle")
            };
            cursor = helper.getPreparedQueries().getItemLocations(true, 2, Global.currentLanguage, model.getId(), -1, true, false, COLUMNS);
            if (cursor.moveToFirst()) {
                // The floor title is only shown when the locations lie on different floors
                showFloorPrefix = false;
                String tempFloorTitle = "";
                // First pass: compares each row's floor title with the one before and stops at the
                // first difference.
                do {
                    String floorTitle = cursor.getString(cursor.getColumnIndex("localizedFloorTitle"));
                    if (cursor.getPosition() == 0)
                        tempFloorTitle = floorTitle;

                    if (!tempFloorTitle.equals(floorTitle)) {
                        showFloorPrefix = true;
                        break;
                    }
                    tempFloorTitle = floorTitle;
                } while (cursor.moveToNext());

                // Rewinds the cursor for the second pass, which builds the text and the ID set.
                cursor.moveToFirst();
                do {
                    int locationId = cursor.getInt(cursor.getColumnIndex("_id"));
                    locationIDs.add(locationId);
                    // A row with fictive equal to 1 is counted and kept in locationIDs but is
                    // never stored as notFictiveLocation.
                    if(cursor.getInt(cursor.getColumnIndex("fictive")) == 1){
                        fictiveLocations++;
                    } else {
                        notFictiveLocation = locationId;
                    }
                    if (showFloorPrefix) {
                        result.append(cursor.getString(cursor.getColumnIndex("localizedFloorTitle")));
                        result.append(", ");
                    }
                    result.append(cursor.getString(cursor.getColumnIndex("localizedLocationTitle")));
                    if (!cursor.isLast()) {
                        result.append("\n");
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // Closes the cursor before the helper is released, also when a read throws.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        return result.toString();
    }

    private void setData() {
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header), eventId);
        updateEventId(model.getEventId());
        // Both containers are cleared first because setData runs again after a diff update reload.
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

        // The header locations button appears only if at least one collected location is not
        // fictive; with three IDs all fictive, 3 equals 3 and it is hidden.
        if (isVisible(locations)
                && locationIDs.size() != fictiveLocations) {
            ((TextView) locationsView.findViewById(R.id.text)).setText(getResources().getString(R.string.button_locations));
            ImageView icon = (ImageView) locationsView.findViewById(R.id.icon);
            icon.setImageResource(R.drawable.map);
            // mutate keeps the tint on this drawable instead of the shared resource state.
            DrawableCompat.setTint(icon.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));
            locationsView.setOnClickListener(onClickListener);
            locationsView.setVisibility(View.VISIBLE);
        } else {
            locationsView.setVisibility(View.GONE);
        }
        if (isVisible(fullInfo)) {
            // Unlimited lines before layout lets the posted runnable measure the full line count.
            fullInfoView.setMaxLines(Integer.MAX_VALUE);

            // Collapse long descriptions to five lines once the text has been laid out
            fullInfoView.post(new Runnable() {
                @Override
                public void run() {
                    // More than five lines gets the expand arrow; if the user had expanded before
                    // a reload, the text stays expanded with the up arrow.
                    if (fullInfoView.getLineCount() > 5) {
                        fullInfoView.setMaxLines(5);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_black));
                        fullDescriptionArrow.setVisibility(View.VISIBLE);
                        if(fullInfoOpen){
                            fullInfoView.setMaxLines(Integer.MAX_VALUE);
                            fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_black));
                        }
                    } else if (fullInfoView.getLineCount() != 5 && fullDescriptionArrow.getVisibility() == View.VISIBLE) {
                        fullInfoOpen = false;
                        fullDescriptionArrow.setVisibility(View.GONE);
                    }
                    ((View) fullInfoView.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
                    fullInfoView.setVisibility(View.VISIBLE);
                }
            });
            // Kept invisible until the runnable has set the final line limit, so the full text
            // never flashes before collapsing.
            fullInfoView.setVisibility(View.INVISIBLE);
            fullInfoView.setText(fullInfo);
            ViewUtils.setWebUrlPattern(fullInfoView);
            fullInfoView.setLinkTextColor(interactiveColor);
        }

        // The navigation button needs both the config flag and valid coordinates on the model.
        if (navigationButtonEnabled
                && ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
            addDivider(true);
            createNavigate();
        }

        // Related item blocks are appended here in this fixed order, before the contact rows;
        // reordering these calls reorders the page.
        ViewUtils.createItemRelations(this, eventId, true, id, 2, 4, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, true, id, 2, 62, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, false, id, 13, 2, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, true, id, 2, 29, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, false, id, 71, 2, inflater, itemsContainer);

        // One full divider opens the contact group if any of its four rows will show.
        if (isVisible(locations) || isVisible(webSite) || isVisible(phone) || isVisible(address)) {
            addDivider(true);
        }
        // The last argument tells each row whether a later row in the same group will show, so a
        // thin divider goes only between rows. With only website and address set, the website row
        // gets a divider and the address row, always last, never does.
        initDetailsButton(locations, R.id.locations, locationIDs.size() != fictiveLocations, R.drawable.map, onClickListener, isVisible(webSite) || isVisible(phone) || isVisible(address));
        initDetailsButton(webSite, R.id.website, true, R.drawable.web, onClickListener, isVisible(phone) || isVisible(address));
        initDetailsButton(phone, R.id.telephone, true, R.drawable.phone, onClickListener, isVisible(address));
        // Address and contact person use id -1 and no listener, so they are plain text with no
        // click action.
        initDetailsButton(address, -1, false, R.drawable.address, null, false);
        if (isVisible(contactPerson) || isVisible(callPhone)) {
            addDivider(true);
        }
        initDetailsButton(contactPerson, -1, false, R.drawable.person, null, isVisible(callPhone));
        initDetailsButton(callPhone, R.id.mobile, true, R.drawable.mobile, onClickListener, false);
        if (isVisible(tags)) {
            addDivider(true);
            initDetailsButton(tags, -1, false, R.drawable.tags, null, false);
        }
        if (isVisible(email) || isVisible(linkedIn) || isVisible(twitter) || isVisible(facebook)) {
            addDivider(true);
            createSocials();
        }
        // The auction button needs a visible auction that does not use the default auction image.
        if (auction != null &&
                auction.isVisible() &&
                !isDefaultAuctionImage) {
            addDivider(true);
            createAction();
        }
        if (isVisible(brochureLink)) {

            addDivider(true);
            createMoreInfo();
        }
        if (isVisible(youtube)) {
            addDivider(true);
            itemsContainer.addView(inflater.inflate(R.layout.youtube, itemsContainer, false));
            instantiateYoutube(youtube);
        }
        // A last block of related items goes after all other sections and before the sticky share
        // and favourite bar.
        ViewUtils.createItemRelations(this, eventId, false, id,
                1, 2, inflater, itemsContainer);

        addDivider(true);
        // Adds the share and favourite bar to the sticky container; this also creates the
        // favourite buttons that onResume checks.
        createShareAndFavorites();

        updateActionBarAlpha();
    }

    /**
     * Treats null and empty the same; any non-empty value, even blank spaces, counts as visible.
     */
    private boolean isVisible(String text) {
        return !TextUtils.isEmpty(text);
    }

    private void updateFavoritesButtons() {
        // Exactly one of the two favourite buttons is visible at a time, chosen by the model's
        // current state.
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SELECT_LOCATION_FOR_FLOORMAP:
                if (resultCode == RESULT_OK) {
                    // The picked location id defaults to -1 when the extra is absent.
                    ActivityUnits.openFloorMapActivity(this, data.getIntExtra("selected_location_id", -1));
                }
                break;
        }

        // Any returning screen that marks its data updated or removed, whatever the request code,
        // makes this screen check itself again.
        if (isResultUpdated(data) || isResultRemoved(data))
            onPerformDiffUpdatedResult();

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Appends one icon and text row to itemsContainer only when text is non-empty; id -1 keeps the
     * view's own id, and the id set on the text is what routes its click.
     */
    private void initDetailsButton(String text, int id, boolean isLink, int imgId, View.OnClickListener listener, boolean containsItemBelow) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(imgId);
            TextView tv = (TextView) view.findViewById(R.id.text);
            tv.setText(text);

            // Giving the row the same id as the header button, such as R.id.locations, sends both
            // to the same case in the click listener.
            if (id != -1)
                tv.setId(id);
            if (listener != null)
                tv.setOnClickListener(listener);
            if (isLink) {
                tv.setTextColor(interactiveColor);
                tv.setLinkTextColor(interactiveColor);
            }
            else
                tv.setTextColor(getResources().getColor(R.color.details_button_color));

            // The icon tint matches the text colour: interactive for links, the details button
            // colour otherwise.
            DrawableCompat.setTint(((ImageView) view.findViewById(R.id.icon)).getDrawable().mutate(),
                    isLink ? interactiveColor : getResources().getColor(R.color.details_button_color));

            itemsContainer.addView(view);
            if (containsItemBelow) {
                addDivider(false);
            }
        }
    }

    private void addDivider(boolean isFullScreen) {
        // Full dividers with shadow separate sections; plain ones separate rows inside a section.
        itemsContainer.addView(inflater.inflate(isFullScreen ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }

    private void createSocials() {
        // A new LinearLayout is horizontal by default, so the social icons form one row in the
        // order email, LinkedIn, Twitter, Facebook.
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
     * The given id is what lets the shared listener tell which social link was tapped.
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
     * Builds the auction button; its image, font colour and background come from the look-and-feel
     * data stored for owner "111" and its text from a configured title.
     */
    private void createAction() {
        SQLiteDataHelper helper = getHelperInternal(this);

        try {
            String owner = String.valueOf(111);
            Button button = new DrawableAlignedButton(this);
            Drawable image = LFUtils.getDrawableForImage(this,
                    helper.getPreparedQueries().getLooknFeelImage(owner,
                            22, LFUtils.getScreenDpi(this)));
            button.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
            button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            button.setText(LFUtils.getTitle(9, helper));
            button.setTextColor(LFUtils.getFontColor(helper, owner));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            // The background is a selector built from the owner's stored colour, giving the button
            // its pressed state.
            LFUtils.setBgDrawable(button,
                    LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(owner, 1)));
            button.setId(R.id.action);
            button.setOnClickListener(onClickListener);
            itemsContainer.addView(button);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Same construction as the auction button but with the look-and-feel of owner "110" and a
     * fixed string resource as text; a tap opens brochureLink.
     */
    private void createMoreInfo() {
        SQLiteDataHelper helper = getHelperInternal(this);

        try {
            String owner = String.valueOf(110);
            Button button = new DrawableAlignedButton(this);

            Drawable image = LFUtils.getDrawableForImage(this,
                    helper.getPreparedQueries().getLooknFeelImage(owner, 22,
                            LFUtils.getScreenDpi(this)));
            button.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
            button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            button.setText(getString(R.string.more_information));
            button.setTextColor(LFUtils.getFontColor(helper, owner));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(button,
                    LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(owner, 1)));
            button.setId(R.id.more_info);
            button.setOnClickListener(onClickListener);
            itemsContainer.addView(button);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void createShareAndFavorites() {
        LinearLayout container = new LinearLayout(this);
        // Weight 1 on these shared params makes the visible favourite button and the share button
        // split the width equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.button_favorite, onClickListener);

        container.addView(favoriteAdd, params);
        container.addView(favoriteRemove, params);

        ImageView divider = new ImageView(this);
        divider.setBackgroundColor(getResources().getColor(R.color.background));

        // The 2 dp separator with weight 0 and the share button are added only when sharing is
        // enabled in config.
        if (shareEnabled) {
            container.addView(divider, new LinearLayout.LayoutParams(LFUtils.getPixelsFromDp(this, 2),
                    ViewGroup.LayoutParams.MATCH_PARENT, 0));
            container.addView(ViewUtils.createShareButton(this, onClickListener), params);
        }
        // Must run after both buttons exist so the wrong one is hidden before the bar is shown.
        updateFavoritesButtons();
        stickyContainer.addView(container);
    }

    /**
     * Builds the navigation button with owner "110" colours; a tap opens a route to the model's
     * coordinates.
     */
    private void createNavigate() {
        SQLiteDataHelper helper = getHelperInternal(this);

        try {

            String owner = String.valueOf(110);
            final DrawableAlignedButton button = new DrawableAlignedButton(this);

            button.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(this, R.drawable.map), null, null, null);
            button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            button.setText(getString(R.string.tourist_navigate));
            button.setTextColor(LFUtils.getFontColor(helper, owner));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(button,
                    LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(owner, 1)));
            button.setId(R.id.google_map);
            button.setOnClickListener(onClickListener);
            // The left drawable can only be tinted after the button has been laid out
            button.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Waits for a real height, then tints once and removes itself so later layout
                    // passes do not tint again.
                    if (button.getHeight() > 0) {
                        DrawableCompat.setTint(button.getLeftDrawable().mutate(), getResources().getColor(R.color.black_icons));
                        button.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
            itemsContainer.addView(button);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * One listener for every clickable view on the page, chosen by view id; the favourite cases
     * write to the database on the UI thread.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper helper;
            switch (v.getId()) {
                case R.id.website:
                    ActivityUnits.goToWebSite(ExhibitorDetailsActivity.this, webSite);
                    break;
                case R.id.full_description_arrow:
                    // Toggles between five lines and unlimited lines and swaps the arrow, then
                    // flips the flag that a reload reads.
                    if(fullInfoOpen) {
                        fullInfoView.setMaxLines(5);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_black));
                    }
                    else{
                        fullInfoView.setMaxLines(Integer.MAX_VALUE);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_black));
                    }
                    fullInfoOpen = !fullInfoOpen;
                    break;
                case R.id.telephone:
                    ActivityUnits.makeCall(ExhibitorDetailsActivity.this, phone);
                    break;
                case R.id.mobile:
                    ActivityUnits.makeCall(ExhibitorDetailsActivity.this, callPhone);
                    break;
                case R.id.locations:
                    if (locationIDs.size() != fictiveLocations) {
                        ArrayList<Integer> ids = new ArrayList<>(locationIDs.size());
                        ids.addAll(locationIDs);
                        // Distinct IDs minus fictive rows equal to 1 means one real location, so
                        // the map opens on notFictiveLocation directly. With IDs 4, 7 and 9 and
                        // one fictive row, 3 minus 1 is 2, so the picker opens with all three IDs,
                        // fictive ones included.
                        if (locationIDs.size() - fictiveLocations == 1) {
                            ActivityUnits.openFloorMapActivity(ExhibitorDetailsActivity.this, notFictiveLocation);
                        } else if (ids.size() == 1) {
                            ActivityUnits.openFloorMapActivity(ExhibitorDetailsActivity.this, ids.get(0));
                        } else if (ids.size() > 1) {
                            startActivityForResult(new Intent(ExhibitorDetailsActivity.this, SelectLocationActivity.class)
                                    .putIntegerArrayListExtra("location_ids", ids), REQUEST_SELECT_LOCATION_FOR_FLOORMAP);
                        }
                    }
                    break;
                case R.id.email:
                    ActivityUnits.writeEmail(ExhibitorDetailsActivity.this, email);
                    break;
                case R.id.linkedin:
                    ActivityUnits.goToWebSite(ExhibitorDetailsActivity.this, linkedIn);
                    break;
                case R.id.twitter:
                    ActivityUnits.goToWebSite(ExhibitorDetailsActivity.this, twitter);
                    break;
                case R.id.facebook:
                    ActivityUnits.goToWebSite(ExhibitorDetailsActivity.this, facebook);
                    break;
                case R.id.favorite_add:
                    // The button is disabled during the update so a second tap cannot fire before
                    // the write and button swap finish.
                    v.setEnabled(false);
                    model.setFavorite(true);
                    helper = getHelperInternal(ExhibitorDetailsActivity.this);
                    try {
                        // Saves the whole model with the new favourite flag; onBackPressed later
                        // compares this with isFavoriteFromStart.
                        helper.getExhibitorsDAO().update(model);
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                case R.id.favorite_remove:
                    v.setEnabled(false);
                    model.setFavorite(false);
                    helper = getHelperInternal(ExhibitorDetailsActivity.this);
                    try {
                        helper.getExhibitorsDAO().update(model);
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                case R.id.action:
                    // When opened from the auction list, this closes the screen instead of
                    // stacking another auction details screen.
                    if (launchFromAuctions)
                        finish();
                    else
                        startActivityForResult(new Intent(
                                ExhibitorDetailsActivity.this, AuctionDetails.class)
                                .putExtra("id", auction.getId())
                                .putExtra("title", getIntent().getStringExtra("title"))
                                .putExtra("from_details", true), 0);
                    break;

                case R.id.more_info:
                    ActivityUnits.goToWebSite(ExhibitorDetailsActivity.this, brochureLink);
                    break;
                case R.id.share:
                    // The exhibitor title is passed twice, in the first and fourth positions; the
                    // description, website and image come from the loaded fields.
                    ObjectToShare obj = new ObjectToShare(
                            title,
                            fullInfo,
                            webSite,
                            title,
                            model.getImage());
                    obj.setBriefInfo(model.getBriefInfo());
                    obj.setEmail(email);
                    obj.setPhone(phone);
                    obj.setAddress(address);
                    // The image id is shared only when the exhibitor has its own image, not the
                    // default one.
                    if (!isDefaultImage)
                        obj.setImageId(model.getImageId());

                    startActivityForResult(new Intent(ExhibitorDetailsActivity.this, ShareActivity.class)
                            .putExtra("message_object", obj), 0);
                    break;
                case R.id.google_map:
                    // The coordinates are narrowed from double to float for the route call.
                    ActivityUnits.goToMapRoute(ExhibitorDetailsActivity.this, (float) model.getLatitude(), (float) model.getLongitude());
                    break;
            }
        }
    };

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        new AsyncTaskCompat<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // diffUpdateRun is shared with the superclass; onPostExecute acts only if it is
                // still set when the check ends.
                diffUpdateRun = true;
                SQLiteDataHelper helper = getHelperInternal(ExhibitorDetailsActivity.this);
                Cursor cursor = null;

                try {
                    Set<Integer> ids = new HashSet<>();
                    ids.add(id);
                    // When opened from auctions, the exhibitor must still have a matching auction;
                    // an empty result closes the screen.
                    if (launchFromAuctions) {
                        Set<Integer> auctionsIds = new HashSet<>();
                        if (auction != null) {
                            auctionsIds.add(auction.getId());
                        }
                        Cursor auctions = null;
                        try {
                            auctions = helper.getPreparedQueries().getAuctions(Global.currentLanguage, auctionsIds, ids, null, "E._id");
                            if (auctions.getCount() == 0) {
                                return false;
                            }
                        } finally {
                            if (auctions != null && !auctions.isClosed())
                                auctions.close();
                        }
                    }

                    Set<Integer> tagsIds = null;

                    // Tag IDs come from the intent only when the screen was opened from a tag
                    // search; otherwise they stay null.
                    if (fromSearchByTag) {
                        tagsIds = new HashSet<>(getIntent().getIntegerArrayListExtra("checked_tags_ids"));
                    }

                    // In filter mode an exhibitor with no matching tags is treated as removed;
                    // otherwise it must still be returned by the exhibitor query.
                    if (filterMode && helper.getPreparedQueries().tagsByActionType(2, ids,
                            tagsIds, -1, false, Global.currentLanguage, !fromSearchByTag,
                            false, false).isEmpty()) {
                        return false;
                    } else {
                        cursor = helper.getPreparedQueries().getExhibitors(Global.currentLanguage, eventId, eventId != 0,
                                filterMode, ids, null, false, "_id");

                        // The count is read before the finally block closes the cursor.
                        return cursor.getCount() != 0;
                    }
                } catch (SQLiteException e) {
                    // A database error falls through to return false, which closes the screen as
                    // removed.
                    e.printStackTrace();
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean res) {
                super.onPostExecute(res);

                if (diffUpdateRun) {
                    if (res) {
                        // A fresh task is needed because an AsyncTask instance can run only once.
                        initDataTask = null;
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute();
                    } else {
                        setResultRemoved();
                        finish();
                    }
                }

            }
        }.safeExecute();
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return true;
    }

    @Override
    public boolean isHidingActionBar() {
        return true;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        // The header height, title row parent, sets how far the page scrolls before the action bar
        // animation completes.
        return header.getHeight();
    }

    @Override
    public int getContentViewId() {
        // The layout inflated by the superclass; all ids found in onCreate must exist in it.
        return R.layout.exhibitor_details;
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
        // The scroll view the superclass watches for updateActionBarAlpha.
        return R.id.scroll;
    }

    @Override
    public boolean isActivityContainsPdf() {
        return true;
    }
}
