/*
 * Shows one speaker's details screen and lets the user mark the speaker as a favorite. onCreate
 * wires the views and starts InitDataTask, which reads the speaker row and its related strings in
 * the background and then builds the rows on the main thread through setData. Fields filled by
 * initData are shared with setData, the click listener and the diff-update task, so every
 * view-building method assumes initData has finished. When another screen reports an update or
 * removal, onPerformDiffUpdatedResult rechecks whether the speaker is still visible and then
 * reloads, leaves for another module, or closes the screen.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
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
import be.torlenix.congres.models.mainmodels.SpeakerModel;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.CircularImageView;
import be.torlenix.congres.widgets.dialogs.ZoomInImageDialog;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class SpeakerDetailsActivity extends BaseActivity {

    private ViewGroup itemsContainer, stickyContainer;
    private TextView titleView, fullInfoView;
    private CircularImageView image;
    private LayoutInflater inflater;
    private String title, phone, webSite, address, tags, email, twitter, linkedIn,
            fullInfo, position, company;
    private ImageView fullDescriptionArrow;
    private LinearLayout companyView, positionView, header;
    /**
     * isFavoriteFromStart keeps the favorite flag read at load time, so onBackPressed can report
     * whether it changed while the screen was open.
     */
    private boolean isFavoriteFromStart, fromSearchByTag = false, isInEvent, filterMode, fullInfoOpen = false;
    private int interactiveColor, baseMarginHalf, eventId, id;
    private SpeakerModel model;
    private Button favoriteAdd, favoriteRemove;
    /**
     * Set by InitDataTask.onPreExecute and cleared by onBackPressed; onPostExecute builds views
     * only while it is still true.
     */
    private boolean initDataRun = false;
    private InitDataTask initDataTask = null;

    @Override
    public int getContentViewId() {
        return R.layout.speaker_details;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header), 0);
        // The intent title wins, and LFUtils.getTitle supplies one only when the extra is missing
        // or empty.
        String title = getIntent().getStringExtra("title");
        // Each getHelperInternal call in this class is paired with releaseHelperInternal in a
        // finally block, so the helper is released even when a query throws.
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            title = TextUtils.isEmpty(title) ? LFUtils.getTitle(4, helper) : title;
            setTitle(title);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // Set reference to views
        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (CircularImageView) findViewById(R.id.image);
        image.setOnClickListener(onClickListener);
        companyView = (LinearLayout) findViewById(R.id.company);
        positionView = (LinearLayout) findViewById(R.id.position);
        // header is the title's parent layout, and getTopImageHeightForAbAnimation reads its
        // height, so that method needs onCreate to have run first.
        header = (LinearLayout) titleView.getParent();
        fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        fullDescriptionArrow.setOnClickListener(onClickListener);
        inflater = LayoutInflater.from(this);
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any update or removal result, for example coming back from SendEmailActivity, makes the
        // screen check whether the speaker is still valid.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    public void onBackPressed() {
        if (initDataTask != null) {
            // Clearing the flag makes a still-running InitDataTask skip setData when it finishes.
            initDataRun = false;
        }
        if (model != null) {
            Intent intent = getResultIntent();
            if (intent == null) {
                intent = new Intent();
            }
            // The extra is true only when the favorite flag now differs from the value loaded at
            // start; toggling twice yields false.
            intent.putExtra("favorite_is_changed", isFavoriteFromStart != model.isFavorite());
            setResult(10001, intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both buttons exist only after createFavorites has run inside setData, so before the
        // first load this refresh is skipped.
        if (favoriteAdd != null && favoriteRemove != null) {
            SQLiteDataHelper helper = getHelperInternal(this);
            try {
                // Re-reading the row makes the buttons match the stored favorite flag, which may
                // have changed while this screen was paused.
                model = helper.getSpeakersDAO().queryForId(id);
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
        return header.getHeight();
    }

    @Override
    public boolean isActivityContainsPdf() {
        return true;
    }

    /**
     * Runs on the background thread of InitDataTask; it only fills fields and touches no views.
     */
    private void initData() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            final Bundle extras = getIntent().getExtras();
            id = extras.getInt("id");
            filterMode = extras.getBoolean("filter_mode", false);
            fromSearchByTag = extras.getBoolean("from_search_by_tag", false);
            // If no row matches the id, model is null, the next line throws, and the catch below
            // swallows it, leaving model null so onPostExecute finishes the activity.
            model = helper.getSpeakersDAO().queryForId(id);
            eventId = model.getEventId();
            isInEvent = model.isInEvent();
            isFavoriteFromStart = model.isFavorite();
            baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
            interactiveColor = LFUtils.getInteractiveColor(helper);
            phone = model.getPhoneNumber();
            webSite = model.getWebsite().replaceAll("https?://", "");
            address = model.getAddress();
            tags = helper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, id, 4, false);
            email = model.getEmail();
            twitter = model.getTwitterUrl();
            linkedIn = model.getLinkedinUrl();
            fullInfo = model.getFullInfo();
            position = model.getPosition();
            company = model.getCompanyName();
            // Joins optional parts, each with its own trailing space: title "Dr", first "Ann",
            // insertion "van", last "Berg" gives "Dr Ann van Berg". An empty first name still
            // leaves the fixed space from the format.
            title = String.format(
                    "%s%s %s%s", TextUtils.isEmpty(model.getNameTitle()) ? "" : String.format("%s ", model.getNameTitle()),
                    (TextUtils.isEmpty(model.getFirstName()) ? "" : model.getFirstName()), TextUtils.isEmpty(model.getInsertion()) ? "" : String.format("%s ", model.getInsertion()),
                    model.getLastName());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Runs on the main thread after initData; it can run more than once, since a diff update
     * starts a fresh InitDataTask.
     */
    private void setData() {
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header), eventId);
        updateEventId(eventId);
        // Both containers are emptied first, so a reload does not add a second copy of every row.
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();
        if (isVisible(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        image.setBorderColor(getResources().getColor(R.color.action_bar_and_top_cel));
        image.setBorderWidth(LFUtils.getPixelsFromDp(this, 2));
        AsyncImageLoader.displayImage(image, model.getImageId());

        if (isVisible(company)) {
            ((TextView) companyView.findViewById(R.id.text)).setText(company);
            ImageView companyIcon = ((ImageView) companyView.findViewById(R.id.icon));
            companyIcon.setImageResource(R.drawable.company);
            DrawableCompat.setTint(companyIcon.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));
            companyView.findViewById(R.id.arrow).setVisibility(View.GONE);
            companyView.setVisibility(View.VISIBLE);
        } else {
            companyView.setVisibility(View.GONE);
        }
        if (isVisible(position)) {
            ((TextView) positionView.findViewById(R.id.text)).setText(position);
            ImageView companyIcon = ((ImageView) positionView.findViewById(R.id.icon));
            companyIcon.setImageResource(R.drawable.position_white);
            DrawableCompat.setTint(companyIcon.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));
            positionView.findViewById(R.id.arrow).setVisibility(View.GONE);
            positionView.setVisibility(View.VISIBLE);
        } else {
            positionView.setVisibility(View.GONE);
        }
        // When the text is empty, fullInfoView keeps its layout state and the collapse logic is
        // skipped.
        if (isVisible(fullInfo)) {
            // The limit is lifted before layout so getLineCount inside the posted runnable reports
            // the full length of the text.
            fullInfoView.setMaxLines(Integer.MAX_VALUE);
            // The runnable runs after the view is laid out, when the line count is known. With 8
            // lines the view collapses to 5 and shows a down arrow, or stays fully open with an up
            // arrow if the user had expanded it before a reload.
            fullInfoView.post(new Runnable() {
                @Override
                public void run() {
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
                    ((View) fullInfoView.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
                    fullInfoView.setVisibility(View.VISIBLE);
                }
            });
            // The view stays INVISIBLE, keeping its layout space, until the runnable has applied
            // the line limit, so the uncollapsed text never flashes.
            fullInfoView.setVisibility(View.INVISIBLE);
            fullInfoView.setText(fullInfo);
            ViewUtils.setWebUrlPattern(fullInfoView);
            fullInfoView.setLinkTextColor(interactiveColor);
        }

        // The order of these four calls sets the order of the related-item sections in
        // itemsContainer.
        ViewUtils.createItemRelations(this, eventId, false, id, 1, 4, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, false, id, 13, 4, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, false, id, 2, 4, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, false, id, 71, 4, inflater, itemsContainer);

        // One full divider opens the contact group only when at least one of its four rows will be
        // shown.
        if (isVisible(webSite) || isVisible(phone) || isVisible(address) || isVisible(tags)) {
            addDivider(true);
        }
        // The last argument is true only when a later row in this group is visible, so thin
        // dividers fall only between shown rows. With only the website and tags set, the website
        // row gets a divider and the tags row does not.
        initDetailsButton(webSite, R.id.website, true, R.drawable.web, onClickListener, isVisible(phone) || isVisible(address) || isVisible(tags));
        initDetailsButton(phone, R.id.telephone, true, R.drawable.phone, onClickListener, isVisible(address) || isVisible(tags));
        // Address and tags get no id and no listener, so they are plain, non-clickable rows.
        initDetailsButton(address, -1, false, R.drawable.address, null, isVisible(tags));
        initDetailsButton(tags, -1, false, R.drawable.tags, null, false);
        if (isVisible(email) || isVisible(linkedIn) || isVisible(twitter)) {
            addDivider(true);
            createSocials();
        }
        createFavorites();
        updateActionBarAlpha();
    }


    /**
     * Exactly one of the two buttons is visible at a time, picked by the model's current favorite
     * flag.
     */
    private void updateFavoritesButtons() {
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds one horizontal row holding icons only for the contact channels that have a value, in
     * the order email, LinkedIn, Twitter.
     */
    private void createSocials() {
        LinearLayout view = new LinearLayout(this);
        view.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        view.setBackgroundColor(getResources().getColor(R.color.white));
        ImageView button;
        if (isVisible(email)) {
            button = createSocial(R.id.email, R.drawable.ic_details_email);
            view.addView(button);
        }
        if (isVisible(linkedIn)) {
            button = createSocial(R.id.linkedin, R.drawable.ic_details_linkedin);
            view.addView(button);
        }
        if (isVisible(twitter)) {
            button = createSocial(R.id.twitter, R.drawable.ic_details_twitter);
            view.addView(button);
        }
        itemsContainer.addView(view);
    }

    /**
     * The given view id is what the shared onClickListener switches on to pick the action.
     */
    private ImageView createSocial(int viewId, int imgId) {
        ImageView button = new ImageView(this);
        button.setId(viewId);
        button.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        button.setImageResource(imgId);
        button.setOnClickListener(onClickListener);
        return button;
    }

    private void createFavorites() {
        LinearLayout layout = new LinearLayout(this);
        // Both buttons share weight 1, and since only one is visible at a time, the visible one
        // fills the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.button_favorite, onClickListener);
        layout.addView(favoriteAdd, params);
        layout.addView(favoriteRemove, params);
        ImageView divider = new ImageView(this);
        divider.setBackgroundColor(getResources().getColor(R.color.background));
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            layout.setBackgroundColor(helper.getPreparedQueries().getLooknFeelColor(String.valueOf(105), 1));
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // Called after both buttons exist, so the correct one is shown before the row is attached.
        updateFavoritesButtons();
        stickyContainer.addView(layout);
    }

    /**
     * One listener serves every clickable view on the screen and dispatches on the view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SQLiteDataHelper helper = getHelperInternal(SpeakerDetailsActivity.this);
            try {
                switch (view.getId()) {
                    case R.id.website:
                        ActivityUnits.goToWebSite(SpeakerDetailsActivity.this, webSite);
                        break;
                    case R.id.telephone:
                        ActivityUnits.makeCall(SpeakerDetailsActivity.this, phone);
                        break;
                    case R.id.email:
                        Intent intent = new Intent(SpeakerDetailsActivity.this, SendEmailActivity.class);
                        intent.putExtra("id", id);
                        intent.putExtra("action_type", 14);
                        // Started for a result, so its return goes through onActivityResult and
                        // may trigger a diff update.
                        startActivityForResult(intent, 0);
                        break;
                    case R.id.twitter:
                        ActivityUnits.goToWebSite(SpeakerDetailsActivity.this, twitter);
                        break;
                    case R.id.linkedin:
                        ActivityUnits.goToWebSite(SpeakerDetailsActivity.this, linkedIn);
                        break;
                    case R.id.favorite_add:
                        // The button is disabled while the favorite flag is written to the
                        // database and the buttons are swapped.
                        view.setEnabled(false);
                        model.setFavorite(true);
                        helper.getSpeakersDAO().update(model);
                        updateFavoritesButtons();
                        view.setEnabled(true);
                        break;
                    case R.id.favorite_remove:
                        view.setEnabled(false);
                        model.setFavorite(false);
                        helper.getSpeakersDAO().update(model);
                        updateFavoritesButtons();
                        view.setEnabled(true);
                        break;
                    case R.id.image:
                        // An image id of -1 means no image, so tapping it opens no zoom dialog.
                        if (model != null && model.getImageId() != -1) {
                            new ZoomInImageDialog(SpeakerDetailsActivity.this, model.getImageId(), image, null);
                        }
                        break;
                    case R.id.full_description_arrow:
                        // Switches between 5 lines with a down arrow and unlimited lines with an
                        // up arrow; fullInfoOpen is kept so a reload can restore the expanded
                        // state.
                        if (fullInfoOpen) {
                            fullInfoView.setMaxLines(5);
                            fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_black));
                        } else {
                            fullInfoView.setMaxLines(Integer.MAX_VALUE);
                            fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_black));
                        }
                        fullInfoOpen = fullInfoOpen ? false : true;
                        break;
                }
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }
    };


    /**
     * Adds nothing when text is empty. An id of -1 leaves the text view without an id, and a null
     * listener leaves it non-clickable.
     */
    private void initDetailsButton(String text, int id, boolean useInteractiveColor, int iconResId, View.OnClickListener onClickListener, boolean addDivider) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup detailsButton = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) detailsButton.findViewById(R.id.icon)).setImageResource(iconResId);
            TextView textView = ((TextView) detailsButton.findViewById(R.id.text));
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
            // mutate gives the icon its own drawable state, so the tint does not spread to other
            // users of the same resource.
            DrawableCompat.setTint(((ImageView) detailsButton.findViewById(R.id.icon)).getDrawable().mutate(), useInteractiveColor ? interactiveColor : getResources().getColor(R.color.details_button_color));
            itemsContainer.addView(detailsButton);
            if (addDivider) {
                addDivider(false);
            }
        }
    }

    /**
     * full picks the wider divider with a shadow used between groups; otherwise the thin divider
     * between rows is used.
     */
    private void addDivider(boolean full) {
        itemsContainer.addView(inflater.inflate(full ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }

    private boolean isVisible(String value) {
        return !TextUtils.isEmpty(value);
    }

    /**
     * Loads the data off the main thread and applies it on the main thread, showing the progress
     * bar in between.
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
                // A null model means the speaker could not be loaded, so the screen closes instead
                // of showing empty rows.
                if (model == null) {
                    finish();
                    return;
                }
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // The result has three outcomes: null when the speaker's event is no longer available,
        // false when the speaker is filtered out, missing or a query failed, and true when it
        // still exists.
        AsyncTaskCompat<Void, Void, Boolean> diffUpdateTask = new AsyncTaskCompat<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // diffUpdateRun is set here and read in onPostExecute, which acts only while it is
                // still true.
                diffUpdateRun = true;
                SQLiteDataHelper helper = getHelperInternal(SpeakerDetailsActivity.this);
                Cursor currentModuleCursor = null;
                try {
                    if (isInEvent && !helper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId)) {
                        return null;
                    }
                    Set<Integer> searchIds = new HashSet<>();
                    Set<Integer> tagsIds = null;
                    searchIds.add(id);
                    // When the screen was opened from a tag search, the tags checked there are
                    // reused so the same filter is applied.
                    if (fromSearchByTag) {
                        tagsIds = new HashSet<>();
                        tagsIds.addAll(getIntent().getIntegerArrayListExtra("checked_tags_ids"));
                    }
                    // In filter mode, an empty tag-filter result for this single id means the
                    // speaker no longer matches, so it counts as removed.
                    if (filterMode && helper.getPreparedQueries().tagsByActionType(4, searchIds, tagsIds, eventId, isInEvent, Global.currentLanguage, !fromSearchByTag, false, false).isEmpty()) {
                        return false;
                    }
                    // The query is limited to this one id; a count of 0 means the speaker is gone
                    // from the current lists.
                    currentModuleCursor = helper.getPreparedQueries().getSpeakers(Global.currentLanguage, eventId, isInEvent, model.isFavorite(), searchIds, null, null, "_id");
                    return currentModuleCursor.getCount() != 0;
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                    if (currentModuleCursor != null && !currentModuleCursor.isClosed()) {
                        currentModuleCursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean isAllValid) {
                super.onPostExecute(isAllValid);
                if (diffUpdateRun) {
                    // When the event is unavailable, the app jumps to the module for action type
                    // 27 with the clear-top flag rather than showing stale data.
                    if (isAllValid == null) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("clear_top_flag", true);
                        ActivityUnits.goToModuleByActionType(27, SpeakerDetailsActivity.this, "", bundle);
                    } else if (isAllValid) {
                        // A new InitDataTask is created for the reload, which re-runs initData and
                        // setData from scratch.
                        initDataTask = null;
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute();
                    } else {
                        // The removal is reported to the caller through the result, and model is
                        // cleared so onBackPressed-style result code is not written.
                        setResultRemoved();
                        model = null;
                        finish();
                    }
                }
            }
        };
        diffUpdateTask.safeExecute();
    }
}
