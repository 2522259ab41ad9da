/*
 * Draws a floor-plan bitmap and overlays rectangle, polygon and circle shapes built from plan
 * items. It hit-tests touches against each shape's region and blinks the outlines of selected
 * shapes. initialize must run before draw, since draw walks mDrawingItems without a null check. A
 * background blinker thread calls tick, which toggles the shared showHighlited flag, then posts a
 * message to a main-looper handler that asks the view to redraw. start, stop, pause and resume
 * talk to that thread through two atomic flags, the volatile thread field and notifyAll on the
 * thread object.
 */
package be.torlenix.congres.widgets.floorplan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlanRenderer {
    /**
     * Milliseconds of elapsedRealtime that must pass before tick flips the outline colour; with
     * the thread's 30 ms sleep, a flip lands about 600–630 ms after the previous one.
     */
    public static final long SELECTED_SHAPE_ITEM_BLINKING_INTERVAL = 600;
    /**
     * Width in dp, converted to plan pixels by getStrokeWidth during initialize.
     */
    public static final float STROKE_WIDTH_DP_SHAPE = 1.3f;
    private PlanView mPlanView;

    /**
     * Plan size in bitmap pixels; it stays 1 until initialize replaces it with the bitmap's size.
     */
    private int mTotalWidth = 1;
    private int mTotalHeight = 1;
    private float mScaleLimitLower = 1;
    private float mScaleLimitUpper = 1;
    private float strokeWidthForShapes;

    private Bitmap mBitmap;
    private Paint fillPaint;
    private Paint strokePaint;
    private List<DrawingItem> mDrawingItems;
    private boolean showHighlited;
    private long lastTickTimeMillis;

    /**
     * Both flags are read by the blinker thread on every pass; the volatile field lets that thread
     * see when it has been replaced or cleared.
     */
    private AtomicBoolean blinkerFinished = new AtomicBoolean(false);
    private AtomicBoolean blinkerPaused = new AtomicBoolean(false);
    private volatile Thread mBlinkingThread;
    private Handler mBlinkerUiHandler;
    private static final int MSG_INVALIDATE_PARENT_VIEW = 101;

    public PlanRenderer(PlanView planView) {
        this.mPlanView = planView;

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(0.0f);
        fillPaint.setTextAlign(Paint.Align.LEFT);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setTextAlign(Paint.Align.LEFT);
        strokePaint.setStrokeWidth(0.0f);

        // Bound to the main looper so invalidateForBlink runs on the UI thread; msg.obj carries
        // the blinker thread's id as a boxed Long.
        mBlinkerUiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_INVALIDATE_PARENT_VIEW) {
                    if (PlanRenderer.this.mPlanView != null) {
                        PlanRenderer.this.mPlanView.invalidateForBlink((Long) msg.obj);
                    }
                } else {
                    super.handleMessage(msg);
                }
            }
        };
    }

    /**
     * endScaleFactor is the larger of w/wScr and h/hScr, the inverse of the lower scale limit. For
     * a 2000×1000 plan on a 1000×1000 canvas, h/w=0.5 < 1, so the factor is 2. Then 1.3 dp at
     * density 2 gives 2.6 px, times 2 is 5.2 plan pixels, which shrinks back to 2.6 px at the
     * lowest zoom.
     */
    private float getStrokeWidth(float strokeWidthDp, float w, float h, float wScr, float hScr) {
        float endScaleFactor = (h / w) >= hScr / wScr ? (h / hScr) : (w / wScr);
        float strokeWidthPx = strokeWidthDp;
        if (mPlanView != null) {
            strokeWidthPx *= mPlanView.getContext().getResources()
                    .getDisplayMetrics().density;
        }
        return strokeWidthPx * endScaleFactor;
    }

    /**
     * The bitmap must be non-null, since its size is read directly. The lower scale fits the whole
     * plan in the canvas and the upper scale allows 3× that.
     */
    public void initialize(List<PlanView.PlanItem> items, Bitmap bitmap, int canvasWidth, int canvasHeight) {
        this.mBitmap = bitmap;
        this.mTotalWidth = bitmap.getWidth();
        this.mTotalHeight = bitmap.getHeight();
        this.mScaleLimitLower = Math.min((float) canvasWidth / (float) mTotalWidth, (float) canvasHeight / (float) mTotalHeight);
        this.mScaleLimitUpper = mScaleLimitLower * 3f;

        // Each shape's hit region is clipped to this, so parts outside the bitmap can't be
        // touched.
        Region fullRegion = new Region();
        fullRegion.set(new Rect(0, 0, mTotalWidth, mTotalHeight));

        strokeWidthForShapes = getStrokeWidth(STROKE_WIDTH_DP_SHAPE,
                mTotalWidth, mTotalHeight, canvasWidth, canvasHeight);

        mDrawingItems = new ArrayList<DrawingItem>();
        if (items != null) {
            // Every item gets the same colour; the alpha-tinted and inverted variants are derived
            // from it in DrawingItem.
            String planItemsColor = "#FFFF00";
            for (PlanView.PlanItem pi : items) {
                DrawingItem item = new DrawingItem(pi.getGeneratedId(), pi.getFloorId(), pi.getLocationId(), planItemsColor, pi.isSelected());
                List<PointF> shapeCoords = pi.getShapeCoords();
                // Type 1 reads two opposite corners, type 2 reads all points, and type 3 takes the
                // centre and the first x of the second point as the radius. Any other id leaves
                // the path null, so draw skips it.
                switch (pi.getShapeTypeId()) {
                    case 1: // Rectangle
                        item.setRect(shapeCoords.get(0).x, shapeCoords.get(0).y, shapeCoords.get(1).x, shapeCoords.get(1).y, fullRegion);
                        break;
                    case 2: // Polygon
                        item.setPath(shapeCoords, fullRegion);
                        break;
                    case 3: // Circle
                        item.setCircle(shapeCoords.get(0).x, shapeCoords.get(0).y, shapeCoords.get(1).x, fullRegion);
                        break;
                }
                mDrawingItems.add(item);
            }
        }
    }

    void clearBitmap() {
        this.mBitmap = null;
    }

    public int getWidth() {
        return mTotalWidth;
    }

    public int getHeight() {
        return mTotalHeight;
    }

    public float getScaleLimitLower() {
        return mScaleLimitLower;
    }

    public float getScaleLimitUpper() {
        return mScaleLimitUpper;
    }

    /**
     * Every item containing the point is marked, not just the first, so overlapping shapes are all
     * filled.
     */
    public boolean touchItem(int x, int y) {
        boolean ret = false;
        if (mDrawingItems != null) {
            for (DrawingItem item : mDrawingItems) {
                if (item.contains(x, y)) {
                    item.setTouched(true);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * The result tells whether anything was cleared, so the caller can decide whether a redraw is
     * needed.
     */
    public boolean releaseTouch() {
        boolean ret = false;
        if (mDrawingItems != null) {
            for (DrawingItem item : mDrawingItems) {
                if (item.isTouched()) {
                    item.setTouched(false);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Returns {floorId, locationId} of the first item in list order that contains the point, or
     * null if none does.
     */
    public long[] getItemAt(int x, int y) {
        if (mDrawingItems != null) {
            for (DrawingItem item : mDrawingItems) {
                if (item.contains(x, y)) {
                    return new long[]{item.getFloorId(), item.getLocationId()};
                }
            }
        }
        return null;
    }

    /**
     * Everything is drawn in plan coordinates. Touched items get a half-transparent fill, and
     * selected items get an outline whose colour follows showHighlited; an item that is both gets
     * both.
     */
    public void draw(Canvas canvas) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0.0f, 0.0f, fillPaint);
        }

        strokePaint.setStrokeWidth(strokeWidthForShapes);
        for (DrawingItem item : mDrawingItems) {
            if (item.isTouched()) {
                fillPaint.setColor(item.getTouchedColor());
                item.draw(canvas, fillPaint);
            }
            if (item.isSelected()) {
                strokePaint.setColor(item.isShowHighlited() ? item.getStrokeHilightedColor() : item.getStrokeRegColor());
                item.draw(canvas, strokePaint);
            }
        }
        // setColor with touchedColor left alpha at 0x80; restoring it keeps the next bitmap draw,
        // which uses this same paint, opaque.
        fillPaint.setAlpha(255);
    }

    /**
     * Clearing the flag and creating a thread only when none exists means repeated calls keep a
     * single blinker.
     */
    void startBlinker() {
        blinkerFinished.set(false);
        if (mBlinkingThread == null) {
            Log.w(mPlanView.getClass().getSimpleName(), "Start blinking thread");
            mBlinkingThread = new Thread(new BlinkerRunnable());
            mBlinkingThread.start();
        }
    }

    /**
     * Nulling the field makes the running thread's identity checks fail, so it leaves its pause
     * wait and its loop; it ends after its current sleep.
     */
    void stopBlinker() {
        blinkerFinished.set(true);
        if (mBlinkingThread != null) {
            Log.w(mPlanView.getClass().getSimpleName(), "Release blinking thread");
            synchronized (mBlinkingThread) {
                mBlinkingThread.notifyAll();
                mBlinkingThread = null;
            }
        }
    }

    /**
     * The thread only notices this at the top of its next pass, where it waits on its own monitor.
     */
    void pauseBlinking() {
        blinkerPaused.set(true);
        if (mBlinkingThread != null) {
            Log.w(mPlanView.getClass().getSimpleName(), "Suspend blinking");
            synchronized (mBlinkingThread) {
                mBlinkingThread.notifyAll();
            }
        }
    }

    /**
     * notifyAll wakes the thread if it is parked in the pause wait.
     */
    void resumeBlinking() {
        blinkerPaused.set(false);
        if (mBlinkingThread != null) {
            Log.w(mPlanView.getClass().getSimpleName(), "Resume blinking");
            synchronized (mBlinkingThread) {
                mBlinkingThread.notifyAll();
            }
        }
    }

    /**
     * The first call sets the baseline, turns the highlight off and asks for a redraw. Later calls
     * flip the flag once more than the interval has passed, e.g. baseline 1000, call at 1630: 630
     * > 600, so it toggles.
     */
    private boolean tick(long timeMillis) {
        boolean shouldRedraw = true;

        if (lastTickTimeMillis == 0) {
            lastTickTimeMillis = timeMillis;
            this.showHighlited = false;
        } else if (timeMillis - lastTickTimeMillis > SELECTED_SHAPE_ITEM_BLINKING_INTERVAL) {
            lastTickTimeMillis = timeMillis;
            this.showHighlited = !this.showHighlited;
        } else {
            shouldRedraw = false;
        }
        return shouldRedraw;
    }

    /**
     * Holds one shape as a Path for drawing and a Region for hit testing, with colours derived
     * from one hex string.
     */
    private class DrawingItem {
        private long id, floorId, locationId;
        private int regColor;
        private int strokeRegColor;
        private int strokeHilightedColor;
        private int touchedColor;
        private boolean touched = false;
        private boolean selected;
        private Path path;
        private Region region;

        private DrawingItem(long id, long floorId, long locationId, String color, boolean selected) {
            // color must be "#RRGGBB" so that prefixing "#30" or "#80" to the six digits forms a
            // valid #AARRGGBB string.
            String col = color.substring(1);
            // For the #FFFF00 used by initialize, this is 0xFFFFFF00, and the expression below
            // works out to 0xFF0000FF, opaque blue.
            this.strokeRegColor = Color.parseColor(color);
            // inverted RGB, original alpha
            this.strokeHilightedColor = 0xFFFFFF - (this.strokeRegColor | 0xFF000000) | this.strokeRegColor & ~0xFFFFFF;
            // Same RGB with alpha 0x30 here and 0x80 for the touched fill.
            this.regColor = Color.parseColor("#30" + col);
            this.touchedColor = Color.parseColor("#80" + col);
            this.id = id;
            this.floorId = floorId;
            this.locationId = locationId;
            this.selected = selected;
        }


        public boolean isShowHighlited() {
            return PlanRenderer.this.showHighlited;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getFloorId() {
            return floorId;
        }

        public long getLocationId() {
            return locationId;
        }

        public int getTouchedColor() {
            return touchedColor;
        }

        public int getRegularColor() {
            return regColor;
        }

        public int getStrokeRegColor() {
            return strokeRegColor;
        }

        public int getStrokeHilightedColor() {
            return strokeHilightedColor;
        }

        public boolean isSelected() {
            return selected;
        }

        public boolean isTouched() {
            return touched;
        }

        public void setTouched(boolean touched) {
            this.touched = touched;
        }

        /**
         * Joins the points in order and closes back to the first. An empty list gives an empty
         * path and an empty region, so contains returns false.
         */
        public void setPath(List<PointF> points, Region clip) {
            this.path = new Path();
            if (points.size() != 0) { // small sanity checks
                path.moveTo(points.get(0).x, points.get(0).y);
                for (int i = 1; i < points.size(); i++)
                    path.lineTo(points.get(i).x, points.get(i).y);
                path.close();
            }
            createRegion(clip);
        }

        /**
         * Builds the four corners in order, so any two opposite corners give the same rectangle.
         */
        public void setRect(float x1, float y1, float x2, float y2, Region clip) {
            this.path = new Path();
            PointF p1 = new PointF(x1, y1);
            PointF p2 = new PointF(x2, y1);
            PointF p3 = new PointF(x2, y2);
            PointF p4 = new PointF(x1, y2);
            List<PointF> points = new ArrayList<PointF>();
            points.add(p1);
            points.add(p2);
            points.add(p3);
            points.add(p4);
            setPath(points, clip);
        }

        public void setCircle(float cx, float cy, float radius, Region clip) {
            this.path = new Path();
            path.addCircle(cx, cy, radius, Path.Direction.CW);
            createRegion(clip);
        }

        /**
         * The region is the path's area intersected with the clip, so a shape wholly outside the
         * plan gets an empty region.
         */
        private void createRegion(Region clip) {
            this.region = new Region();
            region.setPath(path, clip);
        }

        public void draw(Canvas canvas, Paint paint) {
            if (this.path != null) {
                canvas.drawPath(path, paint);
            }
        }

        public boolean contains(int x, int y) {
            return region.contains(x, y);
        }

    }

    private class BlinkerRunnable implements Runnable {
        @Override
        public void run() {
            Log.i(mPlanView.getClass().getSimpleName(), "Blinking thread started - " + Thread.currentThread().getId());
            do {
                synchronized(Thread.currentThread()) {
                    // Waits on the same Thread object that stop, pause and resume lock through
                    // mBlinkingThread. The extra checks let stop release it even while paused.
                    while (blinkerPaused.get() && !blinkerFinished.get() && mBlinkingThread == Thread.currentThread()) {
                        try {
                            Thread.currentThread().wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Nothing to tick until initialize has built the items.
                if (mDrawingItems != null) {
                    long time = SystemClock.elapsedRealtime();
                    boolean needRedraw = tick(time);
                    if (needRedraw) {
                        if (mBlinkerUiHandler != null) {
                            mBlinkerUiHandler.sendMessage(mBlinkerUiHandler.obtainMessage(
                                    MSG_INVALIDATE_PARENT_VIEW, 0, 0, Thread.currentThread().getId()));
                        }
                    }
                }
                try {
                    // 30 ms sets how finely the interval is checked; an interrupt only shortens
                    // the pause to 5 ms.
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            } while (!blinkerFinished.get() && mBlinkingThread == Thread.currentThread());
            Log.e(mPlanView.getClass().getSimpleName(), "Blinking thread ended - " + Thread.currentThread().getId());
        }
    }
}
