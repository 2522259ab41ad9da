/*
 * Vertical form of AbstractWheel: it takes the vertical part of each motion, measures one item
 * view to learn the row height and asks for room for five rows. It draws the current item and its
 * neighbours moved by scrollingOffset, with two lines around the middle row.
 */
package be.torlenix.congres.widgets.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A wheel turned up and down, showing a few items above and below the current one, which sits
 * between two lines in the middle.
 */
public class WheelVerticalView extends AbstractWheel {
    private final Paint linePaint = new Paint();

    public WheelVerticalView(Context context) {
        this(context, null);
    }

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.LTGRAY);
        // The lines are one dp thick.
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    @Override
    protected float getAxisValue(float x, float y) {
        return y;
    }

    @Override
    protected int getItemDimension() {
        // Cached; measured from the current item's view in slot 0 the first time it is needed.
        if (itemDimension == 0 && getItemsCount() > 0) {
            View item = getItemView(0, currentItem);
            measureItem(item);
            itemDimension = item.getMeasuredHeight();
        }
        return itemDimension;
    }

    private void measureItem(View item) {
        // Before layout the width is unknown, so the item is measured unconstrained.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        item.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int itemHeight = getItemDimension();
        // Reads the width from the slot 0 view that getItemDimension has just measured.
        int itemWidth = getItemsCount() > 0 ? getItemView(0, currentItem).getMeasuredWidth() : 0;
        int width = resolveSize(itemWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        // Five rows plus padding: rows of 40 pixels give 200.
        int height = resolveSize(itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The height is measured again at the new width, since a narrower width can make items
        // taller.
        itemDimension = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int itemHeight = getItemDimension();
        if (itemHeight <= 0) {
            return;
        }
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        // Top of the middle row: content 200 high with rows of 40 gives 80.
        int centerTop = top + (bottom - top - itemHeight) / 2;

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        // half is 3, so seven rows are drawn, one beyond each visible edge, so rows scrolling in
        // already show.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= getItemsCount()) {
                continue;
            }
            // Slot i + half runs 0 to 6, so each row position keeps its own view for reuse.
            View item = getItemView(i + half, index);
            measureItem(item);
            item.layout(0, 0, right - left, itemHeight);
            canvas.save();
            // A positive offset moves every row down: an offset of 15 puts the current item at 95
            // instead of 80.
            canvas.translate(left, centerTop + i * itemHeight + scrollingOffset);
            item.draw(canvas);
            canvas.restore();
        }
        canvas.restore();

        canvas.drawLine(left, centerTop, right, centerTop, linePaint);
        canvas.drawLine(left, centerTop + itemHeight, right, centerTop + itemHeight, linePaint);
    }
}
