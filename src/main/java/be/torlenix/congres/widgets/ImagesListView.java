/*
 * Draws a horizontal strip of square image thumbnails straight onto the canvas, scrolled by
 * dragging or flinging, with an edge glow at either end and tap-to-select. setData supplies
 * integer ids and a parallel array of ImageView holders. onDraw works out which slots are visible
 * from the scroll offset. For each visible slot that has no drawable and no load in flight, it
 * starts an asynchronous load and shows a rotating placeholder until a loader callback stores a
 * BitmapDrawable in that slot. Touch input goes through a gesture listener that moves
 * mScrollOffsetX and the pressed and selected indices, while computeScroll and onDraw read
 * animated positions back from the OverScrollerCompat. A selection requested before the view is
 * measured is kept in mIndexToSelect and retried at the end of each draw.
 */
package be.torlenix.congres.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ImagesListView  extends View {

    /**
     * Colours and the placeholder drawable are read from resources once, in init.
     */
    private int COLOR_PRESSED;
    private int COLOR_FRAME_PLAIN;
    private int COLOR_FRAME_SELECTED;
    private Drawable ANIM_LOAD_DRAWABLE;

    /**
     * Rotation angle of the loading placeholder. mObjectAnimator adds 5 degrees each time it runs.
     */
    private int mAnimationDegrees = 0;
    /**
     * These start in dp and init converts them to pixels as value * dpi / 160. For example,
     * FRAME_WIDTH 3 at 320 dpi becomes 6 px, and the zero paddings stay 0.
     */
    private int PADDING_HORZ = 0;
    private int PADDING_VERT = 0;
    private int FRAME_WIDTH = 3;

    /**
     * Slots are square: onMeasure sets both to the exact height minus vertical padding. While they
     * are 0, onDraw draws no items and setSelection defers.
     */
    private int mItemWidth;
    private int mItemHeight;

    /**
     * The active flags stop computeScroll from absorbing the same overscroll into a glow again
     * until releaseEdgeEffects clears them.
     */
    private EdgeEffectCompat mEdgeEffectLeft;
    private boolean isEdgeEffectLeftActive = false;
    private EdgeEffectCompat mEdgeEffectRight;
    private boolean isEdgeEffectRightActive = false;
    private OverScrollerCompat mScroller;

    /**
     * Size from the last onMeasure. The width is the scrollbar extent, and the height centres the
     * items vertically.
     */
    private int mCanvasWidth;
    private int mCanvasHeight;
    /**
     * Starts at 1 rather than 0; setSelection reads any value above 1 as proof that onDraw has
     * computed the real content width.
     */
    private int mTotalWidth = 1;
    /**
     * Raw scroll position in pixels. It can go below 0 or past mTotalWidth minus the view width
     * during a drag or overscroll, so drawing uses getOffsetXInsideOfBounds instead.
     */
    private int mScrollOffsetX = 0;
    /**
     * -1 means no item is selected or pressed.
     */
    private int mSelectedIndex = -1;
    private int mPressedIndex = -1;
    /**
     * Set to +1 or -1 by onFling and setSelection; computeScroll compares it so that it only
     * absorbs into the glow at the edge matching this direction.
     */
    private int mScrollDirectionX;
    /**
     * Index waiting for a selection that could not be applied yet because nothing had been
     * measured or drawn; -1 when none is pending.
     */
    private int mIndexToSelect = -1;

    private Paint mPaint;
    private GestureDetectorCompat mGestureDetector;

    /**
     * Tells onDraw to recompute mTotalWidth, after a size change or new data.
     */
    private boolean isMeasurementChanged = false;

    List<Integer> mData;
    /**
     * One slot per data item; a null reference or an empty one means the image is not loaded.
     * Loader callbacks also compare the array's identity to drop results that belong to earlier
     * data.
     */
    private AtomicReference<Drawable>[] mImages;
    /**
     * True while a load is in flight for that index, so repeated draws do not start duplicate
     * loads.
     */
    private boolean[] isImageLoading;

    private OnSelectionChangedListener mListener = null;

    /**
     * The holder view at each index is handed to the loader, and callbacks read the index back
     * from the view's tag. Each tag must therefore hold that index as an Integer.
     */
    private ImageView[] mTempImages;
    private Context context;
    private String imageProvider;

    public ImagesListView(Context context) {
        super(context);
        init(context);
    }

    public ImagesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImagesListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Reads the image-provider setting through the database helper, releasing the helper in
     * finally even if the read throws. Then it loads colours, converts the dp sizes, and builds
     * the scroller, gesture detector, edge glows and paint.
     */
    private void init(Context context) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            imageProvider = ConfigUnits.getString(dbHelper, "api.image-provider-ex");
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        this.context = context;
        COLOR_PRESSED = this.getResources().getColor(R.color.gallery_preview_focused);
        COLOR_FRAME_PLAIN = this.getResources().getColor(R.color.gallery_background_drawer);
        COLOR_FRAME_SELECTED = this.getResources().getColor(R.color.gallery_preview_selected_border);
        ANIM_LOAD_DRAWABLE = getResources().getDrawable(R.drawable.rotate_dialog);
        // 160 dpi is the baseline density, so the conversion leaves sizes unchanged on such
        // screens.
        final int dpi = this.getResources().getDisplayMetrics().densityDpi;
        PADDING_HORZ = PADDING_HORZ * dpi / 160;
        PADDING_VERT = PADDING_VERT * dpi / 160;
        FRAME_WIDTH = FRAME_WIDTH * dpi / 160;
        mScroller = new OverScrollerCompat(context);
        mGestureDetector = new GestureDetectorCompat(context,mGestureListener);
        mEdgeEffectLeft = new EdgeEffectCompat(context);
        mEdgeEffectRight = new EdgeEffectCompat(context);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(false);
        // The scrollbar attributes are passed to initializeScrollbars. Any reflection failure is
        // only printed, construction continues, and the typed array is then recycled.
        TypedArray a = context.obtainStyledAttributes(R.styleable.ScheduleView);
        try {
            // initializeScrollbars is not public, so it is invoked via reflection
            Method _initializeScrollbars = View.class.getDeclaredMethod("initializeScrollbars", TypedArray.class);
            if (_initializeScrollbars != null) {
                _initializeScrollbars.invoke(this, a);
            }
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        a.recycle();
    }

    /**
     * On finger up or cancel, the offset snaps back inside bounds, the glows are released and the
     * pressed highlight is cleared before the event is passed on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mScrollOffsetX = getOffsetXInsideOfBounds();
            releaseEdgeEffects();
            resetTouchFeedback();
            ViewCompat.postInvalidateOnAnimation(ImagesListView.this);
        }

        // Because of the ||, the gesture detector only sees the event when super.onTouchEvent
        // returns false.
        boolean retVal = super.onTouchEvent(event);
        return retVal || mGestureDetector.onTouchEvent(event);
    }

    /**
     * x is a content coordinate, meaning screen x plus the scroll offset. Each slot is mItemWidth
     * + 2 * PADDING_HORZ wide. With width 100 and padding 10, the slot is 120 wide: x = 250 gives
     * index 2 with remainder 10, which counts as a hit, while x = 235 gives remainder 115 > 110,
     * which is a gap and returns -1.
     */
    private int getItemAt(float x, float y) {
        int index = -1;
        // Touches inside the vertical padding hit no item. The returned index is not checked
        // against the data size here.
        if (!(y <= PADDING_VERT || y >= getMeasuredHeight() - PADDING_VERT)) {
            int widthWithPadding = mItemWidth + 2 * PADDING_HORZ;
            index = (int)x / widthWithPadding;
            float rem = x - index * widthWithPadding;

            if (rem < PADDING_HORZ || rem > widthWithPadding - PADDING_HORZ) index = -1;
        }
        return index;
    }

    private void releaseEdgeEffects() {
        isEdgeEffectLeftActive = false;
        isEdgeEffectRightActive = false;
        mEdgeEffectLeft.onRelease();
        mEdgeEffectRight.onRelease();
    }

    private void resetTouchFeedback() {
        mPressedIndex = -1;
        invalidate();
    }

    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Touching down stops any running fling, so the strip freezes under the finger.
            releaseEdgeEffects();
            mScroller.forceFinished(true);
            int pressedIndex = getItemAt(e.getX() + mScrollOffsetX, e.getY());
            if (pressedIndex > -1) {
                mPressedIndex = pressedIndex;
                invalidate();
            }
            return true;
        }

        // v is the scroll distance since the last event, positive when the finger moves left, so
        // adding it advances the offset.
        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            resetTouchFeedback();
            // Beyond either bound, the glow on that side is pulled by the distance as a fraction
            // of the view width.
            mScrollOffsetX += v;
            if (mScrollOffsetX < 0) {
                mEdgeEffectLeft.onPull(v / getMeasuredWidth());
                isEdgeEffectLeftActive = true;
            }
            if (mScrollOffsetX > mTotalWidth - getMeasuredWidth()) {
                mEdgeEffectRight.onPull(v / getMeasuredWidth());
                isEdgeEffectRightActive = true;
            }
            if (!awakenScrollBars()) {
                invalidate();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            releaseEdgeEffects();
            resetTouchFeedback();
        }

        // A tap on a gap, in the padding, or past the last item is ignored.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int tapped = getItemAt(e.getX() + mScrollOffsetX, e.getY());
            if (tapped > -1 && tapped < mData.size()) {
                // The listener is told about the new position before setSelection starts the
                // scroll animation, always with a null second argument.
                if (mListener != null) mListener.onSelectionChanged(tapped, null);
                setSelection(tapped);
            }
            releaseEdgeEffects();
            resetTouchFeedback();
            return true;
        }

        // Fling velocity is positive toward the right, so it is negated to scroll the offset the
        // other way. The fling is bounded between 0 and mTotalWidth minus the view width.
        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            resetTouchFeedback();
            releaseEdgeEffects();
            mScrollDirectionX = v > 0 ? 1 : -1;
            mScroller.fling(mScrollOffsetX,0,(int)-v,0,0,mTotalWidth - getMeasuredWidth(),0,0);
            if (!awakenScrollBars()) {
                ViewCompat.postInvalidateOnAnimation(ImagesListView.this);
            }
            return true;
        }

    };

    @Override
    protected int computeHorizontalScrollExtent() {
        return mCanvasWidth;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return getOffsetXInsideOfBounds();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return mTotalWidth;
    }

    /**
     * While the scroller runs, its x position becomes the offset. When it reports overscroll, the
     * current velocity is absorbed into the glow on the side being approached, once per release.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        boolean needsInvalidate = false;
        if (mScroller.computeScrollOffset()) {
            mScrollOffsetX = mScroller.getCurrX();
            if (mScroller.isOverScrolled()) {
                if (mScrollOffsetX < 0 && mScrollDirectionX > 0 && !isEdgeEffectLeftActive) {
                    mEdgeEffectLeft.onAbsorb(getCurrentVelocity());
                    isEdgeEffectLeftActive = true;
                    needsInvalidate = true;
                } else if (mScrollOffsetX > mTotalWidth - getMeasuredWidth() && mScrollDirectionX < 0 && !isEdgeEffectRightActive) {
                    mEdgeEffectRight.onAbsorb(getCurrentVelocity());
                    isEdgeEffectRightActive = true;
                    needsInvalidate = true;
                }
            }
        }
        // Redraws are requested until the scroller finishes.
        if (!mScroller.isFinished()) {
            needsInvalidate = true;
        }
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(ImagesListView.this);
        }
    }

    private int getCurrentVelocity() {
        return (int)mScroller.getCurrVelocity();
    }

    /**
     * Clamps to the range 0 to mTotalWidth minus the view width.
     */
    private int getOffsetXInsideOfBounds() {
        int localOffsetX = mScrollOffsetX;
        // The upper clamp comes first, so content narrower than the view ends at 0. For example, a
        // total of 300 in a 480-wide view gives -180, which is then raised to 0.
        if (localOffsetX > mTotalWidth - getMeasuredWidth()) localOffsetX = mTotalWidth - getMeasuredWidth();
        if (localOffsetX < 0) localOffsetX = 0;
        return localOffsetX;
    }

    /**
     * Replaces the data and creates fresh image and loading arrays, so earlier drawables are
     * dropped and their pending callbacks are ignored. The scroll offset is not reset.
     */
    public void setData(List<Integer> data, ImageView[] tempImages) {
        mData = data;
        mTempImages = tempImages;
        // AtomicReference cannot be instantiated as a generic array, hence the raw array.
        mImages = new AtomicReference[mData.size()];
        isImageLoading = new boolean[mData.size()];
        // Non-empty data selects item 0 and notifies the listener; empty data leaves
        // mSelectedIndex unchanged.
        if (mData.size() > 0) {
            mSelectedIndex = 0;
            if (mListener != null) mListener.onSelectionChanged(0,null);
        }
        isMeasurementChanged = true;
        invalidate();
    }

    public Integer getItem(int position) {
        return mData.get(position);
    }

    /**
     * Scrolls so the chosen item is centred, clamped to the content bounds. Asking for the
     * already-selected index does nothing.
     */
    public void setSelection(int index) {
        if (index != mSelectedIndex) {
            if (mItemWidth > 0 && mTotalWidth > 1) {
                mSelectedIndex = index;
                // This is the item's centre in content coordinates minus half the view width. For
                // example, width 100, padding 0, view width 480 and index 5 give 500 + 50 - 240 =
                // 310.
                int gotoPosition = (2 * PADDING_HORZ + mItemWidth) * index + mItemWidth / 2 + PADDING_HORZ - getMeasuredWidth() / 2;
                gotoPosition = Math.max(0, Math.min(mTotalWidth - getMeasuredWidth(), gotoPosition));
                mScrollDirectionX = gotoPosition <= mScrollOffsetX ? -1 : 1;
                mScroller.startScroll(mScrollOffsetX,0,gotoPosition - mScrollOffsetX, 0);
                if (!awakenScrollBars()) {
                    ViewCompat.postInvalidateOnAnimation(ImagesListView.this);
                }
                mIndexToSelect = -1;
            } else {
                // Before measurement, or before the first draw sets mTotalWidth, the request is
                // only stored. onDraw retries it after computing the width.
                mIndexToSelect = index;
            }
        }
    }

    public void setOnSelectionChangeListener(OnSelectionChangedListener listener) {
        this.mListener = listener;
    }

    /**
     * Both callers in this view pass null for the second argument.
     */
    public interface OnSelectionChangedListener {

        void onSelectionChanged(int position,String provided);

    }

    /**
     * Item size is recomputed only when the given size changes, and only for an exact height. The
     * view always takes the spec sizes, whatever their mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int ch = MeasureSpec.getSize(heightMeasureSpec);
        final int cw = MeasureSpec.getSize(widthMeasureSpec);
        if (cw != mCanvasWidth || ch != mCanvasHeight) {
            int hmode = MeasureSpec.getMode(heightMeasureSpec);

            // With any other height mode, the item size keeps its earlier value, which starts at
            // 0.
            switch (hmode) {
                case MeasureSpec.EXACTLY: {
                    mItemHeight = ch - 2 * PADDING_VERT;
                    mItemWidth = mItemHeight;
                    break;
                }
            }

            mCanvasWidth = cw;
            mCanvasHeight = ch;
            isMeasurementChanged = true;
        }
        setMeasuredDimension(cw,ch);
    }

    /**
     * The glows are painted after the content so they overlay it. The canvas is rotated so each
     * glow, which draws along its top edge, lies against the left or right side instead.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        boolean needsInvalidate = false;

        // With overscroll disabled, both glows are finished, so stale glow animations are never
        // drawn.
        final int overscrollMode = getOverScrollMode();
        if (overscrollMode == OVER_SCROLL_ALWAYS ||
                (overscrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS)) {
            if (!mEdgeEffectLeft.isFinished()) {
                final int restoreCount = canvas.save();
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();
                final int width = getWidth();

                // Rotating by 270 and shifting by the content height maps the glow onto the left
                // edge. setSize gets height and width swapped because the axes are turned.
                canvas.rotate(270);
                canvas.translate(-height + getPaddingTop(),0);
                mEdgeEffectLeft.setSize(height,width);
                needsInvalidate |= mEdgeEffectLeft.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }

            if (!mEdgeEffectRight.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth();
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();

                // Rotating by 90 and shifting by the view width puts the glow against the right
                // edge.
                canvas.rotate(90);
                canvas.translate(-getPaddingTop(), -width);
                mEdgeEffectRight.setSize(height,width);
                needsInvalidate |= mEdgeEffectRight.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
        } else {
            mEdgeEffectLeft.finish();
            mEdgeEffectRight.finish();
        }

        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(ImagesListView.this);
        }

    }

    /**
     * Fits a drawable into the item box at the given offset, keeping its aspect ratio and filling
     * the box. The overflow on the long side is cut off by the clip onDraw sets. For example, a
     * 200x100 image in a 100 box is scaled to 200x100 and shifted 50 px left, so its middle part
     * is shown.
     */
    private void fixDrawableBounds(Drawable drawable, int offsetX, int offsetY) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();

        // If the bounds already match the item height from an earlier draw, only the horizontal
        // position is recomputed.
        if (w > h) { // landscape like
            Rect bounds = drawable.getBounds();
            if (bounds.height() != 0 && bounds.height() == mItemHeight ) {
                drawable.setBounds((mItemWidth - bounds.width()) / 2 + offsetX, offsetY, (mItemWidth + bounds.width()) / 2 + offsetX, mItemHeight + offsetY );
            } else {
                int hscaled = mItemHeight;
                int wscaled = (hscaled * w) / h;
                int wrem = (mItemWidth - wscaled) / 2;
                drawable.setBounds(offsetX + wrem, offsetY, offsetX + wscaled + wrem, hscaled + offsetY);
            }
        } else if (h > w) { // portrait like
            Rect bounds = drawable.getBounds();
            if (bounds.width() != 0 && bounds.width() == mItemWidth) {
                drawable.setBounds(offsetX, bounds.top, offsetX + mItemWidth, bounds.bottom);
            } else {
                int wscaled = mItemWidth;
                int hscaled = (wscaled * h) / w;
                int hrem = (mItemHeight - hscaled) / 2;

                drawable.setBounds(offsetX, offsetY + hrem, offsetX + wscaled, offsetY + hscaled + hrem);
            }
        } else {
            drawable.setBounds(offsetX, offsetY, offsetX + mItemWidth, offsetY + mItemHeight);
        }
    }

    /**
     * Draws each visible item: its image or a spinning placeholder, a frame, and a pressed
     * overlay. It also keeps animation frames coming while loads or scrolls are in progress.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Picks up the scroller position here as well, so a frame drawn without computeScroll
        // still shows the current offset.
        if (mScroller.computeScrollOffset()) {
            mScrollOffsetX = mScroller.getCurrX();
        }
        if (null != mData && mItemWidth + 2 * PADDING_HORZ > 0) {
            if (isMeasurementChanged) {
                mTotalWidth = mData.size() * (mItemWidth + 2 * PADDING_HORZ);
                isMeasurementChanged = false;
            }

            // Unlike computeScroll, this check does not consult the active flags.
            if (mScroller.isOverScrolled()) {
                if (mScrollOffsetX < 0) mEdgeEffectLeft.onAbsorb(getCurrentVelocity());
                else if (mScrollOffsetX > mTotalWidth - getMeasuredWidth()) mEdgeEffectRight.onAbsorb(getCurrentVelocity());
            }

            int localOffsetX = getOffsetXInsideOfBounds();

            boolean requestInvalidate = false;

            // Only slots overlapping the view are drawn. With slot width 120, offset 250 and view
            // width 480, that is start 2 and end 730 / 120 + 1 = 7, so items 2 to 6, capped at the
            // data size.
            final int startIndex = Math.max(0, localOffsetX / (mItemWidth + 2 * PADDING_HORZ) );
            final int endIndex = Math.min(mData.size(),(getMeasuredWidth() + localOffsetX) / (mItemWidth + 2 * PADDING_HORZ) + 1);

            for (int i = startIndex; i < endIndex; i++) {
                int clipleft = PADDING_HORZ + (mItemWidth + 2 * PADDING_HORZ) * i - localOffsetX;
                int clipright = clipleft + mItemWidth;

                int cliptop = (mCanvasHeight - mItemHeight) / 2;
                int clipbottom = cliptop + mItemHeight;

                // REPLACE discards any earlier clip, so each image is cut exactly to its own box.
                canvas.clipRect(clipleft, cliptop, clipright, clipbottom, Region.Op.REPLACE);

                // A load starts only when none is in flight. After a failure the slot is empty and
                // the loading flag is cleared, so a later draw retries.
                if (null == mImages[i] || null == mImages[i].get()) {
                    if (!isImageLoading[i]) {
                        isImageLoading[i] = true;
                        displayImage(i);
                    }
                    canvas.save();
                    // Spins the placeholder around the item centre by the current angle.
                    canvas.rotate(mAnimationDegrees,clipleft + mItemWidth / 2,cliptop + mItemHeight / 2);
                    ANIM_LOAD_DRAWABLE.setBounds(clipleft, cliptop, clipright, clipbottom);
                    ANIM_LOAD_DRAWABLE.draw(canvas);
                    requestInvalidate = true;
                    canvas.restore();
                } else {
                    Drawable image = mImages[i].get();
                    fixDrawableBounds(image, clipleft, cliptop);
                    image.draw(canvas);
                    isImageLoading[i] = false;
                }

                // now clip to the whole canvas
                canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE);

                // draw frame
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(FRAME_WIDTH);
                mPaint.setColor(mSelectedIndex == i ? COLOR_FRAME_SELECTED : COLOR_FRAME_PLAIN);
                // The frame uses the selected colour for the selected item and the plain colour
                // for all others.
                canvas.drawRect(clipleft, cliptop, clipright, clipbottom, mPaint);

                // draw pressed state
                if (mPressedIndex == i) {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(COLOR_PRESSED);
                    canvas.drawRect(clipleft, cliptop, clipright, clipbottom, mPaint);
                }
            }

            // Runs after mTotalWidth is known, so a deferred selection can now scroll.
            if (mIndexToSelect > -1) {
                setSelection(mIndexToSelect);
            }

            // While any placeholder is showing, mObjectAnimator runs 10 ms later and triggers the
            // next frame. This loop also makes a newly loaded image appear, and it ends once every
            // visible image is loaded.
            if (requestInvalidate) postDelayed(mObjectAnimator,10);
            if (!mScroller.isFinished()) {
                ViewCompat.postInvalidateOnAnimation(ImagesListView.this);
            }
        }
    }

    /**
     * Advances the placeholder rotation and requests a redraw; onDraw reposts it as needed.
     */
    private Runnable mObjectAnimator = new Runnable() {
        @Override
        public void run() {
            mAnimationDegrees += 5;
            ViewCompat.postInvalidateOnAnimation(ImagesListView.this);
        }
    };

    /**
     * Starts an asynchronous load for the id at this index, using the holder view at the same
     * index and the configured image provider.
     */
    private void displayImage(final int index) {
        // Captures the current array so callbacks can tell whether setData has replaced it since
        // this load started.
        final AtomicReference<Drawable>[] images = mImages;
        AsyncImageLoader.displayImage(context, mTempImages[index], mData.get(index), null, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Results for replaced data are dropped without touching the new arrays.
                if (images != mImages) return;
                // The index comes from the view's tag, not from the method parameter.
                int index = (Integer)view.getTag();
                if (null != mImages[index]) {
                    BitmapDrawable bmpDrawable = (BitmapDrawable)mImages[index].get();
                    if (null != bmpDrawable && null != bmpDrawable.getBitmap()) bmpDrawable.getBitmap().recycle();
                }
                // Emptying the slot and clearing the flag lets the next onDraw that reaches this
                // item start a new load.
                mImages[index] = null;
                isImageLoading[index] = false;
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (images != mImages) return;
                int index = (Integer)view.getTag();
                // The finished bitmap is wrapped for drawing. No redraw is requested here; the
                // placeholder loop's next frame shows it.
                mImages[index] = new AtomicReference<Drawable>(new BitmapDrawable(context.getResources(),loadedImage));
                isImageLoading[index] = false;
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (images != mImages) return;
                int index = (Integer)view.getTag();
                if (null != mImages[index]) {
                    BitmapDrawable bmpDrawable = (BitmapDrawable)mImages[index].get();
                    if (null != bmpDrawable && null != bmpDrawable.getBitmap()) bmpDrawable.getBitmap().recycle();
                }
                mImages[index] = null;
                isImageLoading[index] = false;
            }
        },imageProvider);
    }

}
