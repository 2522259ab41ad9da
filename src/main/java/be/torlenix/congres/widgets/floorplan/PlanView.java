package be.torlenix.congres.widgets.floorplan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import be.torlenix.congres.R;
import be.torlenix.congres.widgets.OverScrollerCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The PlanView shows a floorplan bitmap with items on top of it. The plan can be scrolled
 * and zoomed, and a listener is notified when an item is clicked.
 */
public class PlanView extends View {

    private OnItemClickListener mListener;
    private List<PlanItem> mItems;
    private Bitmap mBitmap;

    /** Dimension of the PlanView. */
    private int mCanvasWidth, mCanvasHeight;

    private boolean isEdgeEffectLeftActive = false; // indicates if left edge effect is active
    private boolean isEdgeEffectRightActive = false; // indicates if right edge effect is active
    private boolean isEdgeEffectTopActive = false; // indicates if top edge effect is active
    private boolean isEdgeEffectBottomActive = false; // indicates if bottom edge effect is active

    private boolean isMeasurementChanged = false; // indicates if the renderer must be initialized again in the next onDraw

    private int mScrollDirectionX; // direction of scrolling when edge effect is absorbed (used in computeScroll())
    private int mScrollDirectionY; // direction of scrolling when edge effect is absorbed (used in computeScroll())

    private int mOffsetX; // current offset on X axis
    private int mOffsetY; // current offset on Y axis

    private int mTotalWidth = 1; // marks total width of content
    private int mTotalHeight = 1; // marks total height of content
    private float mScaleFactor = 1; // marks current scale of content

    private GestureDetector mGestureDetectorMain; // detector for gestures such as click
    private ScaleGestureDetector mGestureDetectorScale; // detector for scaling (pinch to zoom) gesture

    private OverScrollerCompat mScroller; // scroller used for flinging

    private PlanRenderer mRenderer;

    /**
     * Edge effects when edge of content is reached
     */
    private EdgeEffectCompat mEdgeEffectLeft, mEdgeEffectRight, mEdgeEffectTop, mEdgeEffectBottom;

    public PlanView(Context context, AttributeSet attr) {

        super(context, attr);

        mRenderer = new PlanRenderer(this);

        mGestureDetectorMain = new GestureDetector(context, mOnMainGestureListener);

        mGestureDetectorScale = new ScaleGestureDetector(context, mOnScaleGestureListener);

        mScroller = new OverScrollerCompat(context);

        mEdgeEffectLeft = new EdgeEffectCompat(context);
        mEdgeEffectRight = new EdgeEffectCompat(context);
        mEdgeEffectTop = new EdgeEffectCompat(context);
        mEdgeEffectBottom = new EdgeEffectCompat(context);

        // by default, enable scrollbars
        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);

        // initialize scrollbars by hidden Android call
        TypedArray a = context.obtainStyledAttributes(R.styleable.ScheduleView);
        try {
			Method m = View.class.getDeclaredMethod("initializeScrollbars", TypedArray.class);
			if (m != null) m.invoke(this, a);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
        a.recycle();
    }

    /* =====================================================================================================
     * OVERRIDE METHODS
	 * ===================================================================================================== */

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mRenderer.startBlinker();
	}

	@Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mRenderer.stopBlinker();
	}

    /**
     * Pause blinking of the selected item.
     */
    public void pauseBlinking() {
        mRenderer.pauseBlinking();
    }

    /**
     * Resume blinking of the selected item.
     */
    public void resumeBlinking() {
        mRenderer.resumeBlinking();
    }

    /**
     * Setup the data and the background bitmap of the floorplan
     * @param data the items shown on the floorplan
     * @param background the background bitmap; nothing is drawn while it is null
     */
    public void setData(List<PlanItem> data, Bitmap background) {
        mItems = data;
        mBitmap = background;
        isMeasurementChanged = true;
        invalidate();
    }

    /**
     * Clears the items and recycles the old background bitmap.
     */
    public void clear() {
        boolean invalidate = false;
        if (mItems != null) {
            mItems.clear();
            invalidate = true;
        }
        if (mBitmap != null) {
            mRenderer.clearBitmap();
            mBitmap.recycle();
            mBitmap = null;
            invalidate = true;
        }
        if (invalidate) {
            isMeasurementChanged = true;
            invalidate();
        }
    }

    public boolean isDataSet() {
        return mItems != null && mBitmap != null;
    }

    /**
     * Set click listener for items.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClicked(long occurrenceId, long recordId);
    }

    /**
     * Redraws the view so the blinking item is updated.
     */
    void invalidateForBlink(long recordId) {
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int heightValue = MeasureSpec.getSize(heightMeasureSpec);
        int widthValue = MeasureSpec.getSize(widthMeasureSpec);

        if (widthValue != mCanvasWidth || heightValue != mCanvasHeight) {
            // instead of onSizeChanged let's use onMeasure to
            // react on changing width and height of View
            // and set "layout" dimension variables
            mCanvasWidth = widthValue;
            mCanvasHeight = heightValue;
            isMeasurementChanged = true;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int eventAction = event.getAction();

        if (eventAction == MotionEvent.ACTION_CANCEL) {
            // reset so that content will not bounce more than limit
            mOffsetX = getOffsetXInsideOfBounds();
            mOffsetY = getOffsetYInsideOfBounds();

            // reset edge effects in order to prepare for new absorb
            releaseEdgeEffects();

            resetTouchFeedback();

            // redraw so released edge effect changes are visualized
            ViewCompat.postInvalidateOnAnimation(this);

        }

        if (eventAction == MotionEvent.ACTION_UP) {
            // reset so that content will not bounce more than limit
            mOffsetX = getOffsetXInsideOfBounds();
            mOffsetY = getOffsetYInsideOfBounds();

            // reset edge effects in order to prepare for new absorb
            releaseEdgeEffects();

            resetTouchFeedback();

            // redraw so released edge effect changes are visualized
            ViewCompat.postInvalidateOnAnimation(this);
        }

        boolean val = super.onTouchEvent(event);

        // make sure to run both, main (click, long click, scroll) detector and scaling detector
        // important is the order, as "||" would lead to ignoring second operation
        // when first one returns "true"
        val |= mGestureDetectorMain.onTouchEvent(event);
        val |= mGestureDetectorScale.onTouchEvent(event);

        return val;
    }

    /*
     * =====================================================================================================
	 * GESTURE DETECTOR
	 * =====================================================================================================
	 */
    private void resetTouchFeedback() {
        if (mRenderer.releaseTouch()) {
            this.invalidate();
        }
    }

    private GestureDetector.OnGestureListener mOnMainGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // release last registered edge effects
            releaseEdgeEffects();
            // stop scrolling as soon as another touch is made
            mScroller.forceFinished(true);
            // check if selected
            if (mRenderer.touchItem(Math.round((mOffsetX + e.getX()) / mScaleFactor), Math.round((mOffsetY + e.getY()) / mScaleFactor))) {
                // redraw if selected
                PlanView.this.invalidate();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            resetTouchFeedback();

            mOffsetX += distanceX;
            mOffsetY += distanceY;

            // absorb edge effects
            if (mOffsetX < 0) {
                mEdgeEffectLeft.onPull(distanceX / getMeasuredWidth());
                isEdgeEffectLeftActive = true;
            }
            if (mOffsetX > mTotalWidth * mScaleFactor - getMeasuredWidth()) {
                mEdgeEffectRight.onPull(distanceX / getMeasuredWidth());
                isEdgeEffectRightActive = true;
            }

            if (mOffsetY < 0) {
                mEdgeEffectTop.onPull(distanceY / getMeasuredHeight());
                isEdgeEffectTopActive = true;
            }
            if (mOffsetY > mTotalHeight * mScaleFactor - getMeasuredHeight()) {
                mEdgeEffectBottom.onPull(distanceY / getMeasuredHeight());
                isEdgeEffectBottomActive = true;
            }

            if (!awakenScrollBars()) {
                // redraw so edge effect exponential amount is reached
                PlanView.this.invalidate();
            }

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            long[] selectedItem = mRenderer.getItemAt(Math.round((mOffsetX + e.getX()) / mScaleFactor), Math.round((mOffsetY + e.getY()) / mScaleFactor));
            if (selectedItem != null && mListener != null) {
                mListener.onItemClicked(selectedItem[0], selectedItem[1]);
            }
            releaseEdgeEffects();
            resetTouchFeedback();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            resetTouchFeedback();
            releaseEdgeEffects();

            mScrollDirectionX = velocityX > 0 ? 1 : -1;
            mScrollDirectionY = velocityY > 0 ? 1 : -1;

            mScroller.fling(mOffsetX, mOffsetY, (int) -velocityX, (int) -velocityY, 0, Math.round(mTotalWidth * mScaleFactor - getMeasuredWidth()), 0, Math.round(mTotalHeight * mScaleFactor - getMeasuredHeight()));

            // start scroll bar animation
            if (!awakenScrollBars()) {
                ViewCompat.postInvalidateOnAnimation(PlanView.this);
            }

            return true;
        }
    };

    private void releaseEdgeEffects() {
        isEdgeEffectLeftActive = false;
        isEdgeEffectRightActive = false;
        isEdgeEffectTopActive = false;
        isEdgeEffectBottomActive = false;
        mEdgeEffectLeft.onRelease();
        mEdgeEffectRight.onRelease();
        mEdgeEffectTop.onRelease();
        mEdgeEffectBottom.onRelease();
    }

    /**
     * Handle scaling
     */
    private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float oldScale = mScaleFactor;
            mScaleFactor *= detector.getScaleFactor();
            if (mScaleFactor < mRenderer.getScaleLimitLower()) mScaleFactor = mRenderer.getScaleLimitLower();
            if (mScaleFactor > mRenderer.getScaleLimitUpper()) mScaleFactor = mRenderer.getScaleLimitUpper();
            mOffsetX = Math.round(mTotalWidth * (mScaleFactor - oldScale) / 2 + mOffsetX);
            mOffsetY = Math.round(mTotalHeight * (mScaleFactor - oldScale) / 2 + mOffsetY);

            ViewCompat.postInvalidateOnAnimation(PlanView.this);

            return true;
        }
    };

    /*
     * =====================================================================================================
	 * CUSTOM SCROLL VIA COMPUTE SCROLL
	 * =====================================================================================================
	 */
    @Override
    protected int computeHorizontalScrollExtent() {
        return mCanvasWidth;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return mCanvasHeight;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return getOffsetXInsideOfBounds();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getOffsetYInsideOfBounds();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return Math.round(mTotalWidth * mScaleFactor);
    }

    @Override
    protected int computeVerticalScrollRange() {
        return Math.round(mTotalHeight * mScaleFactor);
    }

    @Override
    public void computeScroll() {
        // implement logic of scrolling
        super.computeScroll();

        // check if OverScrollerCompat instance made some change from last computeScrollOffset()
        boolean needsInvalidate = false;
        if (mScroller.computeScrollOffset()) {
            // set new position
            mOffsetX = mScroller.getCurrX();
            mOffsetY = mScroller.getCurrY();

            // check if scrolling exceeded left, right, top or bottom position
            // and absorb the velocity as the edge effect (glow)
            if (mScroller.isOverScrolled()) {
                if (mOffsetX < 0 && mScrollDirectionX > 0 && !isEdgeEffectLeftActive) {
                    // edge effect left
                    mEdgeEffectLeft.onAbsorb(getCurrentVelocity());
                    isEdgeEffectLeftActive = true;
                    needsInvalidate = true;
                } else if (mOffsetX > mTotalWidth * mScaleFactor - getMeasuredWidth() && mScrollDirectionX < 0 && !isEdgeEffectRightActive) {
                    // edge effect right
                    mEdgeEffectRight.onAbsorb(getCurrentVelocity());
                    isEdgeEffectRightActive = true;
                    needsInvalidate = true;
                } else if (mOffsetY < 0 && mScrollDirectionY > 0 && !isEdgeEffectTopActive) {
                    // edge effect top
                    mEdgeEffectTop.onAbsorb(getCurrentVelocity());
                    isEdgeEffectTopActive = true;
                    needsInvalidate = true;
                } else if (mOffsetY > mTotalHeight * mScaleFactor - getMeasuredHeight() && mScrollDirectionY < 0 && !isEdgeEffectBottomActive) {
                    // edge effect bottom
                    mEdgeEffectBottom.onAbsorb(getCurrentVelocity());
                    isEdgeEffectBottomActive = true;
                    needsInvalidate = true;
                }
            }
        }

        // check if OverScrollerCompat still scrolling
        if (!mScroller.isFinished()) {
            needsInvalidate = true;
        }

        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }

    }

    private int getCurrentVelocity() {
        return (int) mScroller.getCurrVelocity();
    }

    private int getOffsetXInsideOfBounds() {
        int localOffsetX = mOffsetX;
        if (localOffsetX > mTotalWidth * mScaleFactor - getMeasuredWidth()) {
            localOffsetX = Math.round(mTotalWidth * mScaleFactor - getMeasuredWidth());
        }
        if (localOffsetX < 0) {
            localOffsetX = 0;
        }

        if (getMeasuredWidth() > mTotalWidth * mScaleFactor) {
            localOffsetX = Math.round((mTotalWidth * mScaleFactor - getMeasuredWidth()) / 2);
        }

        return localOffsetX;
    }

    private int getOffsetYInsideOfBounds() {
        int localOffsetY = mOffsetY;
        if (localOffsetY > mTotalHeight * mScaleFactor - getMeasuredHeight()) {
            localOffsetY = Math.round(mTotalHeight * mScaleFactor - getMeasuredHeight());
        }
        if (localOffsetY < 0) {
            localOffsetY = 0;
        }

        if (getMeasuredHeight() > mTotalHeight * mScaleFactor) {
            localOffsetY = Math.round((mTotalHeight * mScaleFactor - getMeasuredHeight()) / 2);
        }

        return localOffsetY;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        boolean needsInvalidate = false;

        final int overScrollMode = getOverScrollMode();

        if (overScrollMode == View.OVER_SCROLL_ALWAYS || overScrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS) {
            if (!mEdgeEffectLeft.isFinished()) {
                final int restoreCount = canvas.save();

                final int height = getHeight() - getPaddingTop() - getPaddingBottom();
                final int width = getWidth();

                canvas.rotate(270);
                canvas.translate(-height + getPaddingTop(), 0);
                mEdgeEffectLeft.setSize(height, width);
                needsInvalidate |= mEdgeEffectLeft.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
            if (!mEdgeEffectRight.isFinished()) {
                int restoreCount = canvas.save();

                final int width = getWidth();
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();

                canvas.rotate(90);
                canvas.translate(-getPaddingTop(), -width);
                mEdgeEffectRight.setSize(height, width);
                needsInvalidate |= mEdgeEffectRight.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
            if (!mEdgeEffectTop.isFinished()) {
                final int restoreCount = canvas.save();

                final int width = getWidth() - getPaddingLeft() - getPaddingRight();
                final int height = getHeight();

                canvas.rotate(0);
                canvas.translate(getPaddingLeft(), 0);
                mEdgeEffectTop.setSize(width, height);
                needsInvalidate |= mEdgeEffectTop.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
            if (!mEdgeEffectBottom.isFinished()) {
                final int restoreCount = canvas.save();

                final int width = getWidth() - getPaddingLeft() - getPaddingRight();
                final int height = getHeight();

                canvas.rotate(180);
                canvas.translate(-width - getPaddingLeft(), -height);
                mEdgeEffectBottom.setSize(width, height);
                needsInvalidate |= mEdgeEffectBottom.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
        } else {
            mEdgeEffectLeft.finish();
            mEdgeEffectRight.finish();
            mEdgeEffectTop.finish();
            mEdgeEffectBottom.finish();
        }

        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // when there is no data set, do nothing on traversal
        if (mBitmap == null) return;

        int localOffsetX, localOffsetY;

        if (isMeasurementChanged) {
            isMeasurementChanged = false;

            mRenderer.initialize(mItems, mBitmap, getMeasuredWidth(), getMeasuredHeight());
            mTotalWidth = mRenderer.getWidth();
            mTotalHeight = mRenderer.getHeight();
            mScaleFactor = mRenderer.getScaleLimitLower();
            mOffsetX = Math.round((mTotalWidth * mScaleFactor - getMeasuredWidth()) / 2);
            mOffsetY = Math.round((mTotalHeight * mScaleFactor - getMeasuredHeight()) / 2);
        }

        // check if OverScrollerCompat has scrolled
        if (mScroller.computeScrollOffset()) {
            mOffsetX = mScroller.getCurrX();
            mOffsetY = mScroller.getCurrY();
        }

        // absorb current edge effect velocity on respective edge
        if (mScroller.isOverScrolled()) {
            if (mOffsetX < 0) {
                // edge effect left
                mEdgeEffectLeft.onAbsorb(getCurrentVelocity());
            } else if (mOffsetX > mTotalWidth * mScaleFactor - getMeasuredWidth()) {
                // edge effect right
                mEdgeEffectRight.onAbsorb(getCurrentVelocity());
            } else if (mOffsetY < 0) {
                // edge effect top
                mEdgeEffectTop.onAbsorb(getCurrentVelocity());
            } else if (mOffsetY > mTotalHeight * mScaleFactor - getMeasuredHeight()) {
                // edge effect bottom
                mEdgeEffectBottom.onAbsorb(getCurrentVelocity());
            }
        }

        // check also if scroll offset is not off screen bounds
        // (happens when jumping/scrolling to the boundary using mScroller)
        // fix offset with getOffsetXInsideOfBounds() and getOffsetYInsideOfBounds()
        localOffsetX = getOffsetXInsideOfBounds();
        localOffsetY = getOffsetYInsideOfBounds();

        canvas.save();
        canvas.translate(-localOffsetX, -localOffsetY);
        canvas.scale(mScaleFactor, mScaleFactor);

        mRenderer.draw(canvas);

        canvas.restore();
    }

    /* =====================================================================================================
     * CLASSES
     * ===================================================================================================== */

    public static class PlanItem {

		public static final int SHAPE_RECTANGLE = 1;
		public static final int SHAPE_POLYGON = 2;
		public static final int SHAPE_CIRCLE = 3;

        private long generatedId;
        private long locationId;
        private long floorId;

        private boolean selected;
        private int shapeTypeId;
        private List<PointF> shapeCoords;

        public long getGeneratedId() {
            return generatedId;
        }

        public void setGeneratedId(long generatedId) {
            this.generatedId = generatedId;
        }

        public long getLocationId() {
            return locationId;
        }

        public void setLocationId(long locationId) {
            this.locationId = locationId;
        }

        public long getFloorId() {
            return floorId;
        }

        public void setFloorId(long floorId) {
            this.floorId = floorId;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public int getShapeTypeId() {
            return shapeTypeId;
        }

        public void setShapeTypeId(int shapeTypeId) {
            this.shapeTypeId = shapeTypeId;
        }

        public List<PointF> getShapeCoords() {
            return shapeCoords;
        }

        public void setShapeCoords(List<PointF> shapeCoords) {
            this.shapeCoords = shapeCoords;
        }
    }

}
