package be.torlenix.congres.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import be.torlenix.congres.R;

/**
 * The tail of a chat bubble: a triangle in the bubble's colour that points outwards, left for the
 * view with the id triangle_left and right otherwise.
 */
public class TriangleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public TriangleView(Context context) {
        this(context, null);
    }

    public TriangleView(Context context, AttributeSet attrs) {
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
        path.reset();
        if (getId() == R.id.triangle_left) {
            path.moveTo(w, 0);
            path.lineTo(w, h);
            path.lineTo(0, 0);
        } else {
            path.moveTo(0, 0);
            path.lineTo(0, h);
            path.lineTo(w, 0);
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
