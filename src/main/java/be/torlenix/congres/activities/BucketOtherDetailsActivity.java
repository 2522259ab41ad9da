/*
 * Shows a read-only detail screen for one bucket-list goal, chosen by the "id" intent extra.
 * onCreate reads the BucketModel and a few settings through a database helper that is released in
 * a finally block. It then builds every row in code into a vertical LinearLayout inside a
 * ScrollView: an optional image downloaded in the background, the title, an optional description,
 * the due date, a five-star priority, the status percentage and the achieved date, with dividers
 * between groups. The ScrollView is attached to top_content_container only after all rows exist.
 * After an updated or removed result, a background call to NetworkingUtils.checkUserExist with the
 * goal's user id decides whether the screen closes as removed.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.BucketModel;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.tasks.CheckAndDownloadImageTask;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.widgets.AdjustableImageView;
import be.torlenix.congres.widgets.StarView;

public class BucketOtherDetailsActivity extends BaseActivity {

    /**
     * Column that every row is appended to. It is created only when the model is found, so the row
     * helpers below assume it is non-null.
     */
    private LinearLayout itemsContainer;

    private int baseMargin;
    private int id;
    /**
     * Stays -1 unless the model loads; onPerformDiffUpdatedResult treats -1 as a missing user and
     * closes the screen.
     */
    private int userId = -1;

    /**
     * Read from the database in onCreate so initPriority can colour active stars without touching
     * the helper again.
     */
    private int interactiveColor;
    private LayoutInflater inflater;

    private ScrollView scrollView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
        scrollView = new ScrollView(this);

        // Every database read (colour, title, model, time zone) must happen inside the try below,
        // because the finally block releases the helper on every exit, exceptions included.
        SQLiteDataHelper helper = getHelperInternal(this);

        try {
            interactiveColor = LFUtils.getInteractiveColor(helper);
            String title = getIntent().getStringExtra("title");
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(65, helper);
            }
            setTitle(title);

            id = getIntent().getIntExtra("id", -1);
            // With no id extra nothing is built and the ScrollView is never attached, so the
            // screen stays open but empty.
            if (id != -1) {

                BucketModel data = helper.getBucketsDAO().queryForId(id);

                // A null result means no row has this id, and the screen leaves through
                // onBackPressed instead of showing empty rows.
                if (data != null) {
                    userId = data.getUserId();
                    itemsContainer = new LinearLayout(this);
                    itemsContainer.setOrientation(LinearLayout.VERTICAL);
                    scrollView.setBackgroundColor(getResources().getColor(R.color.background));
                    scrollView.addView(itemsContainer);

                    // Must be set before the title padding and initPriority, which both read it.
                    baseMargin = (int) getResources().getDimension(R.dimen.base_margin);

                    final String description = data.getDescription();
                    int imageId = data.getImageId();
                    // An imageId of 0 means the goal has no image. Otherwise the view is added at
                    // once so it keeps its place at the top while the download runs.
                    if (imageId != 0) {
                        final AdjustableImageView image = new AdjustableImageView(this);
                        image.setAdjustViewBounds(true);
                        image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        itemsContainer.addView(image);

                        // The anonymous task below can only capture a final local, so the id is
                        // copied here.
                        final int imageIdFinal = imageId;
                        new CheckAndDownloadImageTask(this, imageId, data.getImageUrl()) {
                            @Override
                            protected void onPostExecute(Boolean aBoolean) {
                                super.onPostExecute(aBoolean);
                                // The image is bound only when the task reports true; otherwise
                                // the wrap_content view stays empty.
                                if (aBoolean) {
                                    AsyncImageLoader.displayImage(image, imageIdFinal);
                                }
                            }
                        }.execute();
                    }

                    TextView title2 = new TextView(this);
                    title2.setText(data.getTitle());
                    title2.setTextColor(getResources().getColor(R.color.black));
                    title2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.details_title));
                    title2.setBackgroundColor(getResources().getColor(R.color.white));
                    // The bottom padding is halved when a description follows. For example, with
                    // baseMargin 16px it is 16px above a description and 32px when none follows.
                    title2.setPadding(baseMargin, baseMargin * 2, baseMargin, baseMargin * (isVisible(description) ? 1 : 2));
                    itemsContainer.addView(title2);

                    if (isVisible(description)) {
                        TextView description2 = new TextView(this);
                        description2.setText(description);
                        description2.setTextColor(getResources().getColor(R.color.black));
                        description2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
                        description2.setBackgroundColor(getResources().getColor(R.color.white));
                        description2.setPadding(baseMargin, baseMargin, baseMargin, baseMargin);
                        itemsContainer.addView(description2);
                    }

                    // The shadowed divider closes the header block before the detail rows.
                    addDivider(true);

                    if (data.getDueDate() != null) {
                        // The due date row appears only when a date is set and is formatted in the
                        // "eventsTimeZone" setting read through ConfigUnits.
                        initDetailsButton(DateUtils.getBucketWithTimeZone(ConfigUnits.getString(helper, "eventsTimeZone")).format(data.getDueDate()), R.drawable.date, true);
                    }

                    initPriority(data.getPriority());

                    addDivider(false);

                    // The status value becomes a percentage label, so 40 is shown as "40%".
                    initDetailsButton(String.format("%s%%", data.getStatus()), R.drawable.status, true);

                    // Unlike the due date, this row is always shown, with "N/A" when no achieved
                    // date is set.
                    initDetailsButton(data.getAchievedDate() == null ? "N/A" : DateUtils.getBucketWithTimeZone(ConfigUnits.getString(helper, "eventsTimeZone")).format(data.getAchievedDate()), R.drawable.complete, true);

                    addDivider(true);

                    // The ScrollView is attached only after all rows are added.
                    ViewGroup containerTop = (ViewGroup) findViewById(R.id.top_content_container);
                    containerTop.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                } else {
                    onBackPressed();
                }
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results flagged as updated or removed trigger the background user check.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty or null text skips the whole row, including its divider, so absent values leave no
     * gap.
     */
    private void initDetailsButton(final String text, final int iconId, final boolean drawDividerBeneath) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup item = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);

            ((ImageView) item.findViewById(R.id.icon)).setImageResource(iconId);

            TextView textView = (TextView) item.findViewById(R.id.text);
            textView.setText(text);
            textView.setTextColor(getResources().getColor(R.color.details_button_color));

            // mutate() gives this icon its own drawable state, so the tint does not spread to
            // other users of the same resource.
            DrawableCompat.setTint(((ImageView) item.findViewById(R.id.icon)).getDrawable().mutate(), getResources().getColor(R.color.details_button_color));

            itemsContainer.addView(item);

            if (drawDividerBeneath) {
                addDivider(false);
            }
        }
    }

    /**
     * Appends either the shadowed full-width divider or the plain one, depending on drawShadow.
     */
    private void addDivider(final boolean drawShadow) {
        View item = inflater.inflate((drawShadow ? R.layout.details_divider_full_with_shadow : R.layout.details_divider), itemsContainer, false);
        itemsContainer.addView(item);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    private boolean isVisible(final String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        return true;
    }

    /**
     * Draws one priority icon followed by five stars, where the first `priority` stars use the
     * active colour. For example, priority 3 gives three active and two inactive stars; 0 or less
     * leaves all five inactive, and 5 or more fills all five.
     */
    private void initPriority(final int priority) {
        LinearLayout priorityLayout = new LinearLayout(this);
        priorityLayout.setBackgroundColor(getResources().getColor(R.color.white));
        priorityLayout.setOrientation(LinearLayout.HORIZONTAL);

        ImageView icon = new ImageView(this);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(baseMargin, baseMargin, baseMargin, baseMargin);
        icon.setLayoutParams(p);
        icon.setBackgroundResource(R.drawable.priority);
        priorityLayout.addView(icon);

        // The 24dp star size is converted to pixels so stars keep the same physical size across
        // screen densities.
        int starSize = LFUtils.getPixelsFromDp(this, 24);
        int active = interactiveColor, inactive = getResources().getColor(R.color.favorite_list_inactive);
        LinearLayout.LayoutParams starParams = new LinearLayout.LayoutParams(starSize, starSize);
        starParams.gravity = Gravity.CENTER_VERTICAL;

        for (int i = 0; i < 5; i++) {
            StarView star = new StarView(this);
            star.setColor(priority > i ? active : inactive);
            priorityLayout.addView(star, starParams);
        }

        itemsContainer.addView(priorityLayout);
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new AsyncTaskCompat<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(final Void... params) {
                // The && stops the network call when no user id was loaded; the result is then
                // false and the screen closes.
                return userId != -1 && NetworkingUtils.checkUserExist(BucketOtherDetailsActivity.this, userId);
            }

            @Override
            protected void onPostExecute(final Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // setResultRemoved is called before finish so the calling screen receives the
                // removal result.
                if (!aBoolean) {
                    setResultRemoved();
                    finish();
                }
            }
        }.safeExecute();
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
        // Returning true here blocks cross navigation from this screen.
        return true;
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }
}
