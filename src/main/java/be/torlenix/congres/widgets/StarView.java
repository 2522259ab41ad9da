/*
 * Sizes itself as a square of the offered width unless the height is set exactly, and fills a star
 * of ten points that alternate between an outer and an inner radius, centred in the padded area.
 */
package be.torlenix.congres.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A five-pointed star filled with one colour; rating rows and favourite toggles colour it active or
 * inactive. Without an exact height it stays square.
 */
public class StarView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public StarView(Context context) {
        this(context, null);
    }

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 24 dp in pixels, used only when the width is unconstrained: 72 pixels at density 3.
        int defaultSize = (int) (24 * getResources().getDisplayMetrics().density);
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? defaultSize : MeasureSpec.getSize(widthMeasureSpec);
        // The width is the wanted height, so the view stays square unless the height spec is exact
        // or caps it lower.
        int height = resolveSize(width, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float outer = Math.min(w, h) / 2f;
        if (outer <= 0) {
            return;
        }
        float inner = outer * 0.382f;
        float cx = getPaddingLeft() + w / 2f;
        // The top point reaches the full radius up but the lower points reach only about 0.81 of
        // it down, so shifting down by a tenth centres the star.
        float cy = getPaddingTop() + h / 2f + outer * 0.1f;

        path.reset();
        for (int i = 0; i < 10; i++) {
            // Steps of 36 degrees starting straight up; even steps are the tips, odd steps the
            // notches.
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float r = i % 2 == 0 ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
