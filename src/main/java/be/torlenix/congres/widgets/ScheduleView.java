/*
 * Draws a schedule of program items under location titles that can be dragged, flung and
 * pinch-zoomed. It hands layout, hit-testing and painting to ScheduleRenderer and keeps only the
 * viewport offsets, zoom and edge-glow state itself. setData stores the lists and flags a
 * relayout. The next onDraw initializes the renderer with the measured width and zoom, reads back
 * the content size and, for new data, seeds the offsets. Touches run through a gesture detector
 * and a scale detector, which move the offsets or start OverScrollerCompat flings; computeScroll
 * and onDraw copy fling positions back into the offsets. Taps are turned into ids by the renderer
 * and sent to OnItemClickListener.
 */
package be.torlenix.congres.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import be.torlenix.congres.R;
import be.torlenix.congres.models.mainmodels.LocationModel;
import be.torlenix.congres.models.mainmodels.ProgramModel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ScheduleView extends View {

    /**
     * Null until setData, and onDraw draws nothing while it is null; onSingleTapUp searches it to
     * confirm that a tapped id is present.
     */
    private List<ProgramModel> mScheduleItems;
    private List<LocationModel> mLocationTitles;
    private ScheduleRenderer mRenderer;

    private GestureDetector mGestureDetectorMain;
    private ScaleGestureDetector mGestureDetectorScale;

    private OnItemClickListener mOnItemClickListener;

    private OverScrollerCompat mScroller;

    private EdgeEffectCompat mEdgeEffectLeft;
    private EdgeEffectCompat mEdgeEffectRight;
    private EdgeEffectCompat mEdgeEffectTop;
    private EdgeEffectCompat mEdgeEffectBottom;

    /**
     * Not final because setInitialNumHoursOnScreen may lower it, so a starting zoom below 0.25 is
     * not clamped back up by the first pinch.
     */
    private float SCALE_LIMIT_LOWER = 0.25f;
    private final float SCALE_LIMIT_UPPER = 1f;

    /**
     * Set while a pull or absorb glow runs on that edge, so computeScroll feeds each edge at most
     * once until releaseEdgeEffects clears the flags.
     */
    private boolean isEdgeEffectLeftActive = false;
    private boolean isEdgeEffectRightActive = false;
    private boolean isEdgeEffectTopActive = false;
    private boolean isEdgeEffectBottomActive = false;

    /**
     * Tells onDraw to rebuild the renderer layout; it is set by a size change, by scaling and by
     * setData.
     */
    private boolean isMeasurementChanged = false;
    /**
     * Only while this is set does onDraw replace the offsets with the renderer's initial ones, so
     * a resize or a pinch keeps the current scroll position.
     */
    private boolean isNewData = false;

    /**
     * Content size from the renderer. Before the first layout both stay 1, so the clamped offsets
     * come out as 0 for any view larger than 1 px.
     */
    private int mTotalWidth = 1;
    private int mTotalHeight = 1;

    private int mCanvasWidth;
    private int mCanvasHeight;

    /**
     * Sign of the last fling velocity, +1 or -1. A positive velocity lowers the offset, so in
     * computeScroll +1 pairs with passing the left or top edge.
     */
    private int mScrollDirectionX;
    private int mScrollDirectionY;

    private float mScaleFactor = 1.f;

    private Date mDate;
    private String timeZone;
    private Date mInitialFocus;
    private boolean mPlaceFocusCenter;

    /**
     * Top-left of the viewport inside the content, in pixels. A drag or fling may push it past 0
     * or past total minus view size, which is what starts the edge glows; it is clamped for
     * drawing and when the finger lifts.
     */
    private int mOffsetX;
    private int mOffsetY;

    private GestureDetector.OnGestureListener mOnMainGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops any running fling and glow, so the drag starts from the current
            // offset.
            releaseEdgeEffects();
            mScroller.forceFinished(true);

            // Titles are hit-tested without mOffsetX, so they are treated as fixed horizontally,
            // while items use both offsets; each call's true result means the pressed state
            // changed and a redraw is needed.
            if(mRenderer.touchTitle((int) e.getX(), mOffsetY + (int) e.getY()))
                invalidate();

            if(mRenderer.touchItem((int) e.getX() + mOffsetX, (int) e.getY() + mOffsetY))
                invalidate();

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            resetTouchFeedback();
            // distanceX and distanceY are the previous minus the current finger position, so
            // moving the finger 30 px left adds 30 to mOffsetX; nothing is clamped here, and going
            // past an edge pulls that edge's glow by the distance as a fraction of the view size.
            mOffsetX += distanceX;
            mOffsetY += distanceY;
            if(mOffsetX < 0){
                mEdgeEffectLeft.onPull(distanceX / getMeasuredWidth());
                isEdgeEffectLeftActive = true;
            }
            // The right and bottom limits are total size minus view size; with content smaller
            // than the view this limit is negative, so both the left and the right glow can be
            // pulled.
            if(mOffsetX > mTotalWidth - getMeasuredWidth()){
                mEdgeEffectRight.onPull(distanceX / getMeasuredWidth());
                isEdgeEffectRightActive = true;
            }
            if(mOffsetY < 0){
                mEdgeEffectTop.onPull(distanceY / getMeasuredHeight());
                isEdgeEffectTopActive = true;
            }
            if(mOffsetY > mTotalHeight - getMeasuredHeight()){
                mEdgeEffectBottom.onPull(distanceY / getMeasuredHeight());
                isEdgeEffectBottomActive = true;
            }

            // awakenScrollBars schedules its own redraw when it shows the bars, so invalidate is
            // only needed when it returns false.
            if(!awakenScrollBars())
                invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // An id is reported only if it is positive and matches an entry in the current list;
            // one tap can report both an item and a title when the renderer returns ids for both.
            if (mOnItemClickListener != null) {
                int itemId = mRenderer.getItemId(((int) e.getX() + mOffsetX), ((int) e.getY() + mOffsetY));
                if (itemId > 0) {
                    for (ProgramModel item : mScheduleItems) {
                        if (item.getId() == itemId) {
                            mOnItemClickListener.onItemClicked(itemId);
                            break;
                        }
                    }
                }
                int titleId = mRenderer.getTitleId((int) e.getX(), (int) e.getY() + mOffsetY);
                if (titleId > 0) {
                    for (LocationModel title : mLocationTitles) {
                        // Titles flagged isFictive are found but never reported.
                        if (title.getId() == titleId && title.isFictive() == false) {
                            mOnItemClickListener.onTitleClicked(titleId);
                            break;
                        }
                    }
                }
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

            // The scroller works in offset space, so the velocities are negated: a rightward fling
            // of 2000 px/s drives the offset toward 0. The fling is bounded by 0 and total minus
            // view size on each axis.
            mScroller.fling(mOffsetX,
                    mOffsetY,
                    (int) -velocityX,
                    (int) -velocityY,
                    0,
                    (mTotalWidth - getMeasuredWidth()),
                    0,
                    mTotalHeight - getMeasuredHeight());
            if (!awakenScrollBars()) {
                ViewCompat.postInvalidateOnAnimation(ScheduleView.this);
            }
            return true;
        }
    };

    private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float oldScale = mScaleFactor;
            // The pinch factor multiplies the current zoom, which is then clamped. The offsets are
            // scaled by the applied ratio so the content at the viewport's top-left stays put: an
            // offset of 400 at 0.5 zoomed to 1.0 becomes 800. The new layout is built on the next
            // onDraw.
            mScaleFactor *= detector.getScaleFactor();

            if (mScaleFactor < SCALE_LIMIT_LOWER) {
                mScaleFactor = SCALE_LIMIT_LOWER;
            }
            if(mScaleFactor > SCALE_LIMIT_UPPER){
                mScaleFactor = SCALE_LIMIT_UPPER;
            }
            mOffsetX = Math.round(mOffsetX * mScaleFactor / oldScale);
            mOffsetY = Math.round(mOffsetY * mScaleFactor / oldScale);
            isMeasurementChanged = true;
            ViewCompat.postInvalidateOnAnimation(ScheduleView.this);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Accepting every scale start is what lets onScale run.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    };

    public ScheduleView(Context context, AttributeSet attrs){
        super(context, attrs);
        mRenderer = new ScheduleRenderer(context);

        mGestureDetectorMain = new GestureDetector(context, mOnMainGestureListener);
        mGestureDetectorScale = new ScaleGestureDetector(context, mOnScaleGestureListener);

        mScroller = new OverScrollerCompat(context);
        mEdgeEffectLeft = new EdgeEffectCompat(context);
        mEdgeEffectRight = new EdgeEffectCompat(context);
        mEdgeEffectTop = new EdgeEffectCompat(context);
        mEdgeEffectBottom = new EdgeEffectCompat(context);

        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);
        // The array is recycled whether or not the reflective call worked; a failure only prints
        // the stack trace and construction goes on.
        TypedArray a = context.obtainStyledAttributes(R.styleable.ScheduleView);
        // Scrollbars of a custom view are only set up through View's hidden initializeScrollbars method.
        try {
            Method m = View.class.getDeclaredMethod("initializeScrollbars", new Class[]{TypedArray.class});
            if (m != null) {
                m.invoke(this, a);
            }
        }catch (NoSuchMethodException e){
            e.printStackTrace();
        }catch (InvocationTargetException e){
            e.printStackTrace();
        }catch(IllegalAccessException e){
            e.printStackTrace();
        }
        a.recycle();
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Sets the starting zoom to 1/n for n hours, so 2 hours gives 0.5; values of 0 or less are
     * ignored. If 1/n is below the lower limit the limit drops to match, so 8 hours gives 0.125
     * and pinching can't go below that. No relayout is requested, so the zoom only takes effect at
     * the next layout, such as the one setData triggers.
     */
    public void setInitialNumHoursOnScreen(int nHoursOnScreen){
        if(nHoursOnScreen > 0){
            mScaleFactor = 1.f/((float)nHoursOnScreen);
            if(mScaleFactor < SCALE_LIMIT_LOWER)
                SCALE_LIMIT_LOWER = mScaleFactor;
        }
    }

    /**
     * Flags both a relayout and new data, so the next onDraw rebuilds the layout and moves to the
     * renderer's initial offsets for initialFocusTime. The lists are stored by reference.
     */
    public void setData(Date date, List<LocationModel> titles, List<ProgramModel> items, Date initialFocusTime, boolean placeFocusCenter, String timeZone) {
        mDate = date;
        this.timeZone = timeZone;
        mInitialFocus = initialFocusTime;
        mPlaceFocusCenter = placeFocusCenter;
        mScheduleItems = items;
        mLocationTitles = titles;
        isNewData = true;
        isMeasurementChanged = true;
        invalidate();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * On finger up or cancel the offsets are pulled back inside the content before the detectors
     * see the event. A fling started by the same up event therefore begins from the clamped
     * offsets. All three handlers always receive the event and their results are ORed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if(action == MotionEvent.ACTION_CANCEL){
            mOffsetX = getOffsetXInsideOfBounds();
            mOffsetY = getOffsetYInsideOfBounds();
            releaseEdgeEffects();
            resetTouchFeedback();
            ViewCompat.postInvalidateOnAnimation(this);
        }

        if (action == MotionEvent.ACTION_UP) {
            mOffsetX = getOffsetXInsideOfBounds();
            mOffsetY = getOffsetYInsideOfBounds();
            releaseEdgeEffects();
            resetTouchFeedback();
            ViewCompat.postInvalidateOnAnimation(this);
        }

        boolean result = super.onTouchEvent(event);
        result |= mGestureDetectorMain.onTouchEvent(event);
        result |= mGestureDetectorScale.onTouchEvent(event);
        return result;
    }

    /**
     * Clears the renderer's pressed highlight and redraws only when the renderer reports a change.
     */
    private void resetTouchFeedback() {
        if(mRenderer.releaseTouch())
            invalidate();
    }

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
     * The scroll-bar metrics use the view size, the clamped offset and the content size, so the
     * thumb stays inside its track while the raw offset is past an edge.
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
        return mTotalWidth;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return mTotalHeight;
    }

    /**
     * The framework calls this while drawing. It advances the fling, copies its position into the
     * offsets and, when past an edge in the fling's direction, starts that edge's glow once with
     * the scroller's current velocity. Frames keep being posted until the scroller finishes.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        boolean needsInvalidate = false;
        if (mScroller.computeScrollOffset()) {
            mOffsetX = mScroller.getCurrX();
            mOffsetY = mScroller.getCurrY();
            if (mScroller.isOverScrolled()) {
                // Don't allow absorbing from both sides at once.
                if (mOffsetX < 0 && mScrollDirectionX > 0 && !isEdgeEffectLeftActive) {
                    mEdgeEffectLeft.onAbsorb(getCurrentVelocity());
                    isEdgeEffectLeftActive = true;
                    needsInvalidate = true;
                }
                else if (mOffsetX > mTotalWidth - getMeasuredWidth() && mScrollDirectionX < 0 && !isEdgeEffectRightActive){
                    mEdgeEffectRight.onAbsorb(getCurrentVelocity());
                    isEdgeEffectRightActive = true;
                    needsInvalidate = true;
                }
                else if (mOffsetY < 0 && mScrollDirectionY > 0 && !isEdgeEffectTopActive) {
                    mEdgeEffectTop.onAbsorb(getCurrentVelocity());
                    isEdgeEffectTopActive = true;
                    needsInvalidate = true;
                }
                else if (mOffsetY > mTotalHeight - getMeasuredHeight() && mScrollDirectionY < 0 && !isEdgeEffectBottomActive){
                    mEdgeEffectBottom.onAbsorb(getCurrentVelocity());
                    isEdgeEffectBottomActive = true;
                    needsInvalidate = true;
                }
            }
        }
        if (!mScroller.isFinished()) {
            needsInvalidate = true;
        }
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private int getCurrentVelocity() {
        int velocity = (int) mScroller.getCurrVelocity();
        return velocity;
    }

    /**
     * Applies the upper bound first and the lower bound last, so content narrower than the view
     * gives 0: for total 500 and view 1080 the upper bound is -580, which then becomes 0.
     */
    private int getOffsetXInsideOfBounds() {
        int localOffsetX = mOffsetX;
        if(localOffsetX > mTotalWidth - getMeasuredWidth())
            localOffsetX = (mTotalWidth - getMeasuredWidth());
        if(localOffsetX < 0)
            localOffsetX = 0;
        return localOffsetX;
    }

    private int getOffsetYInsideOfBounds() {
        int localOffsetY = mOffsetY;
        if(localOffsetY > mTotalHeight - getMeasuredHeight())
            localOffsetY = mTotalHeight - getMeasuredHeight();
        if(localOffsetY < 0)
            localOffsetY = 0;
        return localOffsetY;
    }

    /**
     * Only a real size change flags a relayout; super still records the measured dimensions.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if(width != mCanvasWidth || height != mCanvasHeight) {
            mCanvasWidth = width;
            mCanvasHeight = height;
            isMeasurementChanged = true;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Paints the edge glows over the finished content. Each glow is drawn as a top-edge effect on
     * a rotated canvas: 270 degrees for left, 90 for right and 180 for bottom. The top glow is
     * moved down by the renderer's top cap size. With OVER_SCROLL_NEVER all glows are finished at
     * once, and frames keep being posted while any glow still reports it needs drawing.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        boolean needsInvalidate = false;

        final int overscrollMode =
                getOverScrollMode();

        if (overscrollMode == View.OVER_SCROLL_ALWAYS
                || (overscrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS)) {
            if (!mEdgeEffectLeft.isFinished()) {
                final int restoreCount = canvas.save();
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();
                final int width = getWidth();
                canvas.rotate(270);
                canvas.translate(-height + getPaddingTop(), 0);
                mEdgeEffectLeft.setSize(height, width);
                if (mEdgeEffectLeft.draw(canvas)) {
                    needsInvalidate = true;
                }
                canvas.restoreToCount(restoreCount);
            }
            if (!mEdgeEffectRight.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth();
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();

                canvas.rotate(90);
                canvas.translate(-getPaddingTop(), -width);
                mEdgeEffectRight.setSize(height, width);
                if (mEdgeEffectRight.draw(canvas)) {
                    needsInvalidate = true;
                }
                canvas.restoreToCount(restoreCount);
            }
            if (!mEdgeEffectTop.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth() - getPaddingLeft() - getPaddingRight();
                final int height = getHeight();

                canvas.rotate(0);
                canvas.translate(getPaddingLeft(), mRenderer.getCapSizeTop());
                mEdgeEffectTop.setSize(width, height);
                if (mEdgeEffectTop.draw(canvas)) {
                    needsInvalidate = true;
                }
                canvas.restoreToCount(restoreCount);
            }
            if (!mEdgeEffectBottom.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth() - getPaddingLeft() - getPaddingRight();
                final int height = getHeight();

                canvas.rotate(180);
                canvas.translate(-width - getPaddingLeft(), -height);
                mEdgeEffectBottom.setSize(width, height);
                if (mEdgeEffectBottom.draw(canvas)) {
                    needsInvalidate = true;
                }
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
        if(mScheduleItems == null)
            return;

        if(isMeasurementChanged) {
            isMeasurementChanged = false;
            // The renderer lays out at the current width and zoom, and the content size can only
            // be read after initialize; for new data the initial offsets are clamped right after
            // they are read.
            mRenderer.initialize(mDate, mLocationTitles, mScheduleItems,this.getMeasuredWidth(), mScaleFactor, mInitialFocus, mPlaceFocusCenter, timeZone);
            mTotalWidth = mRenderer.getWidth();
            mTotalHeight = mRenderer.getHeight();
            if(isNewData){
                mOffsetY = mRenderer.getInitialOffsetY();
                mOffsetY = getOffsetYInsideOfBounds();
                mOffsetX = mRenderer.getInitialOffsetX();
                mOffsetX = getOffsetXInsideOfBounds();
            }
            isNewData = false;
        }

        // The fling position is also pulled here, and an overscrolled scroller feeds the first
        // edge the offset is past, checked in left, right, top, bottom order.
        if(mScroller.computeScrollOffset()) {
            mOffsetX = mScroller.getCurrX();
            mOffsetY = mScroller.getCurrY();
        }

        if(mScroller.isOverScrolled()){
            if(mOffsetX < 0){
                mEdgeEffectLeft.onAbsorb(getCurrentVelocity());
            }
            else if(mOffsetX > mTotalWidth - getMeasuredWidth()){
                mEdgeEffectRight.onAbsorb(getCurrentVelocity());
            }
            else if(mOffsetY < 0){
                mEdgeEffectTop.onAbsorb(getCurrentVelocity());
            }
            else if(mOffsetY > mTotalHeight - getMeasuredHeight()){
                mEdgeEffectBottom.onAbsorb(getCurrentVelocity());
            }
        }

        // Drawing always uses the clamped offsets, so overscroll shows only as a glow and never as
        // blank space.
        int localOffsetX = getOffsetXInsideOfBounds();
        int localOffsetY = getOffsetYInsideOfBounds();

        mRenderer.draw(canvas, mCanvasWidth, mCanvasHeight, localOffsetX, localOffsetY);
        if (!mScroller.isFinished()) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Receives only ids that were matched in the current lists; onTitleClicked gets the id of a
     * non-fictive location.
     */
    public interface OnItemClickListener {
        public void onItemClicked(int itemId);
        public void onTitleClicked(int locationId);
    }
}
