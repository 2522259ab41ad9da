/*
 * Shows the detail screen for one novelty record, whose id arrives as the "id" intent extra.
 * onCreate resolves the title and the sharing flag, then starts InitDataTask: initData loads the
 * model, tags and location text into fields on a background thread, and setData builds the views
 * from those fields on the UI thread. One shared click listener handles favorites, locations, the
 * report link, sharing and expanding the description, and the favorite toggles write the model
 * straight back to the database. onResume reloads the model once the favorite buttons exist,
 * onBackPressed reports whether the favorite state changed, and a diff update re-checks that the
 * record still exists before reloading or closing.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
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
import be.torlenix.congres.models.mainmodels.NoveltiesModel;
import be.torlenix.congres.sharing.ObjectToShare;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.tasks.BaseAsyncTask;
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

public class NoveltyDetailsActivity extends DetailsYouTubeActivity {

    /**
     * Request code that lets onActivityResult recognise the SelectLocationActivity result; the
     * other launches in this class use 0.
     */
    private static final int REQUEST_SELECT_LOCATION_FOR_FLOOR_MAP = 1854;

    private LayoutInflater inflater;

    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;

    private TextView titleView;

    private Button favoriteAdd;
    private Button favoriteRemove;

    private ImageView image;

    private TextView fullInfoView;
    private ImageView fullDescriptionArrow;

    private String fullInfo;
    private String title;
    private String moreInfo;

    private String locations;
    private String tags;

    private String youtube;

    /**
     * Filled by generateLocations with the location ids of this novelty; its size compared with
     * fictiveLocations decides whether the locations row is coloured and whether tapping it opens
     * a map.
     */
    private HashSet<Integer> locationIDs = new HashSet<>();

    private int id;

    /**
     * fictiveLocations counts cursor rows flagged fictive; notFictiveLocation holds the id of the
     * last non-fictive row seen and is opened directly when exactly one non-fictive location
     * exists.
     */
    private int fictiveLocations;
    private int notFictiveLocation;

    private int interactiveColor;

    /**
     * Favorite state at load time in initData, compared with the current state when leaving the
     * screen.
     */
    private boolean isFavoriteFromStart;

    private NoveltiesModel model;

    private boolean shareEnabled;

    private boolean isDefaultImage;

    /**
     * Expanded state of the description; it is not reset by setData, so a reload after a diff
     * update keeps the text expanded.
     */
    private boolean fullInfoOpen = false;

    /**
     * initDataRun is set in onPreExecute and cleared by onBackPressed; onPostExecute builds the
     * views only while it is still true.
     */
    private boolean initDataRun = false;
    private InitDataTask initDataTask = null;

    public NoveltyDetailsActivity() {
        fictiveLocations = 0;
        notFictiveLocation = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the extra is null or empty, the title falls back to LFUtils.getTitle(13, helper).
        String title = getIntent().getStringExtra("title");

        // Every database use in this class pairs getHelperInternal with releaseHelperInternal in a
        // finally block, so the helper is released even when a query throws.
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(13, helper);
            }

            setTitle(title);

            // Read once here; createShareAndFavorites uses it to decide whether to add the share
            // button.
            shareEnabled = ConfigUnits.getBoolean(helper, "sharingEnabled");

        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);

        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);

        fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);

        // The arrow belongs to the layout and is not rebuilt by setData, so its listener is
        // attached only once.
        fullDescriptionArrow.setOnClickListener(onClickListener);

        inflater = LayoutInflater.from(this);

        // The views above must be looked up first, because setData uses them when the task
        // finishes.
        initDataTask = new InitDataTask();
        initDataTask.safeExecute(new Void[]{});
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
        return R.layout.novelty_details;
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag makes a pending task's onPostExecute skip setData and leave the
        // progress bar as it is.
        if (initDataTask != null) {
            initDataRun = false;
        }

        if (model != null) {
            Intent data = getResultIntent();
            if (data == null) {
                data = new Intent();
            }
            // For example, favorite at start true and now false gives true; the flag is also true
            // whenever model.isVisited() holds, whatever the favorite state.
            data.putExtra("favorite_is_changed",
                    isFavoriteFromStart != model.isFavorite() || model.isVisited());

            // A result intent already returned by getResultIntent is reused and extended rather
            // than replaced.
            setResult(10001, data);
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The buttons exist only after setData has run once, so a resume before the first load
        // finishes does nothing. Later resumes reload the model to pick up favorite changes made
        // on other screens.
        if (favoriteAdd != null && favoriteRemove != null) {

            SQLiteDataHelper helper = getHelperInternal(this);
            try {
                // Replaces the model instance; later favorite clicks and the back-press comparison
                // use this new instance.
                model = helper.getNoveltiesDAO().queryForId(getIntent().getExtras().getInt("id"));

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
     * Runs on the background thread from InitDataTask and only fills fields; no view is touched
     * here.
     */
    private void initData() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            id = getIntent().getExtras().getInt("id");

            model = helper.getNoveltiesDAO().queryForId(id);
            isFavoriteFromStart = model.isFavorite();

            interactiveColor = LFUtils.getInteractiveColor(helper);

            tags = helper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage,
                    id, 13, false);

            fullInfo = model.getFullInfo();
            moreInfo = model.getLink();

            title = model.getTitle();

            youtube = model.getYoutube();

            // Besides returning the text, generateLocations fills locationIDs, fictiveLocations
            // and notFictiveLocation. It acquires its own helper while this one is still held.
            locations = generateLocations();

            // When the novelty uses the configured default image, setData hides the image view
            // instead of loading it.
            isDefaultImage = ConfigUnits.getInt(helper, "imagesDefaultNoveltiesId") == model.getImageId();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }


    /**
     * Runs on the UI thread. Both containers are cleared first so a second run after a diff update
     * does not duplicate rows, and the order of the calls below is the on-screen order of the
     * sections.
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

        if (isDefaultImage) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(image, model.getImageId());
        }

        if (model.getRange() != null) {
            ((TextView) findViewById(R.id.range_text)).setText(model.getRange().getTitle());
            AsyncImageLoader.displayImage((ImageView) findViewById(R.id.range_icon), model.getRange().getImage());
            ((View) findViewById(R.id.range_text).getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) findViewById(R.id.range_text).getParent()).setVisibility(View.GONE);
        }

        if (isVisible(fullInfo)) {

            // Lifting the limit lets the whole text be laid out, so getLineCount in the posted
            // runnable counts every line.
            fullInfoView.setMaxLines(Integer.MAX_VALUE);

            // The runnable runs after layout, when the line count is known.
            fullInfoView.post(new Runnable() {
                @Override
                public void run() {
                    int INITIAL_LINES = 5;

                    // Longer than five lines: collapse to five and show the down arrow, then
                    // re-expand with the up arrow if the text was open before. For example, 8
                    // lines with fullInfoOpen false shows 5 lines and a down arrow.
                    if (fullInfoView.getLineCount() > INITIAL_LINES) {
                        fullInfoView.setMaxLines(INITIAL_LINES);

                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_black));
                        fullDescriptionArrow.setVisibility(View.VISIBLE);

                        if (fullInfoOpen) {
                            fullInfoView.setMaxLines(Integer.MAX_VALUE);

                            fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_black));
                        }

                    } else if (!(fullInfoView.getLineCount() == INITIAL_LINES)) {
                        if (fullDescriptionArrow.getVisibility() == View.VISIBLE) {
                            fullInfoOpen = false;
                            fullDescriptionArrow.setVisibility(View.GONE);
                        }
                    }

                    ((View) fullInfoView.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
                    fullInfoView.setVisibility(View.VISIBLE);
                }
            });

            // INVISIBLE rather than GONE keeps the view in layout so it can be measured, while
            // hiding the full text until the runnable applies the line limit.
            fullInfoView.setVisibility(View.INVISIBLE);

            fullInfoView.setText(fullInfo);

            ViewUtils.setWebUrlPattern(fullInfoView);
            fullInfoView.setLinkTextColor(interactiveColor);
        }

        // Shows the relations of this novelty (item type 13).
        ViewUtils.createItemRelations(this, 0, true, id,
                13,
                4, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, 0, true, id,
                13,
                1, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, 0, true, id,
                13,
                2, inflater, itemsContainer);


        // The divider before the locations and tags rows is added only when at least one of those
        // rows will show.
        if (isVisible(locations) || isVisible(tags)) {
            addDivider(true);
        }



        // The locations row takes the interactive colour only when at least one non-fictive
        // location exists. The listener is attached either way, but onClick ignores the tap when
        // every location is fictive, and a thin divider follows only if a tags row comes next.
        initDetailsButton(locations, R.id.locations, !(locationIDs.size() == fictiveLocations), R.drawable.map, onClickListener, isVisible(tags));
        // Tags get no id, no listener and the default colour.
        initDetailsButton(tags, -1, false, R.drawable.tags, null, false);

        if (isVisible(moreInfo)) {
            addDivider(true);

            createMoreInfo();
        }

        if (isVisible(youtube)) {
            addDivider(true);

            itemsContainer.addView(inflater.inflate(R.layout.youtube, itemsContainer, false));

            instantiateYoutube(youtube);
        }

        // This last divider is always added, even when none of the optional sections showed.
        addDivider(true);

        createShareAndFavorites();
    }

    /**
     * Exactly one of the two favorite buttons is visible at a time.
     */
    private void updateFavoritesButtons() {
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
    }

    /**
     * Assigning favoriteAdd and favoriteRemove here is also what enables the reload in onResume.
     * With weight 1 each, the visible favorite button and the share button share the width, and
     * the GONE button takes no space.
     */
    private void createShareAndFavorites() {
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.button_favorite, onClickListener);

        linearLayout.addView(favoriteAdd, layoutParams);
        linearLayout.addView(favoriteRemove, layoutParams);

        ImageView divider = new ImageView(this);
        divider.setBackgroundColor(getResources().getColor(R.color.background));

        // The 2dp separator and the share button are added only when sharing is enabled.
        if (shareEnabled) {
            linearLayout.addView(divider,
                    new LinearLayout.LayoutParams(LFUtils.getPixelsFromDp(this, 2),
                            LinearLayout.LayoutParams.MATCH_PARENT, 0));

            linearLayout.addView(ViewUtils.createShareButton(this, onClickListener), layoutParams);
        }

        updateFavoritesButtons();
        stickyContainer.addView(linearLayout);
    }

    /**
     * Builds one line per location row, separated by newlines. A first pass checks whether all
     * rows share one floor title, and a second pass records ids and fictive counts and prefixes
     * each line with the floor title only when floors differ. For example, rows (Floor 1, Hall A)
     * and (Floor 2, Hall B) give "Floor 1, Hall A\nFloor 2, Hall B", while two rows on Floor 1
     * give "Hall A\nHall B"; no rows give "".
     */
    private String generateLocations() {
        StringBuilder locationTitles = new StringBuilder();
        locationIDs.clear();
        fictiveLocations = 0;
        notFictiveLocation = 0;
        SQLiteDataHelper helper = getHelperInternal(this);

        Cursor cursor = null;

        // The columns are qualified with table aliases in the query but read back by their bare
        // names through getColumnIndex.
        String[] COLUMNS = new String[] {
                String.format("ILOC.%s", "title"),
                String.format("L.%s", "_id"),
                String.format("L.%s", "fictive"),
                String.format("LLOC.%s", "localizedLocationTitle"),
                String.format("FLOC.%s", "localizedFloorTitle")
        };

        try {

            helper.getFloorsDAO().countOf();

            cursor = helper.getPreparedQueries().getItemLocations(
                    true,
                    13,
                    Global.currentLanguage, model.getId(), -1, true,
                    false, COLUMNS);

            if (cursor.moveToFirst()) {
                String tempFloorTitle = "";
                String floorTitle;

                boolean diffFloors = false;

                do {
                    floorTitle = cursor.getString(cursor.getColumnIndex
                            ("localizedFloorTitle"));

                    // The first row seeds the floor title that the later rows are compared with.
                    if (cursor.getPosition() == 0) {
                        tempFloorTitle = floorTitle;
                    }

                    if (!tempFloorTitle.equals(floorTitle)) {
                        diffFloors = true;
                        break;
                    }

                    tempFloorTitle = floorTitle;

                } while (cursor.moveToNext());

                // Rewinds for the second pass, because the first pass may stop early at the break.
                cursor.moveToFirst();

                do {
                    int tempLoc = cursor.getInt(cursor.getColumnIndex("_id"));

                    locationIDs.add(tempLoc);

                    // A fictive value of 1 is counted; every other row overwrites
                    // notFictiveLocation, so the last non-fictive row wins.
                    if (cursor.getInt(cursor.getColumnIndex("fictive")) == 1) {
                        fictiveLocations += 1;
                    } else {
                        notFictiveLocation = tempLoc;
                    }

                    if (diffFloors) {

                        String title = cursor.getString(cursor.getColumnIndex
                                ("localizedFloorTitle"));

                        locationTitles.append(title).append(", ");
                    }

                    locationTitles.append(cursor.getString(cursor.getColumnIndex
                            ("localizedLocationTitle")));

                    // Newlines go only between entries, never after the last one.
                    if (!cursor.isLast()) {
                        locationTitles.append("\n");
                    }

                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed before the helper is released.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        return locationTitles.toString();
    }

    private void createMoreInfo() {
        // The text colour and the background selector are both looked up with this same style key.
        String styleItemType = String.valueOf(110);

        Button button = new DrawableAlignedButton(this);

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            button.setCompoundDrawablesWithIntrinsicBounds(
                    ViewUtils.getVectorDrawable(this, R.drawable.download_event),
                    null, null, null);

            button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));

            button.setText(getString(R.string.button_rapport));
            button.setTextColor(LFUtils.getFontColor(helper, styleItemType));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));

            LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(
                    helper.getPreparedQueries().getLooknFeelColor(
                            styleItemType, 1)
            ));

            // The id routes taps through the shared onClickListener to its more_info case.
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
     * One listener serves every clickable view in the screen and dispatches on the view id, so
     * each view must carry the id of its case.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            switch (view.getId()) {
                case R.id.favorite_add:
                    // The row is written synchronously on the UI thread, and the button stays
                    // disabled until the write and the button swap are done.
                    view.setEnabled(false);
                    model.setFavorite(true);
                    SQLiteDataHelper helper = getHelperInternal(NoveltyDetailsActivity.this);
                    try {
                        helper.getNoveltiesDAO().update(model);
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    view.setEnabled(true);
                    break;

                case R.id.favorite_remove:
                    view.setEnabled(false);
                    model.setFavorite(false);
                    helper = getHelperInternal(NoveltyDetailsActivity.this);
                    try {
                        helper.getNoveltiesDAO().update(model);
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    view.setEnabled(true);
                    break;

                case R.id.locations:

                    // Nothing happens when every location is fictive.
                    if (locationIDs.size() != fictiveLocations) {
                        ArrayList<Integer> ids = new ArrayList<>(locationIDs.size());
                        ids.addAll(locationIDs);

                        // Exactly one non-fictive location opens its map directly, even when
                        // fictive ones also exist; for example, 3 ids with 2 fictive opens
                        // notFictiveLocation.
                        if (locationIDs.size() - fictiveLocations == 1) {
                            ActivityUnits.openFloorMapActivity(NoveltyDetailsActivity.this, notFictiveLocation);

                        } else if (ids.size() == 1) {
                            ActivityUnits.openFloorMapActivity(NoveltyDetailsActivity.this, ids.get(0));
                        } else if (ids.size() > 1) {
                            // With several ids, a picker gets the full id list and its choice is
                            // handled in onActivityResult.
                            startActivityForResult(new Intent(NoveltyDetailsActivity.this, SelectLocationActivity.class)
                                            .putIntegerArrayListExtra("location_ids", ids),
                                    REQUEST_SELECT_LOCATION_FOR_FLOOR_MAP);
                        }
                    }

                    break;

                case R.id.more_info:
                    // Request code 0 falls to the default case in onActivityResult but still goes
                    // through the updated or removed check there.
                    startActivityForResult(new Intent(NoveltyDetailsActivity.this, WebViewActivity.class)
                            .putExtra("url", moreInfo)
                            .putExtra("title", title), 0);
                    break;

                case R.id.share:
                    // The share payload carries the title, the description and the image, and the
                    // report link is set as the PDF URL.
                    ObjectToShare object = new ObjectToShare(title, fullInfo, null, null, model.getImage());
                    object.setPdfUrl(moreInfo);

                    startActivityForResult(new Intent(NoveltyDetailsActivity.this, ShareActivity.class)
                                    .putExtra("message_object", object)
                                    .putExtra("quickshare", true)
                                    .putExtra("mode", 102),
                            0);
                    break;

                case R.id.full_description_arrow:
                    // Toggles between the five-line limit used in setData and no limit, swapping
                    // the arrow to match.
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
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SELECT_LOCATION_FOR_FLOOR_MAP:
                if (resultCode == RESULT_OK) {
                    // The id falls back to -1 when the extra is missing; the map opens only for
                    // RESULT_OK.
                    ActivityUnits.openFloorMapActivity(this, data.getIntExtra(
                            "selected_location_id", -1));
                }
                break;
            default:
                break;
        }

        // A result marked updated or removed triggers the existence re-check, whatever the request
        // code.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds one icon-and-text row only when the text is non-empty; an id of -1 keeps the layout's
     * own id. The icon drawable is mutated before tinting, so the tint does not reach other users
     * of the same drawable resource.
     */
    private void initDetailsButton(String text, int id, boolean useInteractiveColor, int imageResource,
                                   View.OnClickListener onClickListener, boolean addDivider) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup line = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) line.findViewById(R.id.icon)).setImageResource(imageResource);

            TextView textView = ((TextView) line.findViewById(R.id.text));
            textView.setText(text);

            if (id != -1) {
                textView.setId(id);
            }

            if (onClickListener != null) {
                textView.setOnClickListener(onClickListener);
            }

            if (useInteractiveColor) {
                textView.setTextColor(interactiveColor);
                textView.setLinkTextColor(interactiveColor);

            } else {
                textView.setTextColor(getResources().getColor(R.color.details_button_color));
            }

            DrawableCompat.setTint(((ImageView) line.findViewById(R.id.icon)).getDrawable().mutate(),
                    useInteractiveColor ? interactiveColor : getResources().getColor(R.color.details_button_color));

            itemsContainer.addView(line);

            if (addDivider) {
                addDivider(false);
            }
        }
    }

    /**
     * The full divider with shadow separates sections; the plain one sits between the locations
     * and tags rows.
     */
    private void addDivider(boolean full) {
        itemsContainer.addView(inflater.inflate(full ? R.layout.details_divider_full_with_shadow : R.layout.details_divider,
                itemsContainer, false));
    }

    private boolean isVisible(String value) {
        return !TextUtils.isEmpty(value);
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

    /**
     * Checks in the background whether the novelty still exists for the current language. If it
     * does, the data is reloaded with a fresh InitDataTask; if not, the screen marks itself
     * removed and closes, but only while diffUpdateRun is still true when onPostExecute runs.
     */
    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                diffUpdateRun = true;

                // This background task acquires and releases the helper through OpenHelperManager
                // directly.
                SQLiteDataHelper helper = OpenHelperManager.getHelper(NoveltyDetailsActivity.this, SQLiteDataHelper.class);
                Cursor cursor = null;

                try {

                    Set<Integer> ids = new HashSet<>();
                    ids.add(id);

                    cursor = helper.getPreparedQueries().getNovelties(Global.currentLanguage,
                            false, null, ids, null, null, "_id");

                    // A non-empty cursor means the row still exists; a SQLiteException falls
                    // through to false, which is handled like a removed record.
                    return cursor.getCount() != 0;
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }

                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (diffUpdateRun) {
                    if (result) {
                        // The new task replaces the old reference, and its setData clears and
                        // rebuilds both containers.
                        initDataTask = null;
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute(new Void[]{});
                    } else {
                        setResultRemoved();
                        finish();
                    }
                }
            }
        }.execute();
    }

    /**
     * Shows the progress bar before loading and hides it only after setData has run.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            initDataRun = true;
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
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
