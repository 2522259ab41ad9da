/*
 * Shows sponsor logos as pages in a flipper, placing a fixed number of logos side by side on each
 * page. loadImages rebuilds every page from the sponsor list, and createView fills one page with
 * image views whose logos load asynchronously. Each image's id is its sponsor's index in the list,
 * which the shared click listener uses to find the sponsor that was tapped. Set the logo count
 * before calling loadImages, because it fixes both the page count and each logo's width.
 */
package be.torlenix.congres.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import be.torlenix.congres.models.mainmodels.SponsorModel;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ViewUtils;

import java.util.List;

public class AnimatedSponsorFeed extends ViewFlipper {
    private LinearLayout[] views;
    private ImageView[] images;
    private List<SponsorModel> sponsors;
    private int countOfDisplayedLogos = 1;
    private boolean setPadding = true;
    /**
     * A single listener serves every logo; the view id is read back as the index into the current
     * sponsors list.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewUtils.sponsorFeedClicked(getContext(), sponsors.get(v.getId()));
        }
    };

    public AnimatedSponsorFeed(Context context) {
        super(context);
    }

    public AnimatedSponsorFeed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clears all existing pages first, so calling this again replaces the feed instead of adding
     * to it. An empty list leaves the feed blank and does not change the flipping state.
     */
    public void loadImages(List<SponsorModel> sponsors, int feedHeight, boolean setPadding) {
        this.removeAllViews();
        this.sponsors = sponsors;
        this.setPadding = setPadding;

        if (sponsors.size() > 0) {
            // Page count is the ceiling of sponsors divided by logos per page: 7 sponsors at 3 per
            // page gives 2 + 1 = 3 pages, while 6 sponsors gives exactly 2.
            views = new LinearLayout[(sponsors.size()) / getCountOfDisplayedLogos() + (sponsors.size() % getCountOfDisplayedLogos() == 0 ? 0 : 1)];
            for (int i = 0; i < views.length; i++)
                addView(createView(i, feedHeight));
            // Flipping only starts when the sponsors do not fit on a single page.
            if (sponsors.size() > getCountOfDisplayedLogos())
                startFlipping();
            else
                stopFlipping();
        }
    }

    private View createView(int page, int feedHeight) {
        View  view;
        //create new LinearLayout
        views[page] = new LinearLayout(getContext());
        views[page].setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // Index of the first sponsor shown on this page, for example page 2 with 3 logos per page
        // starts at sponsor 6.
        int i = page * getCountOfDisplayedLogos();
        //create array of images in View
        images = new ImageView[getCountOfDisplayedLogos()];

        for (int j = 0; j < getCountOfDisplayedLogos(); j++) {
            // On the last page, slots past the end of the list get no image view, so that page
            // holds fewer logos.
            if (i < sponsors.size()) {
                images[j] = new ImageView(getContext());
                // Each logo takes an equal share of the feed's current width, and MATCH_PARENT for
                // the height is replaced by the feed's measured height.
                images[j].setLayoutParams(new LinearLayout.LayoutParams(
                        getWidth() / (getCountOfDisplayedLogos() != 0 ? getCountOfDisplayedLogos() : 1),
                        feedHeight != LinearLayout.LayoutParams.MATCH_PARENT ? feedHeight : getHeight(),
                        1));
                images[j].setScaleType(ImageView.ScaleType.FIT_CENTER);
                images[j].setOnClickListener(onClickListener);
                images[j].setId(i);
                if (setPadding) images[j].setPadding(10, 10, 10, 10);
                views[page].addView(images[j]);

                //set images
                AsyncImageLoader.displayImage(images[j], sponsors.get(i).getImage());
            }
            // Advances for every slot, including empty ones, so that i always equals the page's
            // start index plus j.
            i++;
        }
        view = views[page];
        return view;
    }

    public int getCountOfDisplayedLogos() {
        return countOfDisplayedLogos;
    }

    public void setCountOfDisplayedLogos(int countOfDisplayedLogos) {
        this.countOfDisplayedLogos = countOfDisplayedLogos;
    }
}
