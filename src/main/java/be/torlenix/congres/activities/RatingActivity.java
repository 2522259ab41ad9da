/*
 * Shows one program item with a row of ten tappable stars, a comment field and a send button.
 * onCreate reads the item id, action type and title from the intent extras, styles the star row
 * and resolves the two star colours, then setData builds the stars and colours them from the
 * program's stored rating. The `rating` field is the state shared by the handlers: a star tap
 * overwrites it and recolours the row, and send passes it to SendScheduleRatingTask. When the
 * server answers OK, the same value is written into the program row and the activity finishes with
 * RESULT_OK.
 */
package be.torlenix.congres.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.RequestResult;
import be.torlenix.congres.models.mainmodels.LabelsModel;
import be.torlenix.congres.models.mainmodels.ProgramModel;
import be.torlenix.congres.tasks.SendScheduleRatingTask;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.StarView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Rating activity but for only one item
 */
public class RatingActivity extends BaseActivity {

    /**
     * Intent extra key for the action type; the item id and title are read under the literal keys
     * "id" and "title".
     */
    public static final String ARG_ACTION_TYPE = "action_type";

    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private EditText editText;
    private String title;
    private int actionType;
    private int itemId;
    /**
     * Count of highlighted stars, 0 to 10; it starts as the program's stored rating, and 0 blocks
     * sending.
     */
    private int rating = 0;
    private LayoutInflater inflater;
    /**
     * Resolved once in onCreate so setRating can recolour without going back to resources.
     */
    private int ratingActiveColor;
    private int ratingInActiveColor;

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
        // "id" reads as 0.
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
        // Turns the shared layout's container into a white horizontal star row; its side padding
        // is subtracted again when the stars are sized.
        itemsContainer.setBackgroundColor(getResources().getColor(R.color.white));
        ((LinearLayout)itemsContainer).setOrientation(LinearLayout.HORIZONTAL);
        int m = (int) getResources().getDimension(R.dimen.base_margin);
        itemsContainer.setPadding(m, 0, m, 0);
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
        // Clearing both containers first keeps a repeated call from doubling the stars or the send
        // button.
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        SQLiteDataHelper helper = getHelperInternal(this);
        try {

            // The program row must exist, because its stored rating is read below to set the first
            // star colours.
            ProgramModel item = helper.getProgramsDAO().queryForId(itemId);

            LinearLayout.LayoutParams starParams;

            // Makes each star a square of equal share of the inner width: with a 1000 px row and
            // 20 px padding per side, (1000 - 40) / 10 gives 96 x 96. The listener fires after
            // every layout pass, so it only requests a new layout when a size actually changed,
            // which stops an endless layout loop.
            itemsContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Do resizing
                            int childs = itemsContainer.getChildCount();
                            if (childs > 0) {
                                int paddingDiff = itemsContainer.getPaddingLeft() + itemsContainer.getPaddingRight();
                                int width = (itemsContainer.getWidth() - paddingDiff) / childs;
                                boolean changed = false;
                                for (int i = 0; i < childs; i++) {
                                    ViewGroup.LayoutParams lp = itemsContainer.getChildAt(i).getLayoutParams();
                                    changed |= lp.width != width || lp.height != width;
                                    lp.width = width;
                                    lp.height = width;
                                }
                                if (changed) {
                                    itemsContainer.requestLayout();
                                }
                            }

                        }
                    }
            );

            int starsCount = 10;
            // Weight 1 spreads the stars until the layout listener replaces width and height with
            // the square size.
            starParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

            for (int i = 0; i < starsCount; i++) {

                StarView starView = new StarView(this);
                // The 1-based position becomes the new rating on tap, so the third star gives 3.
                starView.setTag(i+1);
                starView.setOnClickListener(onClickListener);
                // Every star carries the same id, so the click handler identifies stars by id and
                // tells them apart by tag.
                starView.setId(R.id.star);

                itemsContainer.addView(starView, starParams);
            }

            setRating(item.getRating());
        } finally {
            if (helper != null)
                releaseHelperInternal();
        }

        createSend();
    }

    /**
     * Star i is active while rating > i, so a rating of 3 lights indexes 0, 1 and 2 and greys the
     * other seven.
     */
    private void setRating(int value) {
        rating = value;
        int childsCount = itemsContainer.getChildCount();
        for (int i = 0; i < childsCount; i++){
            StarView s = (StarView) itemsContainer.getChildAt(i);
            s.setColor(rating > i ? ratingActiveColor : ratingInActiveColor);
        }
        itemsContainer.requestLayout();
    }

    private void createSend() {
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
     * Shared by all ten stars and the send button; a database helper is taken for each click and
     * released in the finally block.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SQLiteDataHelper helper = getHelperInternal(RatingActivity.this);
            try {

                switch (v.getId()) {
                    case R.id.star:
                        setRating((int)v.getTag());
                        break;
                    case R.id.send:
                        if (rating > 0) {
                            // The task gets the rating, item id and comment text as they stand at
                            // the moment of the tap.
                            SendScheduleRatingTask getInfoTask = new SendScheduleRatingTask(RatingActivity.this, rating, itemId, editText.getText().toString()) {

                                @Override
                                protected void onPostExecute(RequestResult result) {

                                    super.onPostExecute(result);

                                    // Any other status leaves the screen open with the chosen
                                    // stars still shown, so the user can send again.
                                    if (result.getStatus() == RequestResult.Status.OK) {

                                        // This callback takes and releases its own helper through
                                        // OpenHelperManager, separate from the click's helper.
                                        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                                        try {

                                            ProgramModel item = helper.getProgramsDAO().queryForId(itemId);

                                            // Saving the sent rating in the program row lets the
                                            // next opening of this screen show it through setData.
                                            item.setRating(rating);
                                            helper.getProgramsDAO().update(item);

                                            setResult(Activity.RESULT_OK);
                                            finish();

                                        } finally {
                                            if (helper != null)
                                                OpenHelperManager.releaseHelper();
                                        }

                                    }
                                }
                            };
                            getInfoTask.execute();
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
