/*
 * Loads one program entry from the local database by the intent's "id" extra and builds its detail
 * screen: header, image, location and time items, an expandable description, rating stars or a
 * ratings button, a URL button, a chat button, related items, tourists, sessions, PDFs and a
 * sticky share/favorites bar. onCreate reads configuration and labels, wires the fixed views and
 * starts InitDataTask. InitDataTask runs initData off the main thread to fill fields, then runs
 * setData on the main thread to turn those fields into views. Click handlers, onResume and
 * onActivityResult read and update the same model and fields. A diff update re-runs the list query
 * and then reloads the screen, closes it, or leaves for another module.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import be.torlenix.congres.R;
import be.torlenix.congres.core.FilesLoadController;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.core.UpdateNetworkingController;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.ExternalLoginDialogFragment;
import be.torlenix.congres.models.mainmodels.InvitationModel;
import be.torlenix.congres.models.mainmodels.LabelsModel;
import be.torlenix.congres.models.mainmodels.LocationModel;
import be.torlenix.congres.models.mainmodels.ProgramModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.sharing.ObjectToShare;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.tasks.BaseAsyncTask;
import be.torlenix.congres.tasks.SendScheduleInterestedTask;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.FilesUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.DrawableAlignedButton;
import be.torlenix.congres.widgets.StarView;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Every database access in this class pairs getHelperInternal with releaseHelperInternal in a
 * finally block, so a query that throws still releases the helper.
 */
public class ProgramDetailsActivity extends BaseActivity {

    /**
     * Extra key under which onBackPressed returns the program's start time to the caller.
     */
    public static final String ARG_DATE = "date";

    /**
     * Request code for a networking login; onActivityResult opens the chat when that login returns
     * RESULT_OK.
     */
    public static final int REQUEST_NETWORKING_LOGIN = 1853;
    /**
     * Used when more than one location id is offered; the chosen id comes back in the
     * "selected_location_id" extra.
     */
    private static final int REQUEST_SELECT_LOCATION_FOR_FLOOR_MAP = 1854;
    /**
     * Used when launching RatingActivity; a RESULT_OK answer reloads the model and repaints the
     * stars with its new rating.
     */
    private static final int REQUEST_RATING = 1856;

    /**
     * Program id taken from the intent in initData; queries, result extras and the share and
     * ratings intents all key on it.
     */
    private int id;
    private int eventId;
    private int urlImageId;
    /**
     * Hours after the end time during which rating stays open; zero hides the rating UI entirely,
     * as updateRatingVisibility checks for it.
     */
    private int rateHourLimit;
    /**
     * Same window as rateHourLimit but for the URL button; zero always hides that button.
     */
    private int urlHourLimit;
    /**
     * Global configuration switch for schedule rating, read once in onCreate.
     */
    private boolean ratingEnabled;
    /**
     * Per-program flag that chooses between the ratings list button and the inline star row;
     * refreshed during a diff update.
     */
    private boolean ratingsEnabled;
    private boolean moreOptionEnabled;
    /**
     * Set by updateRatingVisibility when the ratings button shows the shared buttons divider, so
     * updateUrlVisibility does not hide that divider when the URL button is hidden.
     */
    private boolean dividerNeeded;
    /**
     * Favorite state when the model was loaded; onBackPressed compares it with the current state
     * to fill "favorite_is_changed".
     */
    private boolean isFavoriteFromStart;
    private boolean isDefaultImage;
    /**
     * A fictive location is still listed as text, but it gets no map-coloured link and never opens
     * the floor map.
     */
    private boolean isLocationFictive;
    /**
     * Read from the intent; used only by the diff update to decide whether the program still
     * matches the filtered list it was opened from.
     */
    private boolean filterMode;
    private boolean fromSearchByTag;
    private boolean isUsedForMeetings;

    private String urlTitle;
    private String moreOptionTitle;
    private String title;
    private String locations;
    private String dateAndTime;
    private String organization;
    private String tags;
    private String fullInfo;
    private String time;

    private boolean shareEnabled;
    private int interactiveColor;
    /**
     * Location ids offered to the floor map. generateLocations adds at most one id, and being a
     * set it keeps a reload from adding that id twice.
     */
    private HashSet<Integer> locationIDs = new HashSet<>();
    private LinearLayout locationsView;
    private LinearLayout timeView;
    private TextView fullInfoView;
    private ImageView image;
    private TextView titleView;

    private LayoutInflater inflater;
    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private LinearLayout ratingContainer;
    private Button ratings;
    private Button urlButton;
    private Button vBtnChat;
    private SwitchCompat moreOptionSwitch;
    private TextView moreOption;
    private ProgramModel model;
    private String timeZone;

    private ImageView fullDescriptionArrow;
    /**
     * Whether the user expanded the description; setData keeps it across rebuilds so a reload
     * restores the expanded state.
     */
    private boolean fullInfoOpen = false;

    /**
     * Set when the loading task starts and cleared by onBackPressed; InitDataTask builds views
     * only while it is still true.
     */
    private boolean initDataRun = false;

    /**
     * Both stay null when "externalFavoritesEnabled" is set, which is why onResume and
     * updateFavoritesButtons check for null.
     */
    private Button favoriteAdd;
    private Button favoriteRemove;

    private InitDataTask initDataTask = null;

    /**
     * Invitation state, shown as a coloured italic row only when the program is used for meetings.
     */
    private InvitationModel.State state;
    private LinearLayout header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before InitDataTask has loaded anything, so eventId still holds its default 0;
        // setData repeats the call with the loaded event id.
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header), eventId);

        // The caller may pass a title; when it is empty, the look-and-feel title that
        // LFUtils.getTitle returns for 1 is used instead.
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(1, dbHelper);
            }
            setTitle(title);
            timeZone = ConfigUnits.getString(dbHelper, "eventsTimeZone");
            shareEnabled = ConfigUnits.getBoolean(dbHelper, "sharingEnabled");
            ratingEnabled = ConfigUnits.getBoolean(dbHelper, "scheduleRatingEnabled");
            rateHourLimit = ConfigUnits.getInt(dbHelper, "rateScheduleHoursLimit");
            urlHourLimit = ConfigUnits.getInt(dbHelper, "urlScheduleHoursLimit");
            // The id field is not filled until initData runs, so this query reads the id straight
            // from the intent extras.
            ratingsEnabled = dbHelper.getPreparedQueries().ratingsEnabled(Global.currentLanguage, getIntent().getExtras().getInt("id"), 1);
            urlTitle = LabelsModel.getLabel(dbHelper, "Schedules_Url_Button");
            moreOptionTitle = LabelsModel.getLabel(dbHelper, "Schedule_More_Option");
            urlImageId = LabelsModel.getLabelImage(dbHelper, "Schedules_Url_Button");
        } finally  {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);
        locationsView = (LinearLayout) findViewById(R.id.locations);
        timeView = (LinearLayout) findViewById(R.id.time);
        // The title's parent is the header block whose height getTopImageHeightForAbAnimation
        // reports for the action bar animation.
        header = (LinearLayout) titleView.getParent();

        fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        fullDescriptionArrow.setOnClickListener(onClickListener);

        inflater = LayoutInflater.from(this);

        ratings = (Button) findViewById(R.id.ratings);
        ratings.setOnClickListener(onClickListener);
        urlButton = (Button) findViewById(R.id.url);
        urlButton.setOnClickListener(onClickListener);

        // The label text and image were read in the helper block above, so this has to come after
        // it.
        urlButton.setText(urlTitle);
        ViewUtils.scaleButtonDrawable(this, urlButton, urlImageId);
        moreOption = (TextView) findViewById(R.id.more_option_title);
        moreOption.setText(moreOptionTitle);
        moreOptionSwitch = (SwitchCompat) findViewById(R.id.more_option);
        // By the time this listener runs, the switch has already flipped to its new state.
        moreOptionSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Offline: a snackbar explains the problem and the switch is flipped back, so it
                // again matches the stored option.
                if (!Network.isNetworkAvailable(ProgramDetailsActivity.this)) {
                    CancelableSnackBar.make(getView(), ProgramDetailsActivity.this, R.string.error_follow_no_internet, Toast.LENGTH_SHORT).show();
                    moreOptionSwitch.setChecked(!moreOptionSwitch.isChecked());
                } else {
                    final boolean isChecked = ((SwitchCompat) v).isChecked();
                    // The task gets the program id and the inverse of the new checked state. A
                    // false result flips the switch back; a true result stores the new state on
                    // the model and persists it with createOrUpdate, so a later setData shows the
                    // same state.
                    new SendScheduleInterestedTask(ProgramDetailsActivity.this, true, id, !isChecked) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            if (result) {
                                SQLiteDataHelper dbHelper = getHelperInternal(ProgramDetailsActivity.this);
                                try {
                                    model.setMoreInfoOptionOn(isChecked);
                                    dbHelper.getProgramsDAO().createOrUpdate(model);
                                } finally {
                                    if (dbHelper != null) {
                                        releaseHelperInternal();
                                    }
                                }
                            } else {
                                moreOptionSwitch.setChecked(!isChecked);
                            }
                        }
                    }.execute();
                }
            }
        });

        // Data loading runs off the main thread; the task's onPostExecute then builds the views
        // with setData.
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The favorite buttons exist only after setData has built them with local favorites.
        // Reloading the model here picks up favorite changes made on other screens while this one
        // was paused.
        if (favoriteAdd != null && favoriteRemove != null) {
            SQLiteDataHelper dbHelper = getHelperInternal(ProgramDetailsActivity.this);
            try {
                if (!ConfigUnits.getBoolean(dbHelper, "externalFavoritesEnabled")) {
                    model = dbHelper.getProgramsDAO().queryForId(id);
                    if (model != null) {
                        updateFavoritesButtons();
                    }
                }
            } finally {
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }
        }

        // The rating and URL windows depend on the current time, so both are rechecked on every
        // resume. Rating must run first because it sets dividerNeeded, which updateUrlVisibility
        // reads.
        updateRatingVisibility();
        updateUrlVisibility();
    }

    /**
     * One listener serves every clickable view this class creates. It dispatches on the view id,
     * and several rows carry their data in view tags set when they were built.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pdf : {
                    // The id, title and link tags are set by createPdfButton.
                    tryToShowPdf((Integer) v.getTag(R.id.id), (String) v.getTag(R.id.title), (String) v.getTag(R.id.link));
                    break;
                }
                case R.id.share : {
                    // The image id is attached only for a non-default image, so the default
                    // placeholder is never sent to ShareActivity.
                    ObjectToShare objectToShare = new ObjectToShare(model.getTitle(), model.getFullInfo(), "", "", model.getImage());
                    objectToShare.setTime(dateAndTime);
                    if (!isDefaultImage) {
                        objectToShare.setImageId(model.getImageId());
                    }
                    startActivityForResult(new Intent(ProgramDetailsActivity.this, ShareActivity.class)
                            .putExtra("message_object", objectToShare)
                            .putExtra("mode", 103)
                            .putExtra("id", id), 0);
                    break;
                }
                case R.id.full_description_arrow : {
                    // Switches between a five-line collapsed view and unlimited lines and swaps
                    // the arrow to match; setData uses the same five-line threshold.
                    if (fullInfoOpen) {
                        fullInfoView.setMaxLines(5);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_black));
                    } else {
                        fullInfoView.setMaxLines(Integer.MAX_VALUE);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_black));
                    }
                    fullInfoOpen = !fullInfoOpen;
                    break;
                }
                case R.id.url : {
                    ActivityUnits.goToWebSiteFromContentList(ProgramDetailsActivity.this, model.getUrl(), urlTitle, null);
                    break;
                }
                case R.id.ratings : {
                    startActivity(new Intent(ProgramDetailsActivity.this, RatingsActivity.class)
                            .putExtra("id", id)
                            .putExtra("action_type", 1)
                            .putExtra("title", model.getTitle()));
                    break;
                }
                case R.id.locations : {
                    SQLiteDataHelper dbHelper = getHelperInternal(ProgramDetailsActivity.this);
                    try {
                        // The locations row is clickable only when generateLocations produced
                        // text, which needs a location, so getLocation() is non-null here. The map
                        // opens only for a floor-localized, non-fictive location.
                        if(dbHelper.getPreparedQueries().isFloorLocalizedByLocationId(model.getLocation().getId(), Global.currentLanguage) && !isLocationFictive) {
                            ArrayList<Integer> ids = new ArrayList<>(locationIDs.size());
                            ids.addAll(locationIDs);

                            // Exactly one id opens the floor map directly; several ids go through
                            // SelectLocationActivity, whose answer onActivityResult handles; an
                            // empty set does nothing.
                            if (ids.size() == 1) {
                                ActivityUnits.openFloorMapActivity(ProgramDetailsActivity.this, ids.get(0));
                            } else if (ids.size() > 1) {
                                startActivityForResult(new Intent(ProgramDetailsActivity.this, SelectLocationActivity.class).putIntegerArrayListExtra("location_ids", ids), REQUEST_SELECT_LOCATION_FOR_FLOOR_MAP);
                            }
                        }
                    } finally  {
                        if (dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    break;
                }
                case R.id.tourists : {
                    // The tag holds the tourist item's "_id", set by generateTourists.
                    startActivity(new Intent(ProgramDetailsActivity.this, TouristInfoDetailsActivity.class)
                            .putExtra("id", (Integer)v.getTag())
                            .putExtra("came_from_other_module", true));
                    break;
                }
                case R.id.favorite_add : {
                    // The button is disabled while the update runs synchronously, so a repeated
                    // tap is ignored; updateFavoritesButtons then swaps which of add and remove is
                    // visible.
                    v.setEnabled(false);
                    model.setFavorite(true);
                    SQLiteDataHelper dbHelper = getHelperInternal(ProgramDetailsActivity.this);
                    try {
                        dbHelper.getProgramsDAO().update(model);
                    } finally {
                        if (dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                }
                case R.id.favorite_remove : {
                    // Mirror of the add case with the favorite flag cleared.
                    v.setEnabled(false);
                    model.setFavorite(false);
                    SQLiteDataHelper dbHelper = getHelperInternal(ProgramDetailsActivity.this);
                    try {
                        dbHelper.getProgramsDAO().update(model);
                    } finally {
                        if (dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                }
                case R.id.chat : {
                    tryOpenChat();
                    break;
                }
                case R.id.program : {
                    // Session rows open another instance of this activity for the session id
                    // stored in the row's tag.
                    startActivityForResult(new Intent(ProgramDetailsActivity.this, ProgramDetailsActivity.class).putExtra("id", (Integer)v.getTag()), 0);
                    break;
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // While a networking update is running, back only cancels it and the screen stays open.
        if (UpdateNetworkingController.getInstance().isInProgress()) {
            UpdateNetworkingController.getInstance().cancel();
        } else {
            if (initDataTask != null) {
                // Clearing the flag makes a still-running InitDataTask skip setData once the
                // activity is leaving.
                initDataRun = false;
            }

            if (model != null) {
                // Reuses any result intent already prepared through getResultIntent, so earlier
                // extras are kept alongside the ones added here.
                Intent intent = getResultIntent();
                if (intent == null) {
                    intent = new Intent();
                }
                // True only when the favorite state differs from load time; toggling twice reports
                // false.
                intent.putExtra("favorite_is_changed", isFavoriteFromStart != model.isFavorite());
                intent.putExtra(ARG_DATE, model.getStartTime());

                setResult(10001, intent);
            }
            super.onBackPressed();
        }
    }

    /**
     * Shows rating UI only when configuration and model allow it, the hour limit is not zero, and
     * the current time, in the configured event time zone, lies between the start time and the end
     * time plus rateHourLimit hours. For example, a limit of 2 adds 2*60*60*1000 = 7,200,000 ms to
     * the end time. Nothing happens before createRating has created ratingContainer.
     */
    private void updateRatingVisibility() {
        if (model != null && ratingContainer != null) {
            if (ratingEnabled && model.isRatingEnabled()
                    && rateHourLimit != 0
                    && DateUtils.after(timeZone, model.getStartTime(), false)
                    && DateUtils.before(timeZone, new Date(model.getEndTime().getTime() + rateHourLimit* 60 * 60 * 1000), false)) {

                // With a ratings list, the ratings button and the shared divider are shown;
                // without one, the star row's parent is shown.
                if (ratingsEnabled) {
                    dividerNeeded = true;
                    ((View) ratings.getParent()).setVisibility(View.VISIBLE);
                    findViewById(R.id.buttons_divider).setVisibility(View.VISIBLE);
                } else {
                    ((View) ratingContainer.getParent()).setVisibility(View.VISIBLE);
                }
            } else {
                // Outside the window every rating view is hidden, and dividerNeeded is cleared so
                // updateUrlVisibility may hide the divider.
                dividerNeeded = false;
                ((View) ratingContainer.getParent()).setVisibility(View.GONE);

                findViewById(R.id.buttons_divider).setVisibility(View.GONE);
                ((View) ratings.getParent()).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the same time-window test as rating, using urlHourLimit, and also needs a non-empty
     * URL.
     */
    private void updateUrlVisibility() {
        if (model != null && !TextUtils.isEmpty(model.getUrl())
                && urlHourLimit != 0
                && DateUtils.after(timeZone, model.getStartTime(), false)
                && DateUtils.before(timeZone, new Date(model.getEndTime().getTime() + urlHourLimit * 60 * 60 * 1000), false)) {
            ((View) urlButton.getParent()).setVisibility(View.VISIBLE);
            findViewById(R.id.buttons_divider).setVisibility(View.VISIBLE);
        } else {
            // The divider belongs to both buttons, so it is hidden only when the rating block has
            // not claimed it.
            if (!dividerNeeded) {
                findViewById(R.id.buttons_divider).setVisibility(View.GONE);
            }
            ((View) urlButton.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * Called from InitDataTask off the main thread. It only fills fields and touches no views;
     * setData reads those fields afterwards on the main thread. It returns null to match the
     * task's Void type.
     */
    private Void initData() {
        SQLiteDataHelper dbHelper = getHelperInternal(ProgramDetailsActivity.this);
        try {
            Bundle bundle = getIntent().getExtras();
            id = bundle.getInt("id");
            filterMode = bundle.getBoolean("filter_mode", false);
            fromSearchByTag = bundle.getBoolean("from_search_by_tag", false);

            model = dbHelper.getProgramsDAO().queryForId(id);
            moreOptionEnabled = model.isMoreInfoOption();
            eventId = model.getEventId();
            isFavoriteFromStart = model.isFavorite();
            interactiveColor = LFUtils.getInteractiveColor(dbHelper);

            // Tag text for this program; the tags row appears only when this string is not empty.
            tags = dbHelper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, id, 1, false);
            organization = model.getOrganization();
            fullInfo = model.getFullInfo();
            title = model.getTitle();
            locations = generateLocations(dbHelper);
            state = model.getState();
            isUsedForMeetings = model.isUsedForMeetings();

            // True when the program uses the configured default image id; setData then hides the
            // image, and sharing leaves out the image id.
            isDefaultImage = ConfigUnits.getInt(dbHelper, "imagesDefaultSchedulesId") == model.getImageId();
            // Each end is formatted with DateUtils' SCHEDULE type in the current language and
            // joined as "start - end".
            time = String.format("%s - %s",
                    DateUtils.format(this, DateUtils.Type.SCHEDULE, model.getStartTime(), false, null, Global.currentLanguage),
                    DateUtils.format(this, DateUtils.Type.SCHEDULE, model.getEndTime(), false, null, Global.currentLanguage));
            // Start date in the pattern "dd MMMM yyyy" for the current language, lowercased,
            // followed by a comma and the time string; it is used for the date row and for
            // sharing.
            dateAndTime = String.format("%s, %s",
                    new SimpleDateFormat("dd MMMM yyyy", new Locale(Global.currentLanguage)).format(model.getStartTime()).toLowerCase(),
                    time);

        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        return null;
    }

    /**
     * Returns the location title only when the location has a floor that is not an overview and
     * both the location and its floor are visible. Otherwise it returns an empty string, which
     * hides both the header location item and the locations row. It also records isLocationFictive
     * and the location id as side effects.
     */
    private String generateLocations(SQLiteDataHelper dbHelper) {
        String locations = "";
        LocationModel locationModel = model.getLocation();
        locationIDs.clear();

        if (locationModel != null && locationModel.getFloor() != null && !locationModel.getFloor().isOverview() && locationModel.isVisible() && locationModel.getFloor().isVisible()) {
            isLocationFictive = locationModel.isFictive();
            locationIDs.add(locationModel.getId());
            locations += locationModel.getTitle();
        }

        return locations;
    }

    /**
     * In count mode it returns the number of tourist items linked to this program and builds
     * nothing. Otherwise it adds one clickable row per item and returns -1. The query takes a set
     * holding only this program's id.
     */
    private int generateTourists(boolean getCountOnly, boolean addDividerAfter) {
        SQLiteDataHelper dbHelper = getHelperInternal(ProgramDetailsActivity.this);
        Cursor cursor = null;
        String[] COLUMNS = new String[] {
                "_id",
                "localizedTitle"
        };
        try {
            Set<Integer> singleIdSet = new HashSet<>();
            singleIdSet.add(id);

            cursor = dbHelper.getPreparedQueries().touristsInProgram(Global.currentLanguage, singleIdSet, COLUMNS);
            if (getCountOnly) {
                return cursor.getCount();
            } else {
                if (cursor.moveToFirst()) {
                    int size = cursor.getCount();

                    for (int i = 0; i < size; i++) {

                        // A divider follows every row except the last one, unless addDividerAfter
                        // asks for one there too. For example, 3 rows with false gives dividers
                        // after rows 0 and 1 only.
                        initDetailsButton(cursor.getString(cursor.getColumnIndex("localizedTitle")), R.id.tourists, cursor.getInt(cursor.getColumnIndex("_id")), true,
                                R.drawable.map, onClickListener, i != size - 1 || addDividerAfter);

                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        return -1;
    }

    /**
     * Main-thread half of the loading. It clears both containers and rebuilds every row in display
     * order, so it can run again after a diff-update reload without duplicating views.
     */
    private void setData() {
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header), eventId);
        updateEventId(eventId);
        SQLiteDataHelper dbHelper = getHelperInternal(ProgramDetailsActivity.this);
        try {
            // The more-option row is set up only when a networking self user exists, that is when
            // ensureSelfUserExist does not return -1. Its visibility follows the model's option
            // flag and the switch follows the stored choice; the switch's grandparent is the whole
            // row.
            if (NetworkingUtils.ensureSelfUserExist(dbHelper) != -1) {
                ((View) moreOptionSwitch.getParent().getParent()).setVisibility(moreOptionEnabled ? View.VISIBLE : View.GONE);
                moreOptionSwitch.setChecked(model.isMoreInfoOptionOn());
            }
        } finally {
            releaseHelperInternal();
        }

        // Old rows are removed first so a reload does not duplicate them; the star row is emptied
        // too because createRating adds ten stars each time.
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        if (ratingContainer != null) {
            ratingContainer.removeAllViews();
        }

        if (isVisible(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // The default image is hidden rather than shown.
        if (isDefaultImage) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(image, model.getImageId());
        }

        // The header location item is a tinted map icon whose click reaches the locations case,
        // since this view carries the R.id.locations id.
        if (isVisible(locations) && !isLocationFictive) {
            ((TextView) locationsView.findViewById(R.id.text)).setText(getResources().getString(R.string.button_locations));

            ImageView locationsIcon = (ImageView) locationsView.findViewById(R.id.icon);
            locationsIcon.setImageResource(R.drawable.map);
            DrawableCompat.setTint(locationsIcon.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));

            locationsView.setOnClickListener(onClickListener);
            locationsView.setVisibility(View.VISIBLE);
        } else {
            locationsView.setVisibility(View.GONE);
        }

        ((TextView) timeView.findViewById(R.id.text)).setText(time);

        // The time item is always shown, with the same tint as the location item and no arrow.
        ImageView timeIcon = (ImageView) timeView.findViewById(R.id.icon);
        timeIcon.setImageResource(R.drawable.date);
        DrawableCompat.setTint(timeIcon.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));

        timeView.findViewById(R.id.arrow).setVisibility(View.GONE);
        timeView.setVisibility(View.VISIBLE);

        // The description is first laid out INVISIBLE with unlimited lines, so the posted runnable
        // can read the full line count after layout without showing an unclamped block.
        if (isVisible(fullInfo)) {
            fullInfoView.setMaxLines(Integer.MAX_VALUE);

            fullInfoView.post(new Runnable() {
                @Override
                public void run() {
                    // More than five lines collapses it to five with a down arrow; if the user had
                    // expanded it before a rebuild, the expanded state is applied again.
                    if (fullInfoView.getLineCount() > 5) {
                        fullInfoView.setMaxLines(5);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_black));
                        fullDescriptionArrow.setVisibility(View.VISIBLE);

                        if (fullInfoOpen) {
                            fullInfoView.setMaxLines(Integer.MAX_VALUE);
                            fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_black));
                        }
                    } else if (fullInfoView.getLineCount() != 5 && fullDescriptionArrow.getVisibility() == View.VISIBLE) {
                        fullInfoOpen = false;
                        fullDescriptionArrow.setVisibility(View.GONE);
                    }
                    ((View)fullInfoView.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
                    fullInfoView.setVisibility(View.VISIBLE);
                }
            });

            fullInfoView.setVisibility(View.INVISIBLE);
            fullInfoView.setText(fullInfo);
            ViewUtils.setWebUrlPattern(fullInfoView);
            fullInfoView.setLinkTextColor(interactiveColor);
        }

        // createRating must run before updateRatingVisibility, which does nothing while
        // ratingContainer is null.
        if (ratingEnabled) {
            createRating();

            updateRatingVisibility();
        }

        updateUrlVisibility();

        // The chat button is offered only when the program has a virtual user and the current time
        // lies between its start and end.
        if (model.getVirtualUser() != null && DateUtils.after(timeZone, model.getStartTime(), false)
                && DateUtils.before(timeZone, model.getEndTime(), false)) {

            addDivider(true);

            createChatButton();
        }

        // Related-item blocks; the numeric arguments are passed through to
        // ViewUtils.createItemRelations unchanged.
        ViewUtils.createItemRelations(this, eventId, true, id, 1, 4, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, true, id, 1, 62, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, false, id, 13, 1, inflater, itemsContainer);

        // The count-only call tells the divider logic whether tourist rows will follow before any
        // of them are built.
        boolean thereAreTourists = generateTourists(true, false) != 0;

        // A shadow divider opens the details block only if at least one of its rows will appear.
        if (isVisible(locations) || isVisible(dateAndTime) || isVisible(organization) || isVisible(tags) || thereAreTourists || isUsedForMeetings) {
            addDivider(true);
        }

        // Each row's last argument is true when any later row in the block will appear, so the
        // block never ends with a thin divider. For example, with only the location and tags set,
        // the location row gets a divider and the tags row gets one only if isUsedForMeetings.
        initDetailsButton(locations, R.id.locations, -1, !isLocationFictive, R.drawable.map, onClickListener,
                thereAreTourists || isVisible(dateAndTime) || isVisible(organization) || isVisible(tags) || isUsedForMeetings);

        if (thereAreTourists) {
            generateTourists(false, isVisible(dateAndTime) || isVisible(organization) || isVisible(tags) || isUsedForMeetings);
        }

        // The date, organization and tags rows have no id or listener and are not clickable.
        initDetailsButton(dateAndTime, -1, -1, false, R.drawable.date, null, isVisible(organization) || isVisible(tags) || isUsedForMeetings);
        initDetailsButton(organization, -1, -1, false, R.drawable.company, null, isVisible(tags) || isUsedForMeetings);
        initDetailsButton(tags, -1, -1, false, R.drawable.tags, null, isUsedForMeetings);

        // Any state not listed leaves the colour at 0 and the text empty.
        if (isUsedForMeetings) {
            int color = 0;
            String string="";
            switch (state) {
                case UNKNOWN:
                    color = getResources().getColor(R.color.invitation_pending);
                    string = getString(R.string.invitation_pending);
                    break;
                case ACCEPTED:
                    color = getResources().getColor(R.color.invitation_accepted);
                    string = getString(R.string.invitation_accepted);
                    break;
                case DECLINED:
                    color = getResources().getColor(R.color.invitation_declined);
                    string = getString(R.string.invitation_declined);
                    break;
            }

            initStateButton(string, R.drawable.event_messages, color, false);
        }

        // Sessions and PDFs each add their own leading divider only when they have rows.
        createSessions();
        ViewUtils.createItemRelations(this, eventId, false, id, 71, 1, inflater, itemsContainer);

        createPdfs();
        ViewUtils.createItemRelations(this, eventId, true, id, 1, 2, inflater, itemsContainer);

        // The share and favorites bar goes into stickyContainer, not into the scrolling items.
        addDivider(true);
        createShareAndFavorites();

        updateActionBarAlpha();
    }

    /**
     * At most one button shows: add when the program is not a favorite, remove when it is. Both
     * stay hidden for general programs and for meeting items.
     */
    private void updateFavoritesButtons() {
        if (favoriteAdd != null) {
            favoriteAdd.setVisibility(model.isGeneral() || isUsedForMeetings || model.isFavorite() ? View.GONE : View.VISIBLE);
        }

        if (favoriteRemove != null) {
            favoriteRemove.setVisibility(model.isGeneral() || isUsedForMeetings || !model.isFavorite() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Builds the chat button in code, with its image and colours from the look-and-feel tables.
     * Its tag holds the virtual user's id, which openChat reads, so this must run before any chat
     * can be opened.
     */
    private void createChatButton() {
        SQLiteDataHelper dbHelper = getHelperInternal(ProgramDetailsActivity.this);
        try {
            String fontCode = String.valueOf(110);

            vBtnChat = new DrawableAlignedButton(this);
            Drawable imageDrawable = LFUtils.getDrawableForImage(this, dbHelper.getPreparedQueries()
                    .getLooknFeelImage(String.valueOf(106), 22, LFUtils.getScreenDpi(this)));
            vBtnChat.setCompoundDrawablesWithIntrinsicBounds(imageDrawable, null, null, null);
            vBtnChat.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));

            vBtnChat.setText(getString(R.string.key_program_btn_chat));
            vBtnChat.setTextColor(LFUtils.getFontColor(dbHelper, fontCode));
            vBtnChat.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));

            LFUtils.setBgDrawable(vBtnChat, LFUtils.getMaskedSelector(dbHelper.getPreparedQueries().getLooknFeelColor(fontCode, 1)));

            vBtnChat.setId(R.id.chat);
            vBtnChat.setOnClickListener(onClickListener);
            vBtnChat.setTag(model.getVirtualUser().getId());
            itemsContainer.addView(vBtnChat);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Adds a header and one row per session the query returns for this program, with thin dividers
     * between rows. An empty cursor adds nothing, not even the leading divider.
     */
    private void createSessions() {
        String[] COLUMNS = new String[] {
                "_id",
                "localizedProgramsTitle",
                "startTime",
                "endTime"
        };

        SQLiteDataHelper dbHelper = getHelperInternal(ProgramDetailsActivity.this);
        Cursor cursor = null;
        try {
            cursor = dbHelper.getPreparedQueries().getProgramSessions(Global.currentLanguage, id, COLUMNS);
            if (cursor.moveToFirst()) {
                int size = cursor.getCount();
                addDivider(true);

                itemsContainer.addView(inflater.inflate(R.layout.details_header_sessions, itemsContainer, false));

                for (int i = 0; i < size; i++) {
                    itemsContainer.addView(createSessionRow(cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("localizedProgramsTitle")),
                            cursor.getString(cursor.getColumnIndex("startTime")),
                            cursor.getString(cursor.getColumnIndex("endTime"))));

                    if (i != size-1) {
                        addDivider(false);
                    }

                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * The id parameter hides the field of the same name; the row's tag and the speakers query both
     * use the session id.
     */
    private View createSessionRow(int id, String title, String dirtyStartTime, String dirtyEndTime) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_sessions_list_row, itemsContainer, false);

        view.setId(R.id.program);
        view.setTag(id);
        view.setOnClickListener(onClickListener);

        ((TextView) view.findViewById(R.id.title)).setText(title);
        // Times arrive as SQL date strings. If parsing fails, the stack trace is printed and the
        // date view keeps its inflated text.
        try {
            Date pureStartTime   = DateUtils.parseSqlDate(dirtyStartTime);
            Date pureEndTime   = DateUtils.parseSqlDate(dirtyEndTime);

            ((TextView) view.findViewById(R.id.date)).setText(String.format("%s | %s - %s",
                    new SimpleDateFormat("dd MMMM yyyy", new Locale(Global.currentLanguage)).format(pureStartTime),
                    DateUtils.format(this, DateUtils.Type.SCHEDULE, pureStartTime, false, null, Global.currentLanguage),
                    DateUtils.format(this, DateUtils.Type.SCHEDULE, pureEndTime, false, null, Global.currentLanguage)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each row runs its own speakers query and so acquires and releases the helper once per
        // row.
        SQLiteDataHelper dbHelper = getHelperInternal(ProgramDetailsActivity.this);
        String speakersString = "";
        try {
            speakersString = dbHelper.getPreparedQueries().getSpeakersListForSchedule(Global.currentLanguage, id);
        } finally {
             if (dbHelper != null) {
                 releaseHelperInternal();
             }
        }

        // The speakers line stays in its inflated state unless the string is not empty.
        if (isVisible(speakersString)) {
            TextView speakers = ((TextView) view.findViewById(R.id.speakers));
            speakers.setText(speakersString);
            speakers.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Builds the sticky bar: add and remove favorite buttons with equal weight, only one visible
     * at a time, a 2 dp divider when sharing is also on, then the share button.
     */
    private void createShareAndFavorites() {
        SQLiteDataHelper dbHelper = getHelperInternal(ProgramDetailsActivity.this);
        try {
            LinearLayout parent = new LinearLayout(this);
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

            if (!ConfigUnits.getBoolean(dbHelper, "externalFavoritesEnabled")) {
                favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.button_schedule_favorite, onClickListener);
                favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.button_schedule_favorite, onClickListener);
            }

            // Favorites are left out when the program is both general and used for meetings, even
            // though the buttons were created.
            if (favoriteAdd != null && favoriteRemove != null && !(model.isGeneral() && isUsedForMeetings)) {
                parent.addView(favoriteAdd, buttonLayoutParams);
                parent.addView(favoriteRemove, buttonLayoutParams);

                ImageView divider = new ImageView(this);
                divider.setBackgroundColor(getResources().getColor(R.color.background));

                if (shareEnabled) {
                    parent.addView(divider, new LinearLayout.LayoutParams(LFUtils.getPixelsFromDp(this, 2), ViewGroup.LayoutParams.MATCH_PARENT, 0));
                }
            }
            if (shareEnabled) {
                parent.addView(ViewUtils.createShareButton(this, onClickListener), buttonLayoutParams);
            }

            // Must run after the buttons are created so the correct one of the pair is shown.
            updateFavoritesButtons();

            stickyContainer.addView(parent);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SELECT_LOCATION_FOR_FLOOR_MAP : {
                if (resultCode == RESULT_OK) {
                    // The selected id defaults to -1 when the extra is missing.
                    ActivityUnits.openFloorMapActivity(ProgramDetailsActivity.this, data.getIntExtra("selected_location_id", -1));
                }
                break;
            }
            case REQUEST_NETWORKING_LOGIN : {
                if (resultCode == RESULT_OK) {
                    openChat();
                }
                break;
            }
            case REQUEST_RATING : {
                if (resultCode == RESULT_OK) {
                    SQLiteDataHelper dbHelper = getHelperInternal(ProgramDetailsActivity.this);
                    try {
                        model = dbHelper.getProgramsDAO().queryForId(id);
                        if (model != null) {
                            setRating(model.getRating());
                        }
                    } finally {
                        if (dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                }
                break;
            }
        }

        // Independent of the request code, any result flagged as updated or removed starts the
        // diff-update check.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds nothing for empty text, so callers can pass optional values without checking them
     * first. An id of -1 means no id or tag is set. isMainTextColor picks the interactive colour
     * over the details colour for both the text and the icon tint.
     */
    private void initDetailsButton(String text, int id, int idTag, boolean isMainTextColor, int iconId, View.OnClickListener onClickListener, boolean dividerNeeded) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView)view.findViewById(R.id.icon)).setImageResource(iconId);

            TextView textView = (TextView)view.findViewById(R.id.text);
            textView.setText(text);
            if (id != -1) {
                textView.setId(id);
                textView.setTag(idTag);
            }
            if (onClickListener != null) {
                textView.setOnClickListener(onClickListener);
            }

            if (isMainTextColor) {
                textView.setTextColor(interactiveColor);
                textView.setLinkTextColor(interactiveColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.details_button_color));
            }

            // mutate() gives this icon its own drawable state, so the tint does not spread to
            // other views using the same resource.
            DrawableCompat.setTint(((ImageView)view.findViewById(R.id.icon)).getDrawable().mutate(),
                    isMainTextColor ? interactiveColor : getResources().getColor(R.color.details_button_color));

            itemsContainer.addView(view);

            if (dividerNeeded) {
                addDivider(false);
            }
        }
    }
    /**
     * Unlike initDetailsButton, this always adds a row: italic text in the given colour and an
     * untinted icon.
     */
    private void initStateButton(String text, int iconId, int color, boolean dividerNeeded) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
        ((ImageView)view.findViewById(R.id.icon)).setImageResource(iconId);

        TextView textView = (TextView)view.findViewById(R.id.text);
        textView.setText(text);
        textView.setTypeface(null, Typeface.ITALIC);

        textView.setTextColor(color);

        itemsContainer.addView(view);
        if (dividerNeeded) {
            addDivider(false);
        }
    }

    /**
     * A shadow divider separates blocks; the thin one separates rows inside a block.
     */
    private void addDivider(boolean withShadow) {
        itemsContainer.addView(inflater.inflate(withShadow ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }

    private boolean isVisible(String string) {
        return !TextUtils.isEmpty(string);
    }

    /**
     * One button per PDF linked to this program, each preceded by a shadow divider; an empty
     * cursor adds nothing.
     */
    private void createPdfs() {
        String[] COLUMNS = {"_id", "title", "pdfLink"};
        SQLiteDataHelper dbHelper = getHelperInternal(ProgramDetailsActivity.this);
        Cursor cursor = null;
        try {
            cursor = dbHelper.getPreparedQueries().getPdfs(id, 1, COLUMNS);
            if (cursor.moveToFirst()) {
                int size = cursor.getCount();

                addDivider(true);

                for (int i = 0; i < size; i++) {
                    createPdfButton(cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("title")),
                            cursor.getString(cursor.getColumnIndex("pdfLink")));

                    if (i != size - 1) {
                        addDivider(true);
                    }

                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void createPdfButton(int id, String title, String link) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_pdf_button, itemsContainer, false);
        String fontCode = String.valueOf(110);
        SQLiteDataHelper dbHelper = getHelperInternal(ProgramDetailsActivity.this);
        // A local copy read fresh from the database; it hides the field of the same name.
        int interactiveColor;
        try {
            Drawable imageDrawable = LFUtils.getDrawableForImage(this, dbHelper.getPreparedQueries()
                    .getLooknFeelImage(fontCode, 22, LFUtils.getScreenDpi(this)));
            LFUtils.setBgDrawable(view.findViewById(R.id.icon), imageDrawable);

            TextView text = (TextView)view.findViewById(R.id.text);
            text.setText(title);

            text.setTextColor(LFUtils.getFontColor(dbHelper, fontCode));

            LFUtils.setBgDrawable(view, LFUtils.getMaskedSelector(dbHelper.getPreparedQueries().getLooknFeelColor(fontCode, 1)));

            interactiveColor = LFUtils.getInteractiveColor(dbHelper);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        // The pdf case of onClickListener reads these tags to open the file.
        view.setId(R.id.pdf);
        view.setTag(R.id.id, id);
        view.setTag(R.id.title, title);
        view.setTag(R.id.link, link);

        //pdf file download check
        View vFixedState = view.findViewById(R.id.fixed_state_indicator);
        ProgressBar vLoading = (ProgressBar) view.findViewById(R.id.loading_state_indicator);
        vLoading.getIndeterminateDrawable().setColorFilter(interactiveColor, PorterDuff.Mode.MULTIPLY);

        // A running download shows the spinner. Otherwise the fixed indicator shows, with
        // background level 1 when the PDF file exists locally and 0 when it does not.
        if (FilesLoadController.getInstance().isTaskInProgress(id)) {
            vFixedState.setVisibility(View.GONE);
            vLoading.setVisibility(View.VISIBLE);
        } else {
            vLoading.setVisibility(View.GONE);
            vFixedState.setVisibility(View.VISIBLE);

            vFixedState.getBackground().setLevel(FilesUtils.isPdfFileExists(this, id) ? 1 : 0);
        }

        view.setOnClickListener(onClickListener);

        itemsContainer.addView(view);
    }

    /**
     * Fills the star row with ten StarViews. A click opens RatingActivity only while the model has
     * no rating yet, that is a rating of 0 or less.
     */
    private void createRating() {
        boolean layoutListenerNeeded = ratingContainer == null;
        ratingContainer = (LinearLayout) findViewById(R.id.program_rating_container);
        ratingContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model.getRating() <= 0) {
                    startActivityForResult(new Intent(ProgramDetailsActivity.this, RatingActivity.class)
                            .putExtra("id", id)
                            .putExtra("action_type", 1)
                            .putExtra("title", model.getTitle()), REQUEST_RATING);
                }
            }
        });

        // After every layout pass, each star is sized to an equal square share of the inner width.
        // For example, a width of 1000 with 20 px padding on each side gives 960 / 10 = 96 px per
        // star. A new layout is asked for only when a size changed, or each pass would ask for the next.
        if (layoutListenerNeeded) {
        ratingContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int count = ratingContainer.getChildCount();
                if (count > 0) {
                    int size = (ratingContainer.getWidth() - ratingContainer.getPaddingLeft() - ratingContainer.getPaddingRight()) / count;
                    boolean changed = false;
                    for (int i = 0; i < count; i++) {
                        ViewGroup.LayoutParams layoutParams = ratingContainer.getChildAt(i).getLayoutParams();
                        changed |= layoutParams.width != size || layoutParams.height != size;
                        layoutParams.width = size;
                        layoutParams.height = size;
                    }
                    if (changed) {
                        ratingContainer.requestLayout();
                    }
                }
            }
        });
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        for (int i = 0; i < 10; i++) {
            ratingContainer.addView(new StarView(this), layoutParams);
        }
        // Colours the new stars from the model's stored rating.
        setRating(model.getRating());
    }

    /**
     * The first `rating` stars get the active colour and the rest the inactive one. For example, a
     * rating of 3 colours stars 0 to 2; a rating of 0 or less leaves them all inactive.
     */
    private void setRating(int rating) {
        int color = getResources().getColor(R.color.rating_active);
        int inactiveColor = getResources().getColor(R.color.favorite_list_inactive);

        int count = ratingContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            StarView starView = (StarView) ratingContainer.getChildAt(i);
            starView.setColor(rating > i ? color : inactiveColor);
        }

        ratingContainer.requestLayout();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // Checks in the background whether this program still belongs to the list it came from.
        // The result has three values: true means reload, false means removed, and null means the
        // event itself is gone.
        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                diffUpdateRun = true;
                // This takes the helper from OpenHelperManager directly rather than through
                // getHelperInternal and releases it in the finally block.
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(ProgramDetailsActivity.this, SQLiteDataHelper.class);
                Cursor cursor = null;
                try {
                    ratingsEnabled = dbHelper.getPreparedQueries().ratingsEnabled(Global.currentLanguage, getIntent().getExtras().getInt("id"), 1);
                    int eventId = model.getEventId();

                    // An event id of 0 skips the availability check; an unavailable event returns
                    // null.
                    if (eventId == 0 || dbHelper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId)) {
                        Set<Integer> singleIdSet = new HashSet<>(1);
                        singleIdSet.add(id);

                        // The set stays null unless the screen was opened from a tag search, in
                        // which case it holds the tag ids the caller passed in.
                        Set<Integer> checkedTagsIds = null;
                        if (fromSearchByTag) {
                            checkedTagsIds = new HashSet<>();
                            checkedTagsIds.addAll(getIntent().getIntegerArrayListExtra("checked_tags_ids"));
                        }

                        // In filter mode, a program that no longer matches any tag counts as
                        // removed. Otherwise the day's program list is queried, limited to this
                        // id.
                        if (!filterMode || !dbHelper.getPreparedQueries().tagsByActionType(1, singleIdSet, checkedTagsIds, 0, false, Global.currentLanguage, !fromSearchByTag, false, true).isEmpty()) {

                            // The day argument is the first ten characters of the SQL-formatted
                            // start time.
                            cursor = dbHelper.getPreparedQueries().programsForDay(Global.currentLanguage, eventId,
                                    model.isInEvent(), DateUtils.formatSqlDate(model.getStartTime()).substring(0, 10), false, false,
                                    singleIdSet, "S._id");

                            // True while the program still appears in that day's list.
                            return cursor.getCount() != 0;
                        } else {
                            return false;
                        }
                    } else {
                        return null;
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    // A SQLite error is treated the same as a removed program.
                    return false;
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // diffUpdateRun is set at the start of doInBackground; the result is acted on only
                // while it is still true.
                if (diffUpdateRun) {
                    // When the event is gone, the app moves to the module for action type 27 with
                    // "clear_top_flag" set.
                    if (result == null) {
                        Bundle resetBundle = new Bundle();
                        resetBundle.putBoolean("clear_top_flag", true);
                        ActivityUnits.goToModuleByActionType(27, ProgramDetailsActivity.this, "", resetBundle);
                    } else if (result) {
                        // A still-listed program gets a fresh InitDataTask, so the model is
                        // reloaded and setData rebuilds the views.
                        initDataTask = null;
                        initDataTask = new InitDataTask();
                        initDataTask.execute();
                    } else {
                        // A program no longer in the list is reported as removed to the caller and
                        // the screen closes.
                        setResultRemoved();
                        finish();
                    }
                }
            }
        }.execute();
    }

    /**
     * ensureSelfUserExist returns -1 when there is no networking user; the login dialog is shown
     * then. On success it records "externallyLoggedIn" and opens the chat; cancelling does
     * nothing.
     */
    private void tryOpenChat() {
        SQLiteDataHelper dbHelper = getHelperInternal(ProgramDetailsActivity.this);
        try {
            int userId = NetworkingUtils.ensureSelfUserExist(dbHelper);

            if (userId == -1) {
                ExternalLoginDialogFragment dialog = ExternalLoginDialogFragment.newInstance();
                dialog.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                    @Override
                    public void onSuccess(int userId) {
                        Settings.get().putBoolean("externallyLoggedIn", true);
                        openChat();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                dialog.show(getSupportFragmentManager(), "LOGIN_DIALOG");

            } else {
                openChat();
            }
        } finally {
            releaseHelperInternal();
        }
    }

    /**
     * Does nothing while a networking update is running. Otherwise it builds the chat intent,
     * taking the user id from the chat button's tag, and hands it to
     * UpdateNetworkingController.startProcess.
     */
    private void openChat() {
        UpdateNetworkingController updateNetworkingController = UpdateNetworkingController.getInstance();
        if (!updateNetworkingController.isInProgress()) {
            SQLiteDataHelper dbHelper = getHelperInternal(ProgramDetailsActivity.this);
            String analyticsScreenName;
            try {
                analyticsScreenName = LFUtils.getTitle(63, dbHelper);
            } finally {
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }
            Intent intent = new Intent(this, NetworkingChatActivity.class)
                    .putExtra("user_id", (Integer) vBtnChat.getTag())
                    .putExtra("title", getIntent().getStringExtra("title"))
                    .putExtra("analytics_title", analyticsScreenName);
            updateNetworkingController.startProcess(this, false, intent, true, false);
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.program_details;
    }

    @Override
    public boolean isHidingActionBar() {
        return true;
    }

    @Override
    public boolean isActivityContainsPdf() {
        return true;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        // The height of the title's parent header block.
        return header.getHeight();
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return true;
    }

    /**
     * Wraps the two loading steps: the progress bar is shown first, initData runs in the
     * background, and setData runs afterwards on the main thread. If onBackPressed cleared
     * initDataRun in the meantime, both setData and hiding the progress bar are skipped.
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
        protected void onPostExecute(Void aVoid) {
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }
}
