/*
 * Shows one participant's details read from the local SQLite database. onCreate sets the title and
 * finds the views, then starts InitDataTask. On a background thread, initData copies the
 * participant into string fields; setData then builds, on the UI thread, the header, a collapsible
 * description, contact rows, social icons and a sticky favorite bar from those fields. One shared
 * click listener branches on view id to place calls, open links, start email, zoom the image,
 * toggle the description and save favorite changes through the DAO. After a data update,
 * onPerformDiffUpdatedResult checks the participant again and then reloads, navigates away or
 * finishes.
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
import be.torlenix.congres.models.mainmodels.ParticipantModel;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.tasks.BaseAsyncTask;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.CircularImageView;
import be.torlenix.congres.widgets.dialogs.ZoomInImageDialog;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class ParticipantDetailsActivity extends BaseActivity
{
    private LayoutInflater inflater;
    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    /**
     * Null until the first load finishes. initData and onResume each replace it with a fresh DAO
     * read by the "id" extra.
     */
    private ParticipantModel model;
    private CircularImageView image;
    private TextView titleView;
    private LinearLayout companyView;
    private LinearLayout positionView;
    private LinearLayout header;
    private TextView fullInfoView;
    private ImageView fullDescriptionArrow;
    /**
     * Pixel size from a dimension resource, used as padding on the social wrapper and on each
     * social icon.
     */
    private int baseMarginHalf;
    private int interactiveColor;

    /**
     * Read from the "id" extra in initData. It is also passed to the email screen and used as the
     * only participant id in the diff-update query.
     */
    private int id;
    private String title;
    private String company;
    private String position;
    private String fullInfo;
    private String phone;
    private String webSite;
    private String address;
    private String email;
    private String linkedIn;
    private String twitter;
    private String facebook;

    /**
     * Whether the description is expanded. It outlives view rebuilds, so the post-layout runnable
     * in setData can restore the expanded state after a reload.
     */
    private boolean fullInfoOpen = false;
    /**
     * Favorite flag as first loaded. onBackPressed compares against it, and the diff-update query
     * uses it.
     */
    private boolean isFavoriteFromStart;
    /**
     * Set true when a load starts and cleared by onBackPressed. A load that finishes while it is
     * false does not touch the views.
     */
    private boolean initDataRun = false;
    private boolean fromSearchByTag = false;

    /**
     * Both buttons stay null until createFavorites runs inside setData, and onResume uses that to
     * skip its refresh before the first build.
     */
    private Button favoriteAdd;
    private Button favoriteRemove;

    private InitDataTask initDataTask = null;

    private boolean filterMode;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Event id 0 is used here because the model is not loaded yet. setData sets the header
        // again with the participant's real event id.
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header), 0);

        String t = getIntent().getStringExtra("title");

        SQLiteDataHelper helper = getHelperInternal(this);
        try
        {
            // Falls back to a title from LFUtils when the launching intent gave no "title" extra
            // or an empty one.
            if (TextUtils.isEmpty(t))
                t = LFUtils.getTitle(14, helper);

            setTitle(t);
        }
        finally
        {
            // The helper is released in finally, so it is returned even when the title lookup
            // throws.
            if (helper != null)
                releaseHelperInternal();
        }

        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (CircularImageView) findViewById(R.id.image);
        image.setOnClickListener(onClickListener);
        companyView = (LinearLayout) findViewById(R.id.company);
        positionView = (LinearLayout) findViewById(R.id.position);
        // The header is the title's parent layout. Its height drives the action bar animation
        // through getTopImageHeightForAbAnimation.
        header = (LinearLayout) titleView.getParent();
        fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        fullDescriptionArrow.setOnClickListener(onClickListener);
        inflater = LayoutInflater.from(this);

        // Loading is asynchronous, so every data field stays null or default until onPostExecute
        // calls setData.
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }


    @Override
    public void onBackPressed()
    {
        // Clearing the flag makes a load that is still running skip setData when it completes.
        if (initDataTask != null)
            initDataRun = false;

        // A result is set only once a model exists, so pressing back during the first load sets
        // none.
        if (model != null)
        {
            // Reuses the base class's result intent when there is one, so extras already put there
            // are kept.
            Intent i = getResultIntent();

            if (i == null)
                i = new Intent();
            // True only if the flag ended up different. For example, starting unfavorited, then
            // adding and removing, gives false.
            i.putExtra("favorite_is_changed", isFavoriteFromStart != model.isFavorite());
            setResult(10001, i);
        }

        super.onBackPressed();
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // The buttons are null until the first setData, so on the first resume this refresh is
        // skipped.
        if (favoriteAdd != null && favoriteRemove != null)
        {
            SQLiteDataHelper helper = getHelperInternal(this);
            try
            {
                // Reloads the participant so a favorite change made on another screen shows up.
                // Only the favorite buttons are refreshed from it.
                model = helper.getParticipantsDAO().queryForId(getIntent().getExtras().getInt("id"));
                if (model != null)
                    updateFavoritesButtons();
            }
            finally
            {
                if (helper != null)
                    releaseHelperInternal();
            }
        }
    }

    /**
     * Runs on the background thread from InitDataTask. It only fills fields, which setData later
     * turns into views on the UI thread.
     */
    private void initData()
    {
        SQLiteDataHelper helper = getHelperInternal(this);
        try
        {
            Bundle b = getIntent().getExtras();
            id = b.getInt("id");

            filterMode = b.getBoolean("filter_mode", false);
            fromSearchByTag = b.getBoolean("from_search_by_tag", false);

            model = helper.getParticipantsDAO().queryForId(id);
            // Captured once per load as the baseline for detecting a favorite change.
            isFavoriteFromStart = model.isFavorite();

            baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);

            interactiveColor = LFUtils.getInteractiveColor(helper);

            phone = model.getPhoneNumber();
            webSite = model.getWebsite().replaceAll("https?://", "");
            address = model.getAddress();
            email = model.getEmail();
            twitter = model.getTwitterUrl();
            linkedIn = model.getLinkedinUrl();
            facebook = model.getFacebook();
            fullInfo = model.getFullInfo();
            position = model.getPosition();
            company = model.getCompanyName();

            // Optional parts carry their own trailing space. Title "Dr", first name "Ann",
            // insertion "van" and last name "Berg" give "Dr Ann van Berg"; with an empty title and
            // insertion the result is "Ann Berg".
            title = String.format("%s%s %s%s",
                                  TextUtils.isEmpty(model.getNameTitle()) ? "" : String.format("%s ", model.getNameTitle()),
                                  model.getFirstName(),
                                  TextUtils.isEmpty(model.getInsertion()) ? "" : String.format("%s ", model.getInsertion()),
                                  model.getLastName());
        }
        finally
        {
            if (helper != null)
                releaseHelperInternal();
        }
    }

    private void setData()
    {
        // Runs on the UI thread after initData. It can run more than once, because a diff update
        // starts a new InitDataTask.
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header), model.getEventId());
        updateEventId(model.getEventId());

        // Clearing both containers keeps a rebuild from duplicating rows, dividers or the favorite
        // bar.
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        if (isVisible(title))
            titleView.setText(title);

        else
            titleView.setVisibility(View.GONE);

        image.setBorderColor(getResources().getColor(R.color.action_bar_and_top_cel));
        image.setBorderWidth(LFUtils.getPixelsFromDp(this, 2));
        AsyncImageLoader.displayImage(image, model.getImageId());

        if (isVisible(company))
        {
            ((TextView) companyView.findViewById(R.id.text)).setText(company);
            ImageView companyIcon = ((ImageView) companyView.findViewById(R.id.icon));
            companyIcon.setImageResource(R.drawable.company);
            // mutate() gives this icon its own drawable state, so the tint does not spread to
            // other views that share the same resource.
            DrawableCompat.setTint(companyIcon.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));
            companyView.findViewById(R.id.arrow).setVisibility(View.GONE);
            companyView.setVisibility(View.VISIBLE);
        }

        else
            companyView.setVisibility(View.GONE);

        if (isVisible(position))
        {
            ((TextView) positionView.findViewById(R.id.text)).setText(position);
            ImageView companyIcon = ((ImageView) positionView.findViewById(R.id.icon));
            companyIcon.setImageResource(R.drawable.position_white);
            DrawableCompat.setTint(companyIcon.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));
            positionView.findViewById(R.id.arrow).setVisibility(View.GONE);
            positionView.setVisibility(View.VISIBLE);
        }

        else
            positionView.setVisibility(View.GONE);

        // The text is laid out at full height and hidden. The posted runnable reads the real line
        // count after layout and decides whether to collapse it.
        if (isVisible(fullInfo))
        {
            fullInfoView.setMaxLines(Integer.MAX_VALUE);
            fullInfoView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Text longer than five lines is cut to five with a down arrow; for example,
                    // eight lines show five. If the user had expanded it before a rebuild, it
                    // opens again with an up arrow.
                    if (fullInfoView.getLineCount() > 5)
                    {
                        fullInfoView.setMaxLines(5);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_black));
                        fullDescriptionArrow.setVisibility(View.VISIBLE);

                        if (fullInfoOpen)
                        {
                            fullInfoView.setMaxLines(Integer.MAX_VALUE);
                            fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_black));
                        }
                    }

                    else if (fullInfoView.getLineCount() != 5 && (fullDescriptionArrow.getVisibility() == View.VISIBLE))
                    {
                        // Shorter text hides an arrow left visible by an earlier build and resets
                        // the expanded state.
                        fullInfoOpen = false;
                        fullDescriptionArrow.setVisibility(View.GONE);
                    }

                    ((View)fullInfoView.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
                    fullInfoView.setVisibility(View.VISIBLE);
                }
            });
            // Keeps the untrimmed text from showing before the runnable has collapsed it.
            fullInfoView.setVisibility(View.INVISIBLE);
            fullInfoView.setText(fullInfo);
            ViewUtils.setWebUrlPattern(fullInfoView);
            fullInfoView.setLinkTextColor(interactiveColor);
        }

        // A full divider opens the contact group only when at least one of website, phone or
        // address exists.
        if (isVisible(webSite) || isVisible(phone) || isVisible(address))
            addDivider(true);

        // The last argument adds a thin divider after a row only if another contact row follows.
        // With a website and an address but no phone, one divider sits between them.
        initDetailsButton(webSite, R.id.website, true, R.drawable.web, onClickListener, isVisible(phone) || isVisible(address));
        initDetailsButton(phone, R.id.telephone, true, R.drawable.phone, onClickListener, isVisible(address));
        // The address row gets no id and no listener, so clicking it does nothing.
        initDetailsButton(address, -1, false, R.drawable.address, null, false);

        if (isVisible(email) || isVisible(linkedIn) || isVisible(twitter) || isVisible(facebook))
        {
            addDivider(true);
            createSocials();
        }

        // The full divider goes into the scrolling items, while the favorite bar itself goes into
        // the sticky container.
        addDivider(true);
        createFavorites();

        updateActionBarAlpha();
    }


    private void updateFavoritesButtons()
    {
        // Exactly one of the two buttons is visible at any time, chosen by the model's current
        // favorite flag.
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
    }


    private void createSocials()
    {
        // A LinearLayout defaults to horizontal, so the icons form one row in the order email,
        // LinkedIn, Twitter, Facebook.
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        wrapper.setBackgroundColor(getResources().getColor(R.color.white));

        if (isVisible(email))
            wrapper.addView(createSocial(R.id.email, R.drawable.ic_details_email));

        if (isVisible(linkedIn))
            wrapper.addView(createSocial(R.id.linkedin, R.drawable.ic_details_linkedin));

        if (isVisible(twitter))
            wrapper.addView(createSocial(R.id.twitter, R.drawable.ic_details_twitter));

        if (isVisible(facebook))
            wrapper.addView(createSocial(R.id.facebook, R.drawable.ic_details_facebook));

        itemsContainer.addView(wrapper);
    }


    private ImageView createSocial(int id, int imageResource)
    {
        ImageView i = new ImageView(this);
        // The id is what the shared click listener switches on to pick this icon's action.
        i.setId(id);
        i.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        i.setImageResource(imageResource);
        i.setOnClickListener(onClickListener);

        return i;
    }


    private void createFavorites()
    {
        LinearLayout wrapper = new LinearLayout(this);
        // Both buttons get weight 1, and only one is ever visible, so the visible one fills the
        // full width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.button_favorite, onClickListener);
        wrapper.addView(favoriteAdd, params);
        wrapper.addView(favoriteRemove, params);

        SQLiteDataHelper helper = getHelperInternal(this);
        try
        {
            wrapper.setBackgroundColor(helper.getPreparedQueries().getLooknFeelColor(String.valueOf(105), 1));
        }
        finally
        {
            if (helper != null)
                releaseHelperInternal();
        }
        // Must come after both buttons exist, because updateFavoritesButtons uses both of them.
        updateFavoritesButtons();

        stickyContainer.addView(wrapper);
    }


    private void initDetailsButton(String text, int id, boolean useInteractiveColor, int imageResource, View.OnClickListener onClickListener,
                                   boolean addDivider)
    {
        // Empty or null text adds nothing, not even the trailing divider.
        if (!TextUtils.isEmpty(text))
        {
            ViewGroup v = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) v.findViewById(R.id.icon)).setImageResource(imageResource);

            TextView t = ((TextView) v.findViewById(R.id.text));
            t.setText(text);
            // An id of -1 keeps the id from the inflated layout, so the click listener does not
            // recognize that row.
            if (id != -1)
                t.setId(id);
            if (onClickListener != null)
                t.setOnClickListener(onClickListener);
            if (useInteractiveColor)
            {
                t.setTextColor(interactiveColor);
                t.setLinkTextColor(interactiveColor);
            }

            else
                t.setTextColor(getResources().getColor(R.color.details_button_color));

            // The icon gets the same color as the text: the interactive color for clickable rows,
            // the plain details color otherwise.
            DrawableCompat.setTint(((ImageView) v.findViewById(R.id.icon)).getDrawable().mutate(),
                                   useInteractiveColor ? interactiveColor : getResources().getColor(R.color.details_button_color));

            itemsContainer.addView(v);
            if (addDivider)
                addDivider(false);
        }
    }


    private void addDivider(boolean full)
    {
        // true inflates the full-width divider with a shadow that separates groups; false inflates
        // the thin divider between rows.
        itemsContainer.addView(inflater.inflate(full ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }


    private boolean isVisible(String s)
    {
        // Null and empty strings both count as absent.
        return !TextUtils.isEmpty(s);
    }


    /**
     * Runs initData off the UI thread and setData on it. The progress bar shows from start until
     * the views are built.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            initDataRun = true;
            updateProgressBarVisibility(true);
        }


        @Override
        protected Void doInBackground(Void... params)
        {
            initData();

            return null;
        }


        @Override
        protected void onPostExecute(Void param)
        {
            // When back was pressed during the load, the result is dropped and the progress bar is
            // left as it is.
            if (initDataRun)
            {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }


    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // A helper is taken and released on every click, although only the favorite branches
            // use it.
            SQLiteDataHelper helper = getHelperInternal(ParticipantDetailsActivity.this);
            try
            {
                switch (v.getId())
                {
                    case R.id.image:
                        // An image id of -1 means there is nothing to zoom.
                        if ((model != null) && (model.getImageId() != -1))
                            new ZoomInImageDialog(ParticipantDetailsActivity.this, model.getImageId(), image, null);
                        break;

                    case R.id.telephone:
                        ActivityUnits.makeCall(ParticipantDetailsActivity.this, phone);
                        break;

                    case R.id.website:
                        ActivityUnits.goToWebSite(ParticipantDetailsActivity.this, webSite);
                        break;

                    case R.id.full_description_arrow:
                        if (fullInfoOpen)
                        {
                            fullInfoView.setMaxLines(5);
                            fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_black));
                        }

                        else
                        {
                            fullInfoView.setMaxLines(Integer.MAX_VALUE);
                            fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_black));
                        }

                        // Flips after the views change, so the state matches the arrow now shown.
                        fullInfoOpen = !fullInfoOpen;
                        break;

                    case R.id.email:
                        // Passes the participant id, not the address, to the email screen.
                        startActivityForResult(new Intent(ParticipantDetailsActivity.this, SendEmailActivity.class)
                                                       .putExtra("id", id)
                                                       .putExtra("action_type", 14), 0);
                        break;

                    case R.id.favorite_add:
                        // The button is disabled while the synchronous DAO update runs and enabled
                        // again afterwards.
                        v.setEnabled(false);
                        model.setFavorite(true);
                        // Saved at once. onBackPressed later reports whether the final value
                        // differs from isFavoriteFromStart.
                        helper.getParticipantsDAO().update(model);
                        updateFavoritesButtons();
                        v.setEnabled(true);
                        break;

                    case R.id.favorite_remove:
                        v.setEnabled(false);
                        model.setFavorite(false);
                        helper.getParticipantsDAO().update(model);
                        updateFavoritesButtons();
                        v.setEnabled(true);
                        break;

                    case R.id.facebook:
                        ActivityUnits.goToWebSite(ParticipantDetailsActivity.this, facebook);
                        break;

                    case R.id.twitter:
                        ActivityUnits.goToWebSite(ParticipantDetailsActivity.this, twitter);
                        break;

                    case R.id.linkedin:
                        ActivityUnits.goToWebSite(ParticipantDetailsActivity.this, linkedIn);
                        break;
                }
            }
            finally
            {
                if (helper != null)
                    releaseHelperInternal();
            }
        }
    };


    @Override
    protected void onPerformDiffUpdatedResult()
    {
        super.onPerformDiffUpdatedResult();

        // The background check returns three outcomes: null when the event is gone, false when the
        // participant should leave this screen, and true when it should reload.
        new BaseAsyncTask<Boolean>()
        {
            @Override
            protected java.lang.Boolean doInBackground(Void... params)
            {
                // Sets the inherited diffUpdateRun flag, and onPostExecute acts only while that
                // flag is still set.
                diffUpdateRun = true;
                // Uses its own OpenHelperManager helper, released in finally together with the
                // cursor.
                SQLiteDataHelper helper = OpenHelperManager.getHelper(ParticipantDetailsActivity.this, SQLiteDataHelper.class);

                Cursor cursor = null;
                try
                {
                    int eventId = model.getEventId();

                    // An event id of 0 skips the availability check.
                    if (eventId != 0 && !helper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId))
                        return null; /* The event is no longer available */

                    Set<Integer> participantId = new HashSet<Integer>();
                    Set<Integer> tagsIds = null;
                    participantId.add(id);

                    // When opened from a tag search, the checked tag ids from the intent narrow
                    // the tag query.
                    if (fromSearchByTag)
                    {
                        tagsIds = new HashSet<Integer>();
                        tagsIds.addAll(getIntent().getIntegerArrayListExtra("checked_tags_ids"));
                    }

                    // Applies only in filter mode. An empty tag result for this participant means
                    // it no longer matches.
                    if (filterMode && helper.getPreparedQueries().tagsByActionType(14,
                                                                                   participantId,
                                                                                   tagsIds,
                                                                                   0,
                                                                                   false,
                                                                                   Global.currentLanguage,
                                                                                   !fromSearchByTag,
                                                                                   false,
                                                                                   false).isEmpty())
                        /* The participant no longer matches the active tag filter */
                        return false;

                    // The query is limited to this participant's id with the event, in-event flag
                    // and starting favorite flag. Any matching row means it still belongs here.
                    cursor = helper.getPreparedQueries().getParticipants(Global.currentLanguage,
                                                                         eventId,
                                                                         model.isInEvent(),
                                                                         isFavoriteFromStart,
                                                                         participantId,
                                                                         null,
                                                                         null,
                                                                         "_id");

                    return cursor.getCount() != 0;
                }
                catch (SQLiteException e)
                {
                    // A database error counts as "not found", so the activity finishes as removed.
                    e.printStackTrace();
                    return false;
                }
                finally
                {
                    if (helper != null)
                        OpenHelperManager.releaseHelper();

                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            }

            @Override
            protected void onPostExecute(Boolean newDataExists)
            {
                super.onPostExecute(newDataExists);

                if (diffUpdateRun)
                {
                    if (newDataExists == null)
                    {
                        // clear_top_flag is passed in the bundle for the module navigation that
                        // follows.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("clear_top_flag", true);

                        ActivityUnits.goToModuleByActionType(27, ParticipantDetailsActivity.this, "", bundle);
                    }

                    else if (newDataExists)
                    {
                        initDataTask = null;
                        // A new task object is created for the reload and then started.
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute();
                    }

                    else
                    {
                        // Marks the result as removed before closing, so the calling screen can
                        // react.
                        setResultRemoved();
                        finish();
                    }
                }
            }
        }.execute();
    }


    @Override
    public boolean isSomeDetailsActivity ()
    {
        return true;
    }


    @Override
    public int getContentViewId()
    {
        return R.layout.speaker_details;
    }


    @Override
    public boolean isHidingActionBar()
    {
        return true;
    }


    @Override
    public int getTopImageHeightForAbAnimation()
    {
        // header is assigned in onCreate, so this depends on onCreate having run.
        return header.getHeight();
    }
}
