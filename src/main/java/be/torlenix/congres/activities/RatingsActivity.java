/*
 * Lets the user rate one item on several criteria in a single screen. setData turns each cursor
 * row of the ratings query for the current language, item id and action type into a white block
 * with a bold title and its own row of stars, separated by dividers. Every star tap is saved to
 * the database at once through setRating, so the chosen values live there rather than in fields,
 * and setRating with 0 reloads them whenever the screen is built. Send checks that every id in
 * ratingsIds has a non-zero saved value before SendRatingsTask sends the item id, action type,
 * comment and ids; an OK result finishes with RESULT_OK.
 */
package be.torlenix.congres.activities;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.RequestResult;
import be.torlenix.congres.models.mainmodels.LabelsModel;
import be.torlenix.congres.tasks.SendRatingsTask;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.StarView;

import java.util.HashSet;

/**
 * For rating many items in one Activity
 */
public class RatingsActivity extends BaseActivity {

    public static final String ARG_ACTION_TYPE = "action_type";

    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private EditText editText;
    private String title;
    private int actionType;
    private int itemId;
    private LayoutInflater inflater;
    private int ratingActiveColor;
    private int ratingInActiveColor;
    /**
     * A star's tag is its 1-based position plus this offset, so star 3 is tagged 1000003 and the
     * click handler subtracts it again; the scheme relies on rating ids never reaching that range.
     */
    private int starsTagAdditional = 1000000;//added to star tags so they differ from rating ids
    //hash set of rating ids (not rate!)
    private HashSet<Integer> ratingsIds = new HashSet<Integer>();

    @Override
    public int getContentViewId() {
        return R.layout.ratings_activity;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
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
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard closed on open even though the screen has a comment field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // getExtras returns null when no extras were passed, so callers must pass them; a missing
        // "id" or action type reads as 0.
        Bundle b = getIntent().getExtras();
        itemId = b.getInt("id");
        actionType = b.getInt(ARG_ACTION_TYPE);
        title = b.getString("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            setTitle(getString(R.string.rating_title));
        } finally {
            if (helper != null)
                releaseHelperInternal();
        }

        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);

        editText = (EditText) findViewById(R.id.edit_text);

        ((TextView)findViewById(R.id.rating_item_title)).setText(title);

        String description  = LabelsModel.getLabel(helper, "Rating_Description");
        // The description view is only filled and shown when the label has text.
        if (!TextUtils.isEmpty(description)) {
            TextView ratingDescription = (TextView) findViewById(R.id.rating_description);
            ratingDescription.setText(description);
            ratingDescription.setVisibility(View.VISIBLE);
        }

        inflater = LayoutInflater.from(this);

        ratingActiveColor = getResources().getColor(R.color.rating_active);
        ratingInActiveColor = getResources().getColor(R.color.favorite_list_inactive);

        setData();
    }

    private void setData() {
        // Clearing views and the id set first keeps a repeated call from doubling the blocks or
        // keeping stale ids.
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();
        ratingsIds = new HashSet<Integer>();

        SQLiteDataHelper helper = getHelperInternal(this);
        Cursor c = null;
        try {

            // The id column is read back below under the name "_id".
            String[] columns = new String[] { "starsCount", "title", "R._id" };

            c = helper.getPreparedQueries().getRatings(Global.currentLanguage, itemId, actionType, columns);

            // On an empty result no blocks or dividers are added and ratingsIds stays empty, so
            // send does nothing.
            if (c.moveToFirst()) {

                addDivider(true);

                LinearLayout.LayoutParams itemParams;
                LinearLayout.LayoutParams starParams;
                LinearLayout ratingsItem;
                LinearLayout starsContainer;
                int ratingId;
                StarView starView;
                TextView ratingTextView;

                // Number of rating rows in the cursor, not a star count.
                int starsCount = c.getCount();
                // The widest row decides the star size, so every row uses the same square stars
                // and shorter rows leave space at their end.
                int maxStarsCount = helper.getPreparedQueries().getMaxRatingStarsCount(Global.currentLanguage, itemId, actionType);

                int m = (int) getResources().getDimension(R.dimen.base_margin);

                int m2 = (int) getResources().getDimension(R.dimen.base_margin_half);

                // Worked example: a 1080 px window, 16 px margin and a maximum of 8 stars give
                // (1080 - 16) / 8 = 133 px squares.
                int dimension = (int) (ImageUtils.getXWindowSize(this) - m) /  maxStarsCount;

                //cache this
                starParams = new LinearLayout.LayoutParams(dimension, dimension);

                for (int i = 0; i < starsCount; i++) {

                    //id of rating!
                    ratingId = c.getInt(c.getColumnIndex("_id"));

                    // Collected so send can check and submit every rating shown on screen.
                    ratingsIds.add(ratingId);

                    //container for some rating = item of list
                    ratingsItem = new LinearLayout(this);
                    itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    ratingsItem.setLayoutParams(itemParams);
                    ratingsItem.setBackgroundColor(getResources().getColor(R.color.white));
                    ratingsItem.setOrientation(LinearLayout.VERTICAL);

                    //container for star views
                    starsContainer = new LinearLayout(this);
                    starsContainer.setOrientation(LinearLayout.HORIZONTAL);
                    starsContainer.setPadding(m2, m2, m2, m);
                    // This tag lets setRating find the star row through findViewWithTag, and the
                    // click handler read it from a star's parent.
                    starsContainer.setTag(ratingId);

                    //inflate as children star views
                    for (int j = 0; j < c.getInt(c.getColumnIndex("starsCount")); j++) {

                        // Each row gets the starsCount of its own cursor row, which may be fewer
                        // than the maximum used for sizing.
                        starView = new StarView(this);
                        starView.setTag((j+1) + starsTagAdditional);
                        starView.setOnClickListener(onClickListener);
                        starView.setId(R.id.star);
                        // The padding shrinks the drawn star inside its square cell and leaves a
                        // gap between neighbours.
                        starView.setPadding(m2, 0, m2, m2);

                        starsContainer.addView(starView, starParams);
                    }

                    //and rating text view
                    ratingTextView = new TextView(this);
                    ratingTextView.setTypeface(null, Typeface.BOLD);
                    ratingTextView.setText(c.getString(c.getColumnIndex("title")));
                    ratingTextView.setPadding(m, m, m, m2);
                    ratingTextView.setTextColor(getResources().getColor(R.color.black));
                    ratingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));

                    // Adding the title first puts it above its star row in the vertical block.
                    ratingsItem.addView(ratingTextView);

                    ratingsItem.addView(starsContainer);

                    itemsContainer.addView(ratingsItem);

                    // A value of 0 only reads the saved value and colours the row, without writing
                    // anything.
                    setRating(ratingId, 0);

                    if (i != starsCount - 1) {//don't show divider after last rating
                        addDivider(false);
                    }

                    if (i == 0) {//restore editText value
                        // The comment is loaded under the first rating's id only, then the cursor
                        // is moved to the end of the restored text.
                        String message = helper.getPreparedQueries().getSavedRatingMessage(ratingId, itemId, actionType);
                        editText.setText(message);
                        if (!TextUtils.isEmpty(editText.getText()))
                            editText.setSelection(editText.getText().length());
                    }

                    // Moves to the row for the next loop pass; the loop runs exactly getCount
                    // times.
                    c.moveToNext();
                }

                // Closes the list with a full-width divider after the last block.
                addDivider(true);

            }
        } finally {
            // The cursor is closed and the helper released even when building the views throws.
            if (c != null && !c.isClosed())
                c.close();
            if (helper != null)
                releaseHelperInternal();
        }

        // The send button is added even when no rating row was found.
        createSend();
    }

    /**
     * With v == 0 the value comes from the database; any other value is saved first and then
     * shown. Taps always pass 1 or more, since star positions start at 1, so a tap never clears a
     * saved rating.
     */
    private void setRating(int ratingId, int v) {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            int value;
            if (v == 0)
                value = helper.getPreparedQueries().getSavedRating(ratingId, itemId, actionType);//just restore view from databse
            else {
                value = v;
                helper.getPreparedQueries().saveRating(ratingId, itemId, actionType, value, false, null);
            }

            // Finds the star row by its rating id; a value of 4 on a 5-star row lights the first
            // four stars.
            ViewGroup starsContainer = (ViewGroup) itemsContainer.findViewWithTag(ratingId);
            int childsCount = starsContainer.getChildCount();
            for (int i = 0; i < childsCount; i++){
                StarView s = (StarView) starsContainer.getChildAt(i);
                s.setColor(value > i ? ratingActiveColor : ratingInActiveColor);
            }
            itemsContainer.requestLayout();

        } finally {
            if (helper != null)
                releaseHelperInternal();
        }
    }

    private void createSend() {
        // The button is built in code and added to the sticky area below the list of ratings.
        Button send = new Button(this);

        // A null transformation method shows the label as written instead of the button's default
        // transformation.
        send.setTransformationMethod(null);
        send.setTypeface(Typeface.DEFAULT);
        send.setText(getString(R.string.rating_dialog_send));
        send.setTextColor(getResources().getColor(R.color.black));
        send.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        LFUtils.setBgDrawable(send, getResources().getDrawable(R.drawable.networking_button));
        // This id routes the button's clicks to the send case of the shared listener.
        send.setId(R.id.send);
        send.setOnClickListener(onClickListener);
        stickyContainer.addView(send);
    }

    private void addDivider(boolean fullWidth) {

        // Inflating with the container as parent but not attached gives the divider that
        // container's layout params before it is added.
        View divider = inflater.inflate(fullWidth ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false);

        itemsContainer.addView(divider);
    }

    private boolean isVisible(String value) {
        // True for any non-null, non-empty string.
        return !TextUtils.isEmpty(value);
    }

    /**
     * Shared by every star and the send button; a database helper is taken for each click and
     * released in the finally block.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SQLiteDataHelper helper = getHelperInternal(RatingsActivity.this);
            try {

                switch (v.getId()) {
                    case R.id.star:
                        // A star's parent is its star row, whose tag holds the rating id.
                        int ratingId = (int) ((View)v.getParent()).getTag();
                        // Removing the offset gives the star's 1-based position, which becomes the
                        // saved value.
                        int value = (int)v.getTag() - starsTagAdditional;
                        setRating(ratingId, value);
                        break;
                    case R.id.send:
                        // Nothing is sent when the screen shows no ratings.
                        if (!ratingsIds.isEmpty()){

                            boolean valuesValid = true;
                            //every rating must have a saved value, otherwise nothing is sent
                            for (Integer id : ratingsIds) {
                                // The check reads saved values from the database with one query
                                // per id, not from the star views.
                                if (helper.getPreparedQueries().getSavedRating(id, itemId, actionType) == 0) {
                                    valuesValid = false;
                                    break;
                                }
                            }

                            if (valuesValid){

                                // The task gets the comment text as it stands at the moment of the
                                // tap, together with the item id, action type and set of rating
                                // ids.
                                SendRatingsTask getInfoTask = new SendRatingsTask(RatingsActivity.this, itemId, actionType, editText.getText().toString(), ratingsIds) {

                                    @Override
                                    protected void onPostExecute(RequestResult result) {

                                        super.onPostExecute(result);

                                        // On any other status the screen stays open, and the
                                        // values already saved on each tap remain in the database.
                                        if (result.getStatus() == RequestResult.Status.OK) {
                                            setResult(Activity.RESULT_OK);
                                            finish();
                                        }
                                    }
                                };
                                getInfoTask.execute();
                            }
                        }
                        break;
                }
            } finally {
                if (helper != null)
                    releaseHelperInternal();
            }
        }
    };
}
