/*
 * Shows the details of one event. onCreate reads the event_id extra and looks up its content page
 * row; when none is found it shows a snack bar and leaves after two seconds. Otherwise an
 * InitDataTask reads the event, the page fields and the look-and-feel settings off the main
 * thread, then setData rebuilds two containers: a scrolling list of title, image, description,
 * module buttons, detail rows, social icons and action buttons, and a sticky share bar. Two click
 * listeners route taps, one by view id and one by tags stored on module buttons, to calls, maps,
 * web pages, sharing, calendar export, module screens or event deletion. A broadcast receiver and
 * onResume refresh a notification badge, and a diff-update result either reloads the data or
 * closes the screen.
 */
package be.torlenix.congres.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.ContentListModel;
import be.torlenix.congres.models.mainmodels.ContentPageModel;
import be.torlenix.congres.models.mainmodels.EventModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.sharing.ObjectToShare;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.tasks.BaseAsyncTask;
import be.torlenix.congres.tasks.DeleteEventTask;
import be.torlenix.congres.tasks.GetUsersInEventTask;
import be.torlenix.congres.tasks.RegisterEventNotifications;
import be.torlenix.congres.tasks.UpdateEventsListTask;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.BadgeView;
import be.torlenix.congres.widgets.CustomProgressDialog;
import be.torlenix.congres.widgets.DetailsWebView;
import be.torlenix.congres.widgets.DrawableAlignedButton;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.List;

/**
 * Each database access in this class takes a helper and releases it in a finally block, so a
 * helper is never held across calls or threads.
 */
public class EventDetailsActivity extends BaseActivity {

    private DetailsWebView fullDescriptionWebView;
    /**
     * Content page row for the event, filled by getModel; stays null when getModel finds nothing,
     * in which case no data task is started.
     */
    private ContentPageModel model;
    /**
     * Event row loaded in initData; deleteEvent changes flags on it and writes it back.
     */
    private EventModel eventModel;
    /**
     * Code of the event, passed to GetUsersInEventTask and RegisterEventNotifications.
     */
    private String eventCode;
    private TextView titleView;
    /**
     * Title of the event's location, or null when getFloor finds no visible location that has a
     * floor.
     */
    private String locations;
    private String phone;
    /**
     * Website with its scheme removed; this display form is also what the click handler opens.
     */
    private String webSite;
    private String contactPerson;
    private String registrationUrl;
    private String email;
    private String twitter;
    private String facebook;
    private String linkedIn;
    /**
     * fullInfo is HTML; it feeds the web view, the share message and the calendar entry.
     */
    private String fullInfo;
    private String address;
    private String tags;
    private String title;
    private String price;
    private String date;
    private String moreInfoUrl;
    private String imageProvider;
    /**
     * Rebuilt from scratch by every setData run; the sticky container holds only the share bar.
     */
    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private LayoutInflater inflater;
    /**
     * Defaults to 0 when the caller gives no event_id, and getModel treats 0 as nothing to show.
     */
    private int eventId;
    private boolean shareEnabled;
    /**
     * Set true when a data task starts and false by onBackPressed, so a task that finishes after
     * the user has left does not rebuild the views.
     */
    private boolean initDataRun = false;
    /**
     * Highlight color for clickable detail rows, read in initData.
     */
    private int interactiveColor;
    /**
     * Half of the base margin in pixels, used as padding for socials and doubled for module button
     * padding.
     */
    private int baseMarginHalf;
    private ImageView image;
    private InitDataTask initDataTask = null;
    /**
     * Created only when a notification module button is added; while null, updateNotificationBadge
     * does nothing.
     */
    private BadgeView notificationsBadge;
    /**
     * Registered only when a model was found, which is why onDestroy checks it for null before
     * unregistering.
     */
    private BroadcastReceiver notificationsBroadcast;
    /**
     * True when the page's image id equals the configured default image id; the image view is then
     * hidden and no image id goes into the share message.
     */
    private boolean isDefaultImage;
    /**
     * -1 is treated as no user: the registration button is hidden and web containers whose URL
     * needs {userId} are skipped.
     */
    private int currentUserId;
    /**
     * Stays white when the page's color string cannot be parsed; white means module buttons keep
     * their selector background.
     */
    private int buttonsColor = Color.WHITE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This helper is only needed for config, title and user lookups; it is released before
        // getModel, which takes its own.
        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        try {
            shareEnabled = ConfigUnits.getBoolean(databaseHelper, "sharingEnabled");

            // When the caller passes no title, a look-and-feel title from the database is used
            // instead.
            String titleFromCaller = getIntent().getStringExtra("title");
            if (TextUtils.isEmpty(titleFromCaller)) {
                titleFromCaller = LFUtils.getTitle(27, databaseHelper);
            }
            setTitle(titleFromCaller);
            // Makes sure a self user exists and keeps its id; the -1 checks in setData and
            // createModuleButtons depend on this value.
            currentUserId = NetworkingUtils.ensureSelfUserExist(databaseHelper);

            itemsContainer = (ViewGroup) findViewById(R.id.items_container);
            stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);

            titleView = (TextView) findViewById(R.id.title);

            image = (ImageView) findViewById(R.id.image);
            inflater = LayoutInflater.from(this);
            // Read after the views because getModel below needs it; a missing extra leaves 0.
            eventId = getIntent().getIntExtra("event_id", 0);
        } finally {
            if (databaseHelper != null) {
                releaseHelperInternal();
            }
        }
        // getModel runs here on the main thread only to decide whether the screen has anything to
        // show; initData calls it again in the background.
        if (!getModel()) {
            CancelableSnackBar.make(getView(), this, R.string.nothing_to_show, -1).show();
            // The 2000 ms delay keeps the snack bar on screen before the activity closes itself.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            }, 2000);
        } else {
            // Starting the task here means the views are first filled only after the background
            // load completes.
            initDataTask = new InitDataTask();
            initDataTask.safeExecute();

            notificationsBroadcast = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateNotificationBadge();
                }
            };
            // The action is built by ActivityUnits.buildCustomIntentAction, so only broadcasts
            // with that custom action update the badge.
            registerReceiver(notificationsBroadcast,
                    new IntentFilter(ActivityUnits.buildCustomIntentAction(this, "notifications_broadcast")));
        }
    }

    @Override
    public void onBackPressed() {
        // Only clears the flag; the task still runs to the end, but its onPostExecute then skips
        // setData.
        if (initDataTask != null) {
            initDataRun = false;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (notificationsBroadcast != null) {
            unregisterReceiver(notificationsBroadcast);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the count each time the screen returns, for example after the notifications
        // screen was opened from here.
        updateNotificationBadge();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result marked as updated starts the diff-update path, which may reload this event or
        // close the screen.
        if (isResultUpdated(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground does not, so all
     * view work stays in setData and only field loading happens in initData.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            initDataRun = true;
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Fills the fields that setData later reads; nothing touches views here.
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the user pressed back meanwhile, the flag is false and neither the views nor the
            // progress bar are touched.
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }

    /**
     * Background loader: refreshes model, then reads the event row, colors, config values and the
     * page's display fields into fields for setData.
     */
    private void initData(){
        // Re-querying the model makes a rerun after a diff update read the current page row rather
        // than the one loaded in onCreate.
        getModel();
        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        try {
            // Takes the first event row whose _id equals eventId.
            eventModel = databaseHelper.getEventsDAO().queryForEq("_id", eventId).get(0);
            eventCode = eventModel.getCode();
            interactiveColor = LFUtils.getInteractiveColor(databaseHelper);
            imageProvider = ConfigUnits.getString(databaseHelper, "api.image-provider-ex");
        } finally {
            if (databaseHelper != null) {
                releaseHelperInternal();
            }
        }
        baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
        // The phone is trimmed before ViewUtils.clearNumber; the result is used both for display
        // and for dialing.
        phone = ViewUtils.clearNumber(model.getPhone().trim());
        webSite = model.getWebSite().replaceAll("https?://", "");
        contactPerson = model.getContactPerson();
        registrationUrl = eventModel.getRegistrationUrl();
        email = model.getEmail();
        twitter = model.getTwitter();
        facebook = model.getFacebook();
        linkedIn = model.getLinkedIn();
        fullInfo = model.getContent();
        address = model.getAddress();

        tags = databaseHelper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, model.getId(),
                1003, false);

        // A null or malformed color string makes parseColor throw; the catch keeps the earlier
        // buttonsColor, so the default stays white.
        try {
            buttonsColor = Color.parseColor(model.getButtonsColor());
        } catch (Exception e) {
            e.printStackTrace();
        }
        price = model.getPrice();
        // The date text is formatted in the configured events time zone, the same one used when
        // exporting to a calendar.
        date = model.getDate(this, ConfigUnits.getString(databaseHelper, "eventsTimeZone"));
        title = model.getTitle();
        locations = getFloor();
        moreInfoUrl = model.getPdfUrl();
        // Compares the configured default image id with the page's image id; equal ids mark the
        // image as the default one.
        isDefaultImage = ConfigUnits.getInt(databaseHelper, "imagesDefaultContentPageId") == model.getImageId();
    }

    /**
     * Main-thread builder; clearing both containers first keeps a rerun after a diff update from
     * duplicating rows.
     */
    private void setData(){
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        if (isVisible(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // A default image is hidden instead of loaded.
        if (isDefaultImage) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(this, image, model.getImageId(), null, null, imageProvider);
        }

        // The web view lives in the layout and is only made visible when there is description
        // HTML.
        if (isVisible(fullInfo)) {
            initWebView();
        }

        createModuleButtons();

        // A full divider opens the details section only when at least one of its rows will appear.
        if (isVisible(contactPerson) || isVisible(date) || isVisible(price) || isVisible(locations) || isVisible(phone) ||
                isVisible(address) || isVisible(webSite) || isVisible(tags)) {
            addDivider(true);
        }
        // The last argument is true only when a later row will render, so thin dividers go between
        // rows and never after the last; with only contactPerson and tags set, the contact row
        // gets a divider and the tags row none.
        initDetailsButton(contactPerson, -1, false, R.drawable.person, null,
                isVisible(date) || isVisible(price) || isVisible(locations) || isVisible(phone) || isVisible(address)
                        || isVisible(webSite) || isVisible(tags));
        // The date is highlighted and clickable only when both start and end times exist, since
        // the calendar export needs both.
        initDetailsButton(date, R.id.date, model.getStartTime() != null && model.getEndTime() != null, R.drawable.date,
                model.getStartTime() != null && model.getEndTime() != null ? onClickListener : null,
                isVisible(price) || isVisible(locations) || isVisible(phone) || isVisible(address)
                        || isVisible(webSite) || isVisible(tags));
        initDetailsButton(price, -1, false, R.drawable.price, null,
                isVisible(locations) || isVisible(phone) || isVisible(address) || isVisible(webSite) || isVisible(tags));
        // A fictive location is shown as plain text with no click handler.
        boolean locationIsFictive = model.getLocation() != null && model.getLocation().isFictive();
        initDetailsButton(locations, R.id.locations, !locationIsFictive, R.drawable.map,
                !locationIsFictive ? onClickListener : null, isVisible(phone) || isVisible(address) || isVisible(webSite) || isVisible(tags));
        initDetailsButton(phone, R.id.telephone, true, R.drawable.phone,
                onClickListener, isVisible(address) || isVisible(webSite) || isVisible(tags));
        // The address is colored only for valid coordinates, but its listener is always set; the
        // click handler checks the coordinates again.
        initDetailsButton(address, R.id.address, ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude()), R.drawable.address,
                onClickListener, isVisible(webSite) || isVisible(tags));
        initDetailsButton(webSite, R.id.website, true, R.drawable.web,
                onClickListener, isVisible(tags));
        initDetailsButton(tags, -1, false, R.drawable.tags, null, false);

        if (isVisible(email) || isVisible(linkedIn) || isVisible(twitter) || isVisible(facebook)) {
            addDivider(true);
            createSocials();
        }

        // Registration needs both a URL and a self user.
        if (isVisible(registrationUrl) && currentUserId != -1) {
            addDivider(true);
            createRegistrationButton();
        }

        // The remove button is added on every run, unlike the other action sections.
        addDivider(true);
        createDeleteEvent();

        // Share is the only view placed in the sticky container.
        if (shareEnabled) {
            addDivider(true);
            createShareView();
        }

    }

    /**
     * Builds one white row of icons; each gets an id that onClickListener switches on.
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
     * Ids set here let the shared onClickListener tell the social icons apart.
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
     * Returns the location's title, not its floor; the floor only has to be non-null, and the
     * location must be visible.
     */
    private String getFloor() {
        return model.getLocation() != null && model.getLocation().getFloor() != null && model.getLocation().isVisible() ? model.getLocation().getTitle() : null;
    }

    /**
     * The share button fills the row width; the bar's background comes from a look-and-feel color
     * query.
     */
    private void createShareView() {
        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        container.addView(ViewUtils.createShareButton(this, onClickListener), params);

        SQLiteDataHelper dataBaseHelper = getHelperInternal(this);
        try {
            container.setBackgroundColor(dataBaseHelper.getPreparedQueries().getLooknFeelColor(String.valueOf(106), 1));
        } finally {
            if (dataBaseHelper != null) {
                releaseHelperInternal();
            }
        }
        stickyContainer.addView(container);
    }

    /**
     * The R.id.registration id routes the tap to the WebViewActivity case in onClickListener.
     */
    private void createRegistrationButton() {
        Button button = new DrawableAlignedButton(this);
        button.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(this, R.drawable.registration), null, null, null);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        button.setText(getString(R.string.event_registration));
        button.setTextColor(getResources().getColor(R.color.black));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        LFUtils.setBgDrawable(button, getResources().getDrawable(R.drawable.networking_button));
        button.setId(R.id.registration);
        button.setOnClickListener(onClickListener);
        itemsContainer.addView(button);
    }

    /**
     * The R.id.delete_event id routes the tap to deleteEvent, which asks for confirmation first.
     */
    private void createDeleteEvent() {
        Button button = new DrawableAlignedButton(this);
        button.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(this, R.drawable.delete_event), null, null, null);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        button.setText(getString(R.string.event_remove));
        button.setTextColor(getResources().getColor(R.color.black));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        LFUtils.setBgDrawable(button, getResources().getDrawable(R.drawable.networking_button));
        button.setId(R.id.delete_event);
        button.setOnClickListener(onClickListener);
        itemsContainer.addView(button);
    }

    /**
     * Adds a full divider and then one module button; the type, title and content tags are what
     * onContentListClickListener reads back on tap.
     */
    private void createModuleButton(Drawable image, String title, ContentListModel.ContentType type, String content) {
        addDivider(true);
        Button button = new Button(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later a null state list animator removes the button's default press
            // elevation animation.
            button.setStateListAnimator(null);
        }
        button.setCompoundDrawablesWithIntrinsicBounds(image, null, ViewUtils.getVectorDrawable(this, R.drawable.arrow_right), null);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        // Clearing the transformation method shows the title as stored instead of the default
        // all-caps button text.
        button.setTransformationMethod(null);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setText(title);
        button.setTextColor(getResources().getColor(R.color.button_white_with_arrow_text));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        LFUtils.setBgDrawable(button, getResources().getDrawable(R.drawable.white_selector));
        button.setTag(R.id.type, type);
        button.setTag(R.id.title, title);
        button.setTag(R.id.content, content);
        button.setOnClickListener(onContentListClickListener);
        button.setLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(baseMarginHalf * 2, 0, baseMarginHalf * 2, 0);
        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // A non-white color replaces the selector background, so pressed-state feedback from
        // white_selector is lost only in that case.
        if (buttonsColor != Color.WHITE) {
            button.setBackgroundColor(buttonsColor);
        }
        itemsContainer.addView(button);
    }

    /**
     * Dispatches by view id; ids come from initDetailsButton, createSocial and the action buttons,
     * and views with other ids do nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.website:
                    ActivityUnits.goToWebSite(EventDetailsActivity.this, webSite);
                    break;
                case R.id.telephone:
                    ActivityUnits.makeCall(EventDetailsActivity.this, phone);
                    break;
                case R.id.registration:
                    // Registration opens in WebViewActivity with the URL, title and event id as
                    // extras.
                    startActivity(new Intent(EventDetailsActivity.this, WebViewActivity.class).
                            putExtra("url", registrationUrl).
                            putExtra("title", title).putExtra("event_id", eventId));
                    break;
                case R.id.delete_event:
                    deleteEvent();
                    break;
                case R.id.linkedin:
                    ActivityUnits.goToWebSite(EventDetailsActivity.this, linkedIn);
                    break;
                case R.id.twitter:
                    ActivityUnits.goToWebSite(EventDetailsActivity.this, twitter);
                    break;
                case R.id.facebook:
                    ActivityUnits.goToWebSite(EventDetailsActivity.this, facebook);
                    break;
                case R.id.email:
                    ActivityUnits.writeEmail(EventDetailsActivity.this, email);
                    break;
                case R.id.share:
                    // Builds the share message from the fields gathered by initData; the image id
                    // is added only for a non-default image.
                    ObjectToShare message = new ObjectToShare(title, fullInfo,
                            webSite, title, model.getImage());
                    message.setEmail(email);
                    message.setPhone(phone);
                    message.setPdfUrl(moreInfoUrl);
                    message.setContactPerson(contactPerson);
                    message.setLinkedId(linkedIn);
                    message.setTwitter(twitter);
                    message.setFacebook(facebook);
                    message.setPrice(price);
                    message.setDate(date);
                    message.setLocation(locations);
                    message.setPdfUrl(moreInfoUrl);
                    if (!isDefaultImage) {
                        message.setImageId(model.getImageId());
                    }
                    // Request code 0 lets onActivityResult see the share screen's result and start
                    // a diff update when it reports a change.
                    startActivityForResult(new Intent(EventDetailsActivity.this, ShareActivity.class).
                            putExtra("message_object", message).putExtra("quickshare", true)
                            .putExtra("share_event", true), 0);
                    break;
                case R.id.date:
                    // The calendar entry uses the same configured time zone as the displayed date.
                    SQLiteDataHelper databaseHelper = getHelperInternal(EventDetailsActivity.this);
                    try {
                        ActivityUnits.createEventInGoogleCalendar(EventDetailsActivity.this, title, fullInfo, null,
                                model.getStartTime(), model.getEndTime(), ConfigUnits.getString(databaseHelper, "eventsTimeZone"));
                    } finally {
                        if (databaseHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    break;
                case R.id.address:
                    // Needed because the address row keeps its listener even when the coordinates
                    // are invalid.
                    if (ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
                        ActivityUnits.goToMap(EventDetailsActivity.this, model.getLatitude(), model.getLongitude(), title);
                    }
                    break;
                case R.id.locations:
                    // This row is only clickable for a non-fictive location, and it only exists
                    // when getFloor found a location.
                    Bundle bundle = new Bundle();
                    bundle.putInt("event_id", eventId);
                    ActivityUnits.openFloorMapActivityWithBundle(EventDetailsActivity.this, model.getLocation().getId(), bundle);
                    break;
            }
        }
    };

    /**
     * True for non-null, non-empty strings; a string of spaces counts as visible.
     */
    private boolean isVisible(String item) {
        return item != null && !TextUtils.isEmpty(item);
    }

    /**
     * Adds one icon-and-text row when item is non-empty; id -1 keeps the layout's own text view
     * id, and the interactive flag picks the color for text, links and icon tint.
     */
    private void initDetailsButton(String item, int id, boolean interactiveColor, int icon,
                                   View.OnClickListener onClickListener, boolean addDivider) {
        if (!TextUtils.isEmpty(item)) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(icon);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(item);
            if (id != -1) {
                textView.setId(id);
            }
            if (onClickListener != null) {
                textView.setOnClickListener(onClickListener);
            }
            if (interactiveColor) {
                textView.setTextColor(this.interactiveColor);
                textView.setLinkTextColor(this.interactiveColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.details_button_color));
            }
            // mutate gives this icon its own drawable state, so tinting it does not recolor other
            // views that use the same resource.
            DrawableCompat.setTint(((ImageView) view.findViewById(R.id.icon)).getDrawable().mutate(),
                    interactiveColor ? this.interactiveColor : getResources().getColor(R.color.details_button_color));

            itemsContainer.addView(view);
            if (addDivider) {
                addDivider(false);
            }
        }
    }

    /**
     * The full divider with shadow separates sections; the thin divider separates rows inside the
     * details section.
     */
    private void addDivider(boolean full) {
        itemsContainer.addView(inflater.inflate(full ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }

    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setinteractiveColor(interactiveColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        // The base URL points at external storage so that relative file references in the HTML
        // resolve there.
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), fullInfo, "text/html", "utf-8", null);
    }

    /**
     * Adds one button per content list entry for this event, skipping modules whose lists are
     * empty and web containers that need a user the app lacks.
     */
    private void createModuleButtons() {
        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        Cursor moduleCursor = null;
        try {
            // A fresh local lookup that shadows the field of the same name.
            int currentUserId = NetworkingUtils.ensureSelfUserExist(databaseHelper);
            moduleCursor = databaseHelper.getPreparedQueries().getContentList(58, true, eventId,
                    Global.currentLanguage, ContentListModel.COLUMN_NAMES_TO_SELECT);

            // With no rows nothing is added, and the availability queries below are not run.
            if (moduleCursor.moveToFirst()) {
                // The program counts as present when either query variant, which differ only in
                // one boolean, returns a row.
                boolean programAdded =
                        moveToFirstAndClose(databaseHelper.getPreparedQueries().programDays(Global.currentLanguage, eventId, true, false, null, null, false, "_id"))
                                || moveToFirstAndClose(databaseHelper.getPreparedQueries().programDays(Global.currentLanguage, eventId, true, false, null, null, true, "_id"));
                boolean speakersAdded =
                        getCountAndClose(databaseHelper.getPreparedQueries().getSpeakers(Global.currentLanguage, eventId, true, false, null, null, "_id")) != 0;
                boolean participantPointAdded =
                        getCountAndClose(databaseHelper.getPreparedQueries().getParticipants(Global.currentLanguage, eventId, true, false, null, null, "_id")) != 0;
                boolean participantAdded =
                        getCountAndClose(databaseHelper.getPreparedQueries().getExhibitors(Global.currentLanguage, eventId, true, false, null, null, false, "_id")) != 0;
                boolean pollsAdded =
                        moveToFirstAndClose(databaseHelper.getPreparedQueries().getPolls(Global.currentLanguage, -1, -1, -1, false, false, true, false, eventId, true, "_id"));
                boolean myContentAdded =
                        moveToFirstAndClose(databaseHelper.getPreparedQueries().getMyContent(Global.currentLanguage, false, -1, eventId, null));

                // Column indexes and icon size are read once, before the loop.
                int iconSize = getResources().getDimensionPixelSize(R.dimen.content_page_menu_icon_size);
                int titleIndex = moduleCursor.getColumnIndex("localized_title");
                int imageIndex = moduleCursor.getColumnIndex("image");
                int typeIndex = moduleCursor.getColumnIndex("content_type");
                int contentIndex = moduleCursor.getColumnIndex("content");

                do {
                    // content_type must hold the name of a ContentType constant.
                    ContentListModel.ContentType type = ContentListModel.ContentType.valueOf(moduleCursor.getString(typeIndex));
                    String content = moduleCursor.getString(contentIndex);
                    String title = moduleCursor.getString(titleIndex);

                    int imageId = moduleCursor.getInt(imageIndex);
                    // The icon is decoded from a local image file; decodeFile returns null when it
                    // cannot be read, and the button then has no left icon.
                    Bitmap iconBitmap = BitmapFactory.decodeFile(ImageUtils.getImageFile(imageId).getAbsolutePath());
                    // A decoded icon is scaled to a square of iconSize pixels, for example 48 by
                    // 48 when the dimension is 48 px.
                    Drawable drawable = iconBitmap != null ? new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(iconBitmap, iconSize, iconSize, true)) : null;

                    if (type == ContentListModel.ContentType.MODULE) {
                        // For MODULE rows the content column holds the module id as a decimal
                        // string.
                        int moduleId = Integer.valueOf(content);
                        // Skip modules that have nothing to show for this event
                        if (moduleId == 1 && !programAdded) {
                            continue;
                        }
                        if (moduleId == 4 && !speakersAdded) {
                            continue;
                        }
                        if (moduleId == 14 && !participantPointAdded) {
                            continue;
                        }
                        if (moduleId == 2 && !participantAdded) {
                            continue;
                        }
                        if (moduleId == 39 && !pollsAdded) {
                            continue;
                        }
                        if (moduleId == 71 && !myContentAdded) {
                            continue;
                        }
                        // Notification modules get the badge variant, and continue keeps a plain
                        // button from being added as well.
                        if (LFUtils.isNotificationModule(moduleId)) {
                            createMessagesButton(drawable, title, type, content);
                            continue;
                        }
                    }

                    if (type == ContentListModel.ContentType.WEB_CONTAINER) {
                        // A URL template that needs {userId} is skipped when no self user exists.
                        if (content.contains("{userId}") && currentUserId == -1) {
                            continue;
                        }
                    }

                    createModuleButton(drawable, title, type, content);

                } while (moduleCursor.moveToNext());
            }
        } finally {
            // The cursor is closed even if building a button throws.
            if (moduleCursor != null && !moduleCursor.isClosed()) {
                moduleCursor.close();
            }
            if (databaseHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * True when the cursor has at least one row; the cursor is closed in every case.
     */
    private static boolean moveToFirstAndClose(Cursor cursor) {
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the row count and closes the cursor in every case.
     */
    private static int getCountAndClose(Cursor cursor) {
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Same styling as createModuleButton, but the button sits in a FrameLayout so a BadgeView can
     * be laid over it; with several notification modules the field keeps the last badge.
     */
    private void createMessagesButton(Drawable image, String title, ContentListModel.ContentType type, String content) {
        addDivider(true);
        FrameLayout frameLayout = new FrameLayout(this);

        final Button button = new Button(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setStateListAnimator(null);
        }
        button.setCompoundDrawablesWithIntrinsicBounds(image, null, ViewUtils.getVectorDrawable(this, R.drawable.arrow_right), null);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        button.setTransformationMethod(null);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setText(title);
        button.setTextColor(getResources().getColor(R.color.button_white_with_arrow_text));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        LFUtils.setBgDrawable(button, getResources().getDrawable(R.drawable.white_selector));
        button.setTag(R.id.type, type);
        button.setTag(R.id.title, title);
        button.setTag(R.id.content, content);
        button.setOnClickListener(onContentListClickListener);
        button.setLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(baseMarginHalf * 2, 0, baseMarginHalf * 2, 0);
        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        if (buttonsColor != Color.WHITE) {
            button.setBackgroundColor(buttonsColor);
        }

        frameLayout.addView(button);

        itemsContainer.addView(frameLayout);

        notificationsBadge = new BadgeView(this, frameLayout);
        notificationsBadge.setTextAppearance(this, android.R.style.TextAppearance_Small);
        notificationsBadge.setTextColor(getResources().getColor(R.color.badge_text_tab));
        notificationsBadge.setBackgroundResource(R.drawable.badge);
        notificationsBadge.setBadgePosition(2);
        // Badge margins depend on the arrow drawable's width, so they are computed after the first
        // layout pass.
        button.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int badgeRight = (int) getResources().getDimension(R.dimen.badge_event);
                // The left margin clears the arrow, for example an arrow 24 px wide, badge_event 8
                // px and base_margin 16 px give 48 px.
                int indicatorWidth = (button.getCompoundDrawables()[2].getIntrinsicWidth() + badgeRight)
                        + (int) getResources().getDimension(R.dimen.base_margin);
                notificationsBadge.setBadgeMargin(indicatorWidth, badgeRight);
                updateNotificationBadge();
                // Removing the listener keeps the margins from being recomputed on every later
                // layout pass.
                button.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Called from the broadcast receiver, onResume and the badge layout listener; a positive count
     * shows that number, zero or less hides the badge.
     */
    public void updateNotificationBadge() {
        if (notificationsBadge != null) {
            SQLiteDataHelper dbHelper = getHelperInternal(this);
            try {
                int count = LFUtils.getBadgeCountForEvent(eventId, dbHelper);
                if (count > 0) {
                    notificationsBadge.setText(String.valueOf(count));
                    notificationsBadge.show();
                } else {
                    notificationsBadge.hide();
                }
            } finally {
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    /**
     * Reads the three tags set on module buttons and routes by content type; every route passes
     * the event id in a bundle.
     */
    private View.OnClickListener onContentListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final String content = (String) view.getTag(R.id.content);
            final String title = (String) view.getTag(R.id.title);
            final ContentListModel.ContentType type = (ContentListModel.ContentType) view.getTag(R.id.type);
            Bundle bundle = new Bundle();
            bundle.putInt("event_id", eventId);
            switch (type) {
                case MODULE:
                    final int actionType = Integer.valueOf(content);
                    // This action first needs the network to fetch the set of user ids in the
                    // event, and opens the module only when that set is non-empty.
                    if (actionType == 62) {
                        if (Network.isNetworkAvailable(EventDetailsActivity.this)) {
                            new GetUsersInEventTask(EventDetailsActivity.this, eventCode, true) {
                                @Override
                                protected void onPostExecute(HashSet<Integer> result) {
                                    super.onPostExecute(result);
                                    if (result != null && !result.isEmpty()) {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("event_id", eventId);
                                        // The fetched ids go to the module as the serializable
                                        // "ids" extra.
                                        bundle.putSerializable("ids", result);
                                        ActivityUnits.goToModuleByActionType(actionType, EventDetailsActivity.this, title, bundle);
                                    } else {
                                        CancelableSnackBar.make(getView(), EventDetailsActivity.this, R.string.nothing_to_show, -1).show();
                                    }
                                }
                            }.execute();
                        } else {
                            CancelableSnackBar.make(getView(), EventDetailsActivity.this, R.string.network_unavailable, -1).show();
                        }
                    } else {
                        if (LFUtils.isNotificationModule(actionType)) {
                            // Notification modules are told to open their notifications view.
                            bundle.putBoolean("open_notifications", true);
                        }
                        ActivityUnits.goToModuleByActionType(actionType, EventDetailsActivity.this, title, bundle);
                    }
                    break;
                case CONTENT_PAGE:
                    // For CONTENT_PAGE rows the content column holds the page id.
                    ActivityUnits.showContentPageById(EventDetailsActivity.this, Integer.valueOf(content), title, false, bundle);
                    break;
                case WEB_CONTAINER:
                    // For WEB_CONTAINER rows the content column holds the URL template.
                    ActivityUnits.goToWebSiteFromContentList(EventDetailsActivity.this, content, title, bundle);
                    break;
            }
        }
    };

    /**
     * Asks for confirmation in a dialog that cannot be dismissed by tapping outside, so only
     * cancel or confirm closes it.
     */
    private void deleteEvent() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.event_remove_dialog_title)
                .setMessage(R.string.event_remove_dialog_text)
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .setPositiveButton(R.string.event_remove_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final CustomProgressDialog progress = new CustomProgressDialog(EventDetailsActivity.this);
                        new DeleteEventTask(EventDetailsActivity.this, eventId) {
                            @Override
                            protected void onPostExecute(Void result) {
                                // After the delete task: unregister notifications, mark the event
                                // as not downloaded, persist it, refresh the events list, then
                                // leave the screen.
                                progress.dismiss();
                                new RegisterEventNotifications(EventDetailsActivity.this, RegisterEventNotifications.Mode.DELETE, eventCode).execute();
                                eventModel.setIsDownload(false);
                                // Without network, the event is flagged so its push link is
                                // recorded as not yet removed.
                                if (!Network.isNetworkAvailable(EventDetailsActivity.this)) {
                                    eventModel.setIsConnectionBetweenEventAndPushNotDeleted(true);
                                }
                                SQLiteDataHelper databaseHelper = getHelperInternal(EventDetailsActivity.this);
                                try {
                                    databaseHelper.getEventsDAO().createOrUpdate(eventModel);
                                } finally {
                                    if (databaseHelper != null) {
                                        releaseHelperInternal();
                                    }
                                }
                                // The events list is refreshed before leaving so the removed event
                                // no longer appears.
                                new UpdateEventsListTask(EventDetailsActivity.this, true).execute();
                                onBackPressed();
                            }
                        }.execute();
                    }
                }).show();
    }

    /**
     * Returns true only when eventId is non-zero and a content page row with that eventId exists,
     * keeping the first such row in model; a query exception counts as false.
     */
    private boolean getModel() {
        boolean result = false;
        if (eventId != 0) {
            SQLiteDataHelper databaseHelper = getHelperInternal(this);
            try {
                List<ContentPageModel> modelList = databaseHelper.getContentPagesDAO().
                        queryForEq("eventId", eventId);
                if (modelList.size() == 0) {
                    // The finally block still releases the helper on this early return.
                    return result;
                }
                model = modelList.get(0);
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            } finally {
                if (databaseHelper != null) {
                    releaseHelperInternal();
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Checks in the background whether the event is still available after a diff update, then
     * reloads it or closes the screen.
     */
    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                diffUpdateRun = true;
                // This helper is taken from OpenHelperManager directly and released in the same
                // way.
                SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(EventDetailsActivity.this, SQLiteDataHelper.class);
                try {
                    return databaseHelper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId);
                } finally {
                    if (databaseHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // The reload or close only happens while diffUpdateRun is still true when the
                // check completes.
                if (diffUpdateRun) {
                    if (result) {
                        // A fresh InitDataTask is created for each reload instead of reusing the
                        // old instance.
                        initDataTask = null;
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute();
                    } else {
                        // A removed event closes the screen with a removed result for the caller.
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
