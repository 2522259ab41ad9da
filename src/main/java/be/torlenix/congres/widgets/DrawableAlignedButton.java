package be.torlenix.congres.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button whose left drawable sits right beside its text, the two centred together in the
 * button, instead of the drawable at the button's left edge.
 */
public class DrawableAlignedButton extends Button {

    public DrawableAlignedButton(Context context) {
        super(context);
    }

    public DrawableAlignedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Drawable getLeftDrawable() {
        return getCompoundDrawables()[0];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable left = getLeftDrawable();
        Layout layout = getLayout();
        if (left == null || layout == null || layout.getLineCount() == 0) {
            super.onDraw(canvas);
            return;
        }
        Rect bounds = left.getBounds();
        int lineLeft = (int) layout.getLineLeft(0);
        int groupWidth = bounds.width() + getCompoundDrawablePadding() + (int) layout.getLineWidth(0);
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        if (groupWidth >= available) {
            left.setBounds(0, bounds.top, bounds.width(), bounds.bottom);
            super.onDraw(canvas);
            return;
        }
        // The drawable moves to just before the text, then both move so the group is centred.
        left.setBounds(lineLeft, bounds.top, lineLeft + bounds.width(), bounds.bottom);
        canvas.save();
        canvas.translate((available - groupWidth) / 2f - lineLeft, 0);
        super.onDraw(canvas);
        canvas.restore();
    }
}
