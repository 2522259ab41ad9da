/*
 * When adjustViewBounds is on and the drawable has a size, the view takes its width from the width
 * spec and derives its height from the drawable's aspect ratio instead of using the default
 * measuring.
 */
package be.torlenix.congres.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose adjustViewBounds also scales small images up: with a known width the height
 * follows the image's aspect ratio.
 */
public class AdjustableImageView extends ImageView {

    public AdjustableImageView(Context context) {
        super(context);
    }

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        // Positive intrinsic sizes keep the division below from hitting zero, and an UNSPECIFIED
        // width gives no size to scale from, so both cases fall back to ImageView.
        if (getAdjustViewBounds() && d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int contentWidth = width - getPaddingLeft() - getPaddingRight();
            // The height spec is not consulted; e.g. width 500 with 10 px side paddings leaves
            // 480, and a 200x100 image gives 480*100/200 = 240 plus vertical padding.
            int height = contentWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth()
                    + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
