/*
 * Shows the detail screen for one tourist-information record, chosen by the "id" intent extra.
 * onCreate resolves the action-bar title and the sharing flag, then starts InitDataTask. That task
 * runs initData in the background to copy the record and its settings into fields, and then,
 * unless a back press has cancelled it, runs setData on the UI thread to build the screen. setData
 * fills a scrolling container with info rows, linked programs, linked tourist entries, PDFs and
 * YouTube, and fills a sticky container with the favorite and share buttons. One click listener
 * routes every tap by view id. Back navigation returns the favorite change and any map request as
 * a result.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.FilesLoadController;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.LabelsModel;
import be.torlenix.congres.models.mainmodels.TouristInfoModel;
import be.torlenix.congres.sharing.ObjectToShare;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.tasks.BaseAsyncTask;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.FilesUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.DetailsWebView;
import be.torlenix.congres.widgets.DrawableAlignedButton;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Supplies its layout and view ids to the YouTube-capable base class through the overrides near
 * the end. All screen state lives in fields that initData fills and that setData and the click
 * listener read.
 */
public class TouristInfoDetailsActivity extends DetailsYouTubeActivity {

    /**
     * Intent extra key. When it is true and a map was requested, onBackPressed reopens the module
     * with the map instead of just finishing.
     */
    public final static String ARG_CAME_FROM_OTHER_MODULE = "came_from_other_module";
    /**
     * Intent extra key for the category id. It defaults to -1 when absent, which makes the
     * diff-update check look at the record itself instead of running a category query.
     */
    public final static String GROUP_ID = "group_id";
    /**
     * Set by a tap on the address row, read in onBackPressed, and reset to false there once the
     * result is sent.
     */
    private boolean goToMap = false;
    private boolean shareEnabled;
    /**
     * Set true in InitDataTask.onPreExecute and cleared by onBackPressed, so a task that finishes
     * after the user leaves skips setData.
     */
    private boolean initDataRun = false;
    private int id;
    private int groupId;
    private String title;
    /**
     * Loaded by initData and reloaded in onResume. setData and most click cases dereference it, so
     * they depend on a completed load.
     */
    private TouristInfoModel model;
    /**
     * True when the record's image id equals the configured default image id. In that case setData
     * hides the header image instead of loading it.
     */
    private boolean isDefaultImage;
    private boolean cameFromOtherModule = false;
    /**
     * Flipped by each arrow tap. The web view's layout listener reads it to restore the expanded
     * state when the description is laid out again.
     */
    private boolean fullInfoOpen = false;
    /**
     * Collapsed height cap for the description, computed as 6.9 × the default text size. For
     * example, a 16px text size gives (int) 110.4 = 110px.
     */
    private int maxFullInfoHeight;
    /**
     * A value of 0 means no status. Values 1, 2 and 3 select a label and an icon in setData; any
     * other value yields no status row.
     */
    private int status;
    private int interactiveColor;
    private String phone;
    private String webSite;
    private String address;
    private String fullInfo;
    private String tags;
    private String email;
    private String youtube;
    private String moreInfoUrl;
    private String actionBarTitle;
    private LayoutInflater inflater;
    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private TextView titleView;
    private ImageView image;
    private ImageView fullDescriptionArrow;
    private DetailsWebView fullDescriptionWebView;
    /**
     * Replaced by a fresh task after a successful diff update. onBackPressed only tests it for
     * null before clearing initDataRun.
     */
    private InitDataTask initDataTask = null;
    private Button favoriteAdd;
    private Button favoriteRemove;
    /**
     * The favorite flag captured at load time. onBackPressed compares it with the current model to
     * report favorite_is_changed.
     */
    private boolean isFavoriteFromStart;

    /**
     * Views are told apart by the ids set when they are created. Rows and PDF buttons also carry
     * their record data in tags, which this listener reads back.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tourists:
                    // The tag holds the linked record id set in createTouristRow. The target is
                    // another instance of this activity, flagged as opened from another module, so
                    // its own back press handles the map request.
                    Intent goToTouristInfo = new Intent(TouristInfoDetailsActivity.this, TouristInfoDetailsActivity.class)
                            .putExtra("id", (Integer) v.getTag())
                            .putExtra(ARG_CAME_FROM_OTHER_MODULE, true);
                    // On API 16 and later the row's image view is shared with the new screen under
                    // the transition name "image"; older versions start the screen without a
                    // transition.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        startActivityForResult(
                                goToTouristInfo,
                                10001,
                                ActivityOptionsCompat.makeSceneTransitionAnimation(
                                        TouristInfoDetailsActivity.this, v.findViewById(R.id.image), "image").toBundle()
                        );
                    } else {
                        startActivityForResult(
                                goToTouristInfo,
                                10001
                        );
                    }
                    break;
                case R.id.program:
                    // The tag is the program id stored by createProgramRow.
                    Intent goToProgramInfo = new Intent(TouristInfoDetailsActivity.this, ProgramDetailsActivity.class)
                            .putExtra("id", (Integer) v.getTag());
                    startActivity(goToProgramInfo);
                    break;
                case R.id.pdf:
                    // The id, title and link come from the keyed tags that createPdfButton sets.
                    // tryToShowPdf is inherited.
                    tryToShowPdf((Integer) v.getTag(R.id.id), (String) v.getTag(R.id.title), (String) v.getTag(R.id.link));
                    break;
                case R.id.telephone:
                    ActivityUnits.makeCall(TouristInfoDetailsActivity.this, phone);
                    break;
                case R.id.address:
                    // The tap only acts when the coordinates are valid; setData uses the same test
                    // to color the address row as interactive. Setting goToMap before the back
                    // press makes the returned result carry show_map = true.
                    if (ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
                        goToMap = true;
                        onBackPressed();
                    }
                    break;
                case R.id.website:
                    ActivityUnits.goToWebSite(TouristInfoDetailsActivity.this, webSite);
                    break;
                case R.id.email:
                    ActivityUnits.writeEmail(TouristInfoDetailsActivity.this, email);
                    break;
                case R.id.full_description_arrow:
                    // Collapses or expands based on the current height. With a 110px cap, a height
                    // of 300 collapses to 110 and shows the down arrow, while a height of 110 (not
                    // above the cap) switches to wrap content and shows the up arrow.
                    fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            fullDescriptionWebView.getHeight() > maxFullInfoHeight ? maxFullInfoHeight : LinearLayout.LayoutParams.WRAP_CONTENT));
                    fullDescriptionArrow.setImageDrawable(getResources().getDrawable(
                            (fullDescriptionWebView.getHeight() > maxFullInfoHeight) ?
                                    R.drawable.arrow_down_black :
                                    R.drawable.arrow_up_black));
                    fullInfoOpen = !fullInfoOpen;
                    break;
                case R.id.more_info:
                    // The page shown is the model's PDF URL (moreInfoUrl), with the action-bar
                    // title passed along.
                    startActivityForResult(new Intent(TouristInfoDetailsActivity.this, WebViewActivity.class)
                            .putExtra("url", moreInfoUrl)
                            .putExtra("title", actionBarTitle), 0);
                    break;
                case R.id.google_map:
                    ActivityUnits.goToMapRoute(TouristInfoDetailsActivity.this,
                            (float) model.getLatitude(), (float) model.getLongitude());
                    break;
                case R.id.share:
                    // Builds the share payload from the fields initData loaded. title is passed as
                    // both the first and the fourth constructor argument, and the site is the
                    // version with its scheme removed.
                    ObjectToShare shareObject = new ObjectToShare(
                            title,
                            fullInfo,
                            webSite,
                            title,
                            model.getImage()
                    );
                    shareObject.setBriefInfo(model.getBriefDescription());
                    shareObject.setEmail(email);
                    shareObject.setPhone(phone);
                    shareObject.setPdfUrl(moreInfoUrl);
                    shareObject.setAddress(address);
                    startActivityForResult(new Intent(TouristInfoDetailsActivity.this, ShareActivity.class)
                                    .putExtra("message_object", shareObject)
                                    .putExtra("quickshare", true)
                            , 0);
                    break;
                case R.id.favorite_add:
                    // The button is disabled while the update is written synchronously on the UI
                    // thread and re-enabled afterwards. The visibility swap in
                    // updateFavoritesButtons happens only after the DAO update returns.
                    v.setEnabled(false);
                    model.setFavorite(true);
                    SQLiteDataHelper helperUpdateA = getHelperInternal(TouristInfoDetailsActivity.this);
                    try {
                        helperUpdateA.getTouristDAO().update(model);
                        updateFavoritesButtons();
                    } finally {
                        if (helperUpdateA != null) {
                            releaseHelperInternal();
                        }
                    }
                    v.setEnabled(true);
                    break;
                case R.id.favorite_remove:
                    // The same sequence as favorite_add, but it clears the flag.
                    v.setEnabled(false);
                    model.setFavorite(false);
                    SQLiteDataHelper helperUpdateR = getHelperInternal(TouristInfoDetailsActivity.this);
                    try {
                        helperUpdateR.getTouristDAO().update(model);
                        updateFavoritesButtons();
                    } finally {
                        if (helperUpdateR != null) {
                            releaseHelperInternal();
                        }
                    }
                    v.setEnabled(true);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class is created first; getContentViewId supplies the layout that the
        // findViewById calls below rely on.
        super.onCreate(savedInstanceState);

        String tempTitle = getIntent().getStringExtra("title");
        cameFromOtherModule = getIntent().getBooleanExtra(ARG_CAME_FROM_OTHER_MODULE, false);

        // Every helper acquired in this class is released in a finally block. Release is guarded
        // by a null check on the helper.
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // A null or empty "title" extra falls back to the configured title returned by
            // LFUtils.getTitle for this module.
            if (TextUtils.isEmpty(tempTitle)) {
                tempTitle = LFUtils.getTitle(15, helper);
            }
            actionBarTitle = tempTitle;
            shareEnabled = ConfigUnits.getBoolean(helper, "sharingEnabled");
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // The title is applied after the helper is released, because only the string is needed
        // from then on.
        setTitle(actionBarTitle);

        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        // The arrow lives in the static layout and setData does not rebuild it, so its listener is
        // attached once here.
        fullDescriptionArrow.setOnClickListener(onClickListener);

        inflater = LayoutInflater.from(TouristInfoDetailsActivity.this);
        // The task is started after the view lookups because its onPostExecute calls setData,
        // which uses these fields.
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public void onBackPressed() {
        // Clearing initDataRun stops a still-running load from filling the screen after the user
        // leaves.
        if (initDataTask != null) {
            initDataRun = false;
        }
        // While model is still null, the press is not passed to super, so the screen stays open
        // until loading completes.
        if (model != null) {
            // Starts from the base class's result intent when there is one. Result code 10001
            // matches the request code used when this screen opens itself for a linked record.
            Intent intent = getResultIntent();
            if (intent == null) {
                intent = new Intent();
            }
            intent.putExtra("favorite_is_changed", isFavoriteFromStart != model.isFavorite());
            intent.putExtra("show_map", goToMap);
            intent.putExtra("id", id);
            setResult(10001, intent);
            if (cameFromOtherModule && goToMap) {
                // Opened from another module: reopen the tourist info module with its map shown
                Bundle args = new Bundle();
                args.putBoolean("show_map", true);
                args.putInt("id", id);
                // The args repeat show_map and id for the module screen. In this branch
                // super.onBackPressed is not called.
                ActivityUnits.goToModuleByActionType(15, this, actionBarTitle, args);
            } else {
                // This branch replaces the result with a fresh intent carrying the same three
                // extras, then finishes through super.
                setResult(10001,
                        new Intent()
                                .putExtra("favorite_is_changed", isFavoriteFromStart != model.isFavorite())
                                .putExtra("show_map", goToMap)
                                .putExtra("id", id));
                super.onBackPressed();
            }
            // The reset keeps a later back press from repeating the map request.
            goToMap = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The favorite buttons exist only after setData, so this block is skipped on the first
        // resume. On later resumes the model is re-read, so favorite changes made on other screens
        // show up here.
        if (favoriteAdd != null && favoriteRemove != null) {
            SQLiteDataHelper helper = getHelperInternal(this);
            try {
                // The reloaded model replaces the instance used by the click listener and by
                // onBackPressed's favorite comparison.
                model = helper.getTouristDAO().queryForId(id);
                if (model != null) {
                    updateFavoritesButtons();
                }
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    /**
     * Runs on InitDataTask's background thread. It only reads data and resources into fields; all
     * view work is left to setData. The intent extras must contain "id", and the record's fields
     * are read directly from the query result.
     */
    private void initData() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            Bundle bundle = getIntent().getExtras();
            id = bundle.getInt("id");
            // -1 stands for no category and steers onPerformDiffUpdatedResult to the per-record
            // check.
            groupId = bundle.getInt(GROUP_ID, -1);
            model = helper.getTouristDAO().queryForId(id);
            isFavoriteFromStart = model.isFavorite();
            // A multiple of the default text size in pixels. For example, 16px × 6.9 becomes 110
            // after truncation.
            maxFullInfoHeight = (int) (6.9 * getResources().getDimension(R.dimen.default_text_size));
            interactiveColor = LFUtils.getInteractiveColor(helper);
            status = model.getStatus();
            phone = model.getPhone();
            // replaceAll removes every match of the regex, not only a leading one.
            webSite = model.getWebSite().replaceAll("https?://", "");
            address = model.getAddress();
            email = model.getEMail();
            fullInfo = model.getFullDescription();
            title = model.getTitle();
            youtube = model.getYoutube();
            moreInfoUrl = model.getPdfUrl();
            // Compares the configured default image id with this record's image id; setData hides
            // the image on a match.
            isDefaultImage = ConfigUnits.getInt(helper, "imagesDefaultTouristicInfoId") == model.getImageId();
            // Builds the tags text shown as the last info row. An empty result hides that row.
            tags = helper.getPreparedQueries().getTagsListForDetails(
                    Global.currentLanguage,
                    id,
                    15,
                    false
            );
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Runs on the UI thread. Both containers are cleared first, so a rerun after a diff update
     * replaces the rows instead of adding duplicates. The order of calls below is the on-screen
     * order of the sections.
     */
    private void setData() {
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();
        if (isVisible(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        // A default image is hidden rather than shown.
        if (isDefaultImage) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(image, model.getImageId());
        }
        // The description web view is set up only when there is HTML to show.
        if (isVisible(fullInfo)) {
            initWebView();
        }
        // A full divider is added before the navigation button only when the coordinates are
        // valid.
        if (ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
            addDivider(true, false);
            createNavigate();
        }
        createPrograms();
        createTourists();
        // One full divider goes above the info block when at least one of its rows will render.
        boolean statusValid = status != 0;
        if (isVisible(email) || isVisible(phone) || isVisible(webSite) || isVisible(address) || statusValid || isVisible(tags)) {
            addDivider(true, false);
        }
        if (statusValid) {
            // A status outside 1 to 3 leaves statusText null, and initDetailsButton then adds
            // nothing because the text is empty.
            String statusText = null;
            int statusDrawableId = 0;
            SQLiteDataHelper helper = getHelperInternal(this);
            try {
                switch (status) {
                    case 1:
                        statusText = LabelsModel.getLabel(helper, "TouristInfoStatus_Free");
                        statusDrawableId = R.drawable.ic_tourist_status_1;
                        break;
                    case 2:
                        statusText = LabelsModel.getLabel(helper, "TouristInfoStatus_Busy");
                        statusDrawableId = R.drawable.ic_tourist_status_2;
                        break;
                    case 3:
                        statusText = LabelsModel.getLabel(helper, "TouristInfoStatus_Full");
                        statusDrawableId = R.drawable.ic_tourist_status_3;
                        break;
                }
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
            // The id argument -1 keeps the layout's own id on the text view. That id matches no
            // case in the listener, so a tap on the status row does nothing.
            initDetailsButton(
                    statusText,
                    -1,
                    false,
                    statusDrawableId,
                    onClickListener,
                    isVisible(phone) || isVisible(address) || isVisible(webSite) || isVisible(email) || isVisible(tags),
                    false
            );
        }
        // Each row's divider flag is true only when some later row in the block is visible, so the
        // block never ends with a thin divider. For example, with only phone and tags present, the
        // phone row gets a divider and the tags row does not.
        initDetailsButton(
                phone,
                R.id.telephone,
                true,
                R.drawable.phone,
                onClickListener,
                isVisible(address) || isVisible(webSite) || isVisible(email) || isVisible(tags),
                true
        );
        initDetailsButton(
                address,
                R.id.address,
                ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude()),
                R.drawable.address,
                onClickListener,
                isVisible(webSite) || isVisible(email) || isVisible(tags),
                true
        );
        initDetailsButton(
                webSite,
                R.id.website,
                true,
                R.drawable.web,
                onClickListener,
                isVisible(email) || isVisible(tags),
                true
        );
        initDetailsButton(
                email,
                R.id.email,
                true,
                R.drawable.email,
                onClickListener,
                isVisible(tags),
                true
        );
        // Tags are display-only: the listener is null and the id is kept.
        initDetailsButton(
                tags,
                -1,
                false,
                R.drawable.tags,
                null,
                false,
                true
        );
        // The more-info button comes with its own full divider above it.
        if (isVisible(moreInfoUrl)) {
            addDivider(true, false);
            createMoreInfo();
        }
        // createPdfs adds its own dividers, and only when PDFs exist.
        createPdfs();
        if (isVisible(youtube)) {
            addDivider(true, false);
            // The YouTube layout is inflated into the list before instantiateYoutube, because the
            // base class finds its views by the ids returned from the getYoutube* overrides.
            itemsContainer.addView(inflater.inflate(R.layout.youtube, itemsContainer, false));
            instantiateYoutube(youtube);
        }
        // The sticky favorite/share bar is built last, after a final full divider in the list.
        addDivider(true, false);
        createShareAndFavorites();
    }

    /**
     * Keeps exactly one of the two favorite buttons visible. It needs both buttons (built in
     * createShareAndFavorites) and a loaded model.
     */
    private void updateFavoritesButtons() {
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
    }

    private void createShareAndFavorites() {
        LinearLayout layout = new LinearLayout(TouristInfoDetailsActivity.this);
        // All buttons share a weight of 1. The hidden favorite button is GONE, so the visible one
        // splits the width only with the share button when sharing is on.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f);
        favoriteAdd = ViewUtils.createFavoriteButton(TouristInfoDetailsActivity.this, true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(TouristInfoDetailsActivity.this, false, R.string.button_favorite, onClickListener);
        layout.addView(favoriteAdd, params);
        layout.addView(favoriteRemove, params);
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(getResources().getColor(R.color.background));
        // The separator is a 2dp-wide ImageView filled with the background color at weight 0. It
        // is added together with the share button only when sharing is enabled.
        if (shareEnabled) {
            layout.addView(imageView, new LinearLayout.LayoutParams(LFUtils.getPixelsFromDp(this, 2), LinearLayout.LayoutParams.MATCH_PARENT, 0));
            layout.addView(ViewUtils.createShareButton(TouristInfoDetailsActivity.this, onClickListener), params);
        }
        // Called before the bar is attached, so the first frame already shows the right favorite
        // button.
        updateFavoritesButtons();
        stickyContainer.addView(layout);
    }

    /**
     * Styling comes from look-and-feel queries keyed by the same fixed group string that
     * createNavigate and createPdfButton use.
     */
    private void createMoreInfo() {
        String groupId = String.valueOf(110);
        Button button = new DrawableAlignedButton(TouristInfoDetailsActivity.this);
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            Drawable iconDrawable = LFUtils.getDrawableForImage(
                    this,
                    helper.getPreparedQueries().getLooknFeelImage(
                            groupId,
                            22,
                            LFUtils.getScreenDpi(this)
                    )
            );
            button.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
            button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            button.setText(getString(R.string.more_information));
            button.setTextColor(LFUtils.getFontColor(helper, groupId));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(groupId, 1)));
            // This id routes the tap to the more_info case, which opens moreInfoUrl.
            button.setId(R.id.more_info);
            button.setOnClickListener(onClickListener);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        itemsContainer.addView(button);
    }

    /**
     * Adds one icon-plus-text row. It does nothing when the text is null or empty. An id of -1
     * keeps the layout's id. A null listener leaves the row without click handling. isVector tints
     * the icon in the same color as the text.
     */
    private void initDetailsButton(String text, int id, boolean useInteractiveColor, int iconId, View.OnClickListener onClickListener, boolean addDivider, boolean isVector) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            icon.setImageResource(iconId);
            TextView titleTextView = (TextView) view.findViewById(R.id.text);
            titleTextView.setText(text);
            if (id != -1) {
                titleTextView.setId(id);
            }
            if (onClickListener != null) {
                titleTextView.setOnClickListener(onClickListener);
            }
            if (useInteractiveColor) {
                titleTextView.setTextColor(interactiveColor);
                titleTextView.setLinkTextColor(interactiveColor);
            } else {
                titleTextView.setTextColor(getResources().getColor(R.color.details_button_color));
            }
            if (isVector) {
                // mutate() gives this drawable its own state, so the tint does not carry over to
                // other uses of the same icon resource.
                Drawable drawable = icon.getDrawable().mutate();
                int color = useInteractiveColor ? interactiveColor : getResources().getColor(R.color.details_button_color);
                DrawableCompat.setTint(drawable, color);
            }
            itemsContainer.addView(view);
            // An optional thin divider is added after the row; callers pass true only when a later
            // row will appear.
            if (addDivider) {
                addDivider(false, false);
            }
        }
    }

    /**
     * With full set, adds the shadowed full-width divider. Otherwise it adds the thin divider,
     * which with useInteractiveColor is recolored to a 2dp interactive-color line with base
     * margins on both sides.
     */
    private void addDivider(boolean full, boolean useInteractiveColor) {
        View view = inflater.inflate(full ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false);
        if (!full && useInteractiveColor) {
            View divider = view.findViewById(R.id.divider);
            divider.setBackgroundColor(interactiveColor);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LFUtils.getPixelsFromDp(this, 2));
            int margin = (int) getResources().getDimension(R.dimen.base_margin);
            params.setMargins(margin, 0, margin, 0);
            divider.setLayoutParams(params);
        }
        itemsContainer.addView(view);
    }

    /**
     * Null and empty strings both count as not visible.
     */
    private boolean isVisible(String text) {
        return !TextUtils.isEmpty(text);
    }

    private void initWebView() {
        // The web view and its parent come from the static layout. The parent is made visible here
        // only when there is description text.
        fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setinteractiveColor(interactiveColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        // Starting at MATCH_PARENT lets the first layout pass measure the full content before the
        // listener decides whether to collapse it.
        fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        fullDescriptionWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Once the height is known: content taller than the cap is clamped and the down
                // arrow shown, or left expanded with the up arrow when fullInfoOpen is already
                // true. The listener then removes itself, so this runs once per setup.
                if (fullDescriptionWebView.getHeight() > 0) {
                    if (fullDescriptionWebView.getHeight() > maxFullInfoHeight) {
                        fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxFullInfoHeight));
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_black));
                        fullDescriptionArrow.setVisibility(View.VISIBLE);
                        if (fullInfoOpen) {
                            fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_black));
                        }
                    }
                    fullDescriptionWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    // A zero height with the arrow still visible resets the expanded flag and
                    // hides the arrow until a later layout measures content.
                    if (fullDescriptionWebView.getHeight() != maxFullInfoHeight && fullDescriptionArrow.getVisibility() == View.VISIBLE) {
                        fullInfoOpen = false;
                        fullDescriptionArrow.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Relative resource paths in the HTML resolve against the external storage directory
        // through this base URL.
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), fullInfo, "text/html", "utf-8", null);
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        // After a data update, re-checks in the background whether this record is still listed. If
        // it is, the screen reloads through a fresh InitDataTask; if not, it reports removal and
        // closes. diffUpdateRun is an inherited flag that the background step sets and
        // onPostExecute checks.
        super.onPerformDiffUpdatedResult();
        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                diffUpdateRun = true;
                SQLiteDataHelper helper = TouristInfoDetailsActivity.this.getHelperInternal(TouristInfoDetailsActivity.this);
                Cursor cursor = null;
                try {
                    // The category query takes a set of ids, here holding just this record's id.
                    Set<Integer> id = new HashSet<>();
                    id.add(TouristInfoDetailsActivity.this.id);
                    if (groupId != -1) {
                        // With a category, an empty cursor means the record no longer appears in
                        // that category.
                        cursor = helper.getPreparedQueries().touristsByCategory(Global.currentLanguage, groupId, id, false, null);
                        if (cursor.getCount() == 0) {
                            return false;
                        }
                    } else {
                        TouristInfoModel model = helper.getTouristDAO().queryForId(TouristInfoDetailsActivity.this.id);
                        // Without a category, a missing or invisible record counts as removed.
                        if (model == null || !model.isVisible()) {
                            return false;
                        }
                    }
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean exists) {
                super.onPostExecute(exists);
                if (diffUpdateRun) {
                    if (exists) {
                        // The old task is dropped and a new one started, since an AsyncTask
                        // instance cannot be executed twice.
                        initDataTask = null;
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute();
                    } else {
                        // The removal result is set before finish() so the caller receives it.
                        setResultRemoved();
                        finish();
                    }
                }
            }
        }.execute();
    }

    /**
     * Lists programs linked to this record under one section header. Rows are grouped by the date
     * part of startTime, with a bold interactive-color date header at each change of date and a
     * thin divider between rows that share a date.
     */
    private void createPrograms() {
        String[] columns = new String[]{
                "L._id",
                "localizedProgramsTitle",
                "startTime",
                "endTime"
        };
        SQLiteDataHelper helper = getHelperInternal(this);
        Cursor cursor = null;
        try {
            cursor = helper.getPreparedQueries().programsInTourists(Global.currentLanguage, id, columns);
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                addDivider(true, false);
                ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.details_header, itemsContainer, false);
                TextView headerTitle = (TextView) headerView.findViewById(R.id.title);
                // The section header text is the configured title from LFUtils.getTitle(1,
                // helper).
                headerTitle.setText(LFUtils.getTitle(1, helper));
                itemsContainer.addView(headerView);
                Date dateTmp = new Date();
                for (int i = 0; i < count; i++) {
                    try {
                        // Only the first ten characters of startTime, the date part, are parsed,
                        // so rows on the same day compare equal.
                        Date date = DateUtils.parseSqlDateForTourist(cursor.getString(cursor.getColumnIndex("startTime")).substring(0, 10));
                        if (i == 0) {
                            dateTmp = date;
                        }
                        // True when this row's date differs from the previous row's. On the first
                        // row dateTmp is set to the same date, so it is false there and the i == 0
                        // checks decide instead.
                        boolean item = date.getTime() != dateTmp.getTime();
                        dateTmp = date;
                        if (!item && i != 0) {
                            addDivider(false, false);
                        }
                        if (item || i == 0) {
                            ViewGroup headerView2 = (ViewGroup) inflater.inflate(R.layout.details_header, itemsContainer, false);
                            TextView headerTitle2 = (TextView) headerView2.findViewById(R.id.title);
                            headerTitle2.setTextColor(interactiveColor);
                            headerTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
                            // The date is formatted as weekday, day, month and year in the current
                            // app language.
                            SimpleDateFormat localizedDateFormat = new SimpleDateFormat("EEEE dd MMMM yyyy", new Locale(Global.currentLanguage));
                            String dateTitle = localizedDateFormat.format(dateTmp);
                            // Normalizes the casing: first letter upper case, the rest lower case.
                            // For example, "aBC" becomes "Abc".
                            headerTitle2.setText(String.format("%s%s", dateTitle.substring(0, 1).toUpperCase(), dateTitle.substring(1).toLowerCase()));
                            headerTitle2.setTypeface(null, Typeface.BOLD);
                            itemsContainer.addView(headerView2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    itemsContainer.addView(
                            createProgramRow(
                                    cursor.getInt(cursor.getColumnIndex("_id")),
                                    cursor.getString(cursor.getColumnIndex("localizedProgramsTitle")),
                                    cursor.getString(cursor.getColumnIndex("startTime")),
                                    cursor.getString(cursor.getColumnIndex("endTime"))
                            )
                    );
                    // The loop is bounded by count, and moveToNext advances one row per pass.
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * The row id and tag let the listener open ProgramDetailsActivity for this program.
     */
    private View createProgramRow(int id, String title, String dirtyStartTime, String dirtyEndTime) {
        ViewGroup row = (ViewGroup) inflater.inflate(R.layout.details_tourist_schedules_list_row, itemsContainer, false);
        row.setId(R.id.program);
        row.setTag(id);
        row.setOnClickListener(onClickListener);
        ((TextView) row.findViewById(R.id.title)).setText(title);
        // If either time fails to parse, the date text keeps whatever the layout defines and the
        // row is still returned.
        try {
            Date pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
            Date pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);
            ((TextView) row.findViewById(R.id.date)).setText(String.format("%s - %s",
                    DateUtils.format(this, DateUtils.Type.SCHEDULE, pureStartTime, false, null, Global.currentLanguage),
                    DateUtils.format(this, DateUtils.Type.SCHEDULE, pureEndTime, false, null, Global.currentLanguage)
            ));
        } catch (Exception e) {
            e.printStackTrace();
        }
        SQLiteDataHelper helper = getHelperInternal(this);
        String speakersList;
        try {
            speakersList = helper.getPreparedQueries().getSpeakersListForSchedule(Global.currentLanguage, id);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // The speakers line is shown only when the query returns non-empty text.
        if (isVisible(speakersList)) {
            TextView speakersTextView = (TextView) row.findViewById(R.id.speakers);
            speakersTextView.setText(speakersList);
            speakersTextView.setVisibility(View.VISIBLE);
        }
        return row;
    }

    /**
     * Lists the linked tourist entries, grouped by localized category title. Each new category
     * gets a full divider and a header, and rows within the same category are separated by thin
     * dividers. For example, categories A, A, B produce: divider, header A, row, thin divider,
     * row, divider, header B, row.
     */
    private void createTourists() {
        String[] columns = new String[]{
                "T._id",
                "localizedTitle",
                "T.image",
                "localizedCategoryTitle",
                "status"
        };
        SQLiteDataHelper helper = getHelperInternal(this);
        Cursor cursor = null;
        try {
            cursor = helper.getPreparedQueries().touristsInTourist(Global.currentLanguage, id, columns);
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                String categoryTmp = null;
                for (int i = 0; i < count; i++) {
                    String category = cursor.getString(cursor.getColumnIndex("localizedCategoryTitle"));
                    if (i == 0) {
                        categoryTmp = category;
                    }
                    // True when the category changes. On the first row it is false, and the i == 0
                    // checks add that row's header.
                    boolean item = !category.equals(categoryTmp);
                    categoryTmp = category;
                    if (!item && i != 0) {
                        addDivider(false, false);
                    }
                    if (item || i == 0) {
                        addDivider(true, false);
                        ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.details_header, itemsContainer, false);
                        TextView headerTitle = (TextView) headerView.findViewById(R.id.title);
                        headerTitle.setText(category);
                        itemsContainer.addView(headerView);
                    }
                    itemsContainer.addView(
                            createTouristRow(
                                    cursor.getInt(cursor.getColumnIndex("_id")),
                                    cursor.getInt(cursor.getColumnIndex("image")),
                                    cursor.getString(cursor.getColumnIndex("localizedTitle")),
                                    cursor.getInt(cursor.getColumnIndex("status"))
                            )
                    );
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * The row id and tag let the listener open this entry in a new details screen.
     */
    private View createTouristRow(int id, int imageId, String title, int status) {
        ViewGroup row = (ViewGroup) inflater.inflate(R.layout.details_tourist_list_row, itemsContainer, false);
        row.setId(R.id.tourists);
        row.setTag(id);
        row.setOnClickListener(onClickListener);
        ((TextView) row.findViewById(R.id.title)).setText(title);
        AsyncImageLoader.displayImage(((ImageView) row.findViewById(R.id.image)), imageId);
        ImageView imageViewStatus = (ImageView) row.findViewById(R.id.status);
        // A non-zero status is passed as the level of the indicator's background drawable; a
        // status of 0 hides the indicator.
        if (status != 0) {
            imageViewStatus.getBackground().setLevel(status);
            imageViewStatus.setVisibility(View.VISIBLE);
        } else {
            imageViewStatus.setVisibility(View.GONE);
        }
        return row;
    }

    /**
     * Adds the route button, which calls goToMapRoute with the record's coordinates through the
     * google_map click case.
     */
    private void createNavigate() {
        SQLiteDataHelper helper = getHelperInternal(this);
        String groupId = String.valueOf(110);
        try {
            final DrawableAlignedButton button = new DrawableAlignedButton(TouristInfoDetailsActivity.this);
            button.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(this, R.drawable.map), null, null, null);
            button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            button.setText(getString(R.string.tourist_navigate));
            button.setTextColor(LFUtils.getFontColor(helper, groupId));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(groupId, 1)));
            button.setId(R.id.google_map);
            button.setOnClickListener(onClickListener);
            // The left drawable is tinted after the first layout with a non-zero height, and the
            // listener then removes itself so the tint is applied once.
            button.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (button.getHeight() > 0) {
                        Drawable drawable = button.getLeftDrawable().mutate();
                        DrawableCompat.setTint(drawable, getResources().getColor(R.color.black_icons));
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
     * Adds one button per linked PDF. A full divider goes before the first button and between
     * buttons but not after the last. For example, three PDFs produce: divider, P1, divider, P2,
     * divider, P3.
     */
    private void createPdfs() {
        String[] columns = new String[]{
                "_id",
                "title",
                "pdfLink"
        };
        SQLiteDataHelper helper = getHelperInternal(this);
        Cursor cursor = null;
        try {
            // The query takes this record's id and the same module number (15) used for the title
            // and tags lookups.
            cursor = helper.getPreparedQueries().getPdfs(id, 15, columns);
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                addDivider(true, false);
                for (int i = 0; i < count; i++) {
                    createPdfButton(
                            cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("title")),
                            cursor.getString(cursor.getColumnIndex("pdfLink"))
                    );
                    if (i != count - 1) {
                        addDivider(true, false);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Builds one PDF button. Its id, title and link are stored as keyed tags for the pdf click
     * case.
     */
    private void createPdfButton(int id, String title, String link) {
        ViewGroup button = (ViewGroup) inflater.inflate(R.layout.details_pdf_button, itemsContainer, false);
        String groupId = String.valueOf(110);
        SQLiteDataHelper helper = getHelperInternal(this);
        // This local interactiveColor shadows the field and is re-read from the helper to tint the
        // loading spinner.
        int interactiveColor;
        try {
            Drawable iconDrawable = LFUtils.getDrawableForImage(this, helper.getPreparedQueries().getLooknFeelImage(groupId, 22, LFUtils.getScreenDpi(this)));
            LFUtils.setBgDrawable(button.findViewById(R.id.icon), iconDrawable);
            TextView text = (TextView) button.findViewById(R.id.text);
            text.setText(title);
            text.setTextColor(LFUtils.getFontColor(helper, groupId));
            LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(groupId, 1)));
            interactiveColor = LFUtils.getInteractiveColor(helper);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        button.setId(R.id.pdf);
        button.setTag(R.id.id, id);
        button.setTag(R.id.title, title);
        button.setTag(R.id.link, link);
        View vFixedState = button.findViewById(R.id.fixed_state_indicator);
        ProgressBar vLoading = (ProgressBar) button.findViewById(R.id.loading_state_indicator);
        vLoading.getIndeterminateDrawable().setColorFilter(interactiveColor, PorterDuff.Mode.MULTIPLY);
        // A download still in progress for this id shows the spinner. Otherwise the fixed
        // indicator's background level is 1 when the file exists locally and 0 when it does not.
        if (FilesLoadController.getInstance().isTaskInProgress(id)) {
            vFixedState.setVisibility(View.GONE);
            vLoading.setVisibility(View.VISIBLE);
        } else {
            vLoading.setVisibility(View.GONE);
            vFixedState.setVisibility(View.VISIBLE);
            vFixedState.getBackground().setLevel(FilesUtils.isPdfFileExists(this, id) ? 1 : 0);
        }
        button.setOnClickListener(onClickListener);
        itemsContainer.addView(button);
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

    /**
     * The layout returned here holds every view that onCreate and initWebView look up.
     */
    @Override
    public int getContentViewId() {
        return R.layout.tourist_details;
    }

    /**
     * These three ids match the youtube layout inflated in setData and are used by the base
     * class's video handling.
     */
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

    /**
     * The id of the main scroll view, supplied to the base class.
     */
    @Override
    protected int getMainScrollId() {
        return R.id.scroll;
    }

    /**
     * Declares that this screen shows PDF entries, which the base class can use for its PDF
     * handling.
     */
    @Override
    public boolean isActivityContainsPdf() {
        return true;
    }

    /**
     * Loads data off the UI thread and applies it on the UI thread. It shares initDataRun with
     * onBackPressed: the flag is set here before loading starts, and setData and hiding the
     * progress bar happen only if the flag is still true when loading ends.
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
        protected void onPostExecute(Void param) {
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }
}
