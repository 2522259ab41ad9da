/*
 * Fills a horizontal scroller with one ImageView per sponsor logo, loaded through
 * AsyncImageLoader, and passes the tapped sponsor to ViewUtils.sponsorFeedClicked. loadImages
 * reuses or creates a single LinearLayout child and sizes each logo from the scroller's current
 * width divided by the displayed-logo count. Each view gets its list index as id, which the shared
 * click listener uses to find the sponsor again.
 */
package be.torlenix.congres.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import be.torlenix.congres.models.mainmodels.SponsorModel;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ViewUtils;

import java.util.List;

public class SponsorFeed extends HorizontalScrollView {
    private LinearLayout child;
    private List<SponsorModel> sponsors;
    /**
     * loadImages lowers this to the sponsor count when there are that many sponsors or fewer.
     */
    private int countOfDisplayedLogos = 1;
    private int paddingLeft;
    private int paddingRight;

    public SponsorFeed(Context context){
        super(context);
    }

    public SponsorFeed(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    /**
     * Logos are sized from getWidth and getHeight, which are 0 before layout. A single sponsor
     * gets a third of the width added as padding on each side, centering it: for width 900 each
     * side becomes 310. A count of 0 left by an empty list is treated as 1 when dividing.
     */
    public void loadImages(List<SponsorModel> sponsors){
        paddingLeft = 10;
        paddingRight = 10;
        this.child = (LinearLayout)getChildAt(0);
        if(this.child == null){
            this.child = new LinearLayout(getContext());
            this.child.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            addView(this.child);
        }
        else {
            this.child.removeAllViews();
        }


        this.sponsors = sponsors;
        if(sponsors.size() <= getCountOfDisplayedLogos()){
            setCountOfDisplayedLogos(sponsors.size());
            if(sponsors.size() == 1){
                paddingLeft += getWidth() / 3;
                paddingRight += getWidth() / 3;
            }
        }

        for(int i = 0; i < sponsors.size(); i++){
            ImageView view = new ImageView(getContext());
            view.setLayoutParams(new FrameLayout.LayoutParams(getWidth()/((getCountOfDisplayedLogos() != 0)?getCountOfDisplayedLogos():1), getHeight()));
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setOnClickListener(onClickListener);
            // The index serves as the view id so onClick can map back into sponsors.
            view.setId(i);
            view.setPadding(paddingLeft, 10, paddingRight, 10);
            view.invalidate();
            child.addView(view);
            AsyncImageLoader.displayImage(view, sponsors.get(i).getImage());
        }
    }

    public int getCountOfDisplayedLogos() {
        return countOfDisplayedLogos;
    }

    public void setCountOfDisplayedLogos(int countOfLogos) {
        this.countOfDisplayedLogos = countOfLogos;
    }

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewUtils.sponsorFeedClicked(getContext(), sponsors.get(view.getId()));
        }
    };
}
