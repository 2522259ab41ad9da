/*
 * Fills a downward-pointing triangle across the whole view in the colour last set, so the view's
 * size alone decides the shape.
 */
package be.torlenix.congres.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The pointer under a map info window: a triangle in the window's colour pointing down at the
 * marker.
 */
public class MapTriangleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public MapTriangleView(Context context) {
        this(context, null);
    }

    public MapTriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setPaintColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // The path is rebuilt on each draw, so it follows size changes instead of adding to the
        // old outline.
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(w, 0);
        // The apex sits at the bottom middle: a 20x10 view gives corners (0,0), (20,0) and
        // (10,10).
        path.lineTo(w / 2f, h);
        path.close();
        canvas.drawPath(path, paint);
    }
}
