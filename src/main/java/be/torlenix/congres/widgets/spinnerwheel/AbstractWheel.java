package be.torlenix.congres.widgets.spinnerwheel;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of items, one of them current. Dragging and flinging turn it along its axis; when it
 * comes to rest it snaps to the nearest item and tells its scrolling listeners. Subclasses measure
 * the items, pick the axis and draw.
 */
public abstract class AbstractWheel extends View {
    protected static final int VISIBLE_ITEMS = 5;
    private static final int SNAP_DURATION = 300;

    protected AbstractWheelTextAdapter viewAdapter;
    protected int currentItem;
    /**
     * How far, in pixels along the axis, the items are moved from the rest position of the current
     * item; a positive value brings earlier items towards the centre.
     */
    protected int scrollingOffset;
    /**
     * Size of one item along the axis; 0 until a subclass has measured it.
     */
    protected int itemDimension;

    private final List<View> itemViews = new ArrayList<View>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private int lastScrollerPosition;
    private boolean scrolling;
    private boolean touching;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                doScroll(-Math.round(getAxisValue(distanceX, distanceY)));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startScrolling();
                lastScrollerPosition = 0;
                scroller.fling(0, 0, 0, Math.round(getAxisValue(velocityX, velocityY)),
                        0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                ViewCompat.postInvalidateOnAnimation(AbstractWheel.this);
                return true;
            }
        });
    }

    /**
     * The component of a motion along the wheel's axis.
     */
    protected abstract float getAxisValue(float x, float y);

    /**
     * Size of one item along the axis, measuring it first when needed.
     */
    protected abstract int getItemDimension();

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        viewAdapter = adapter;
        itemViews.clear();
        itemDimension = 0;
        scroller.forceFinished(true);
        scrollingOffset = 0;
        currentItem = Math.max(0, Math.min(currentItem, getItemsCount() - 1));
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        currentItem = Math.max(0, Math.min(index, getItemsCount() - 1));
        scrollingOffset = 0;
        invalidate();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    protected int getItemsCount() {
        return viewAdapter != null ? viewAdapter.getItemsCount() : 0;
    }

    /**
     * The view of the item at index, drawn in the given slot; each slot keeps its view for reuse.
     */
    protected View getItemView(int slot, int index) {
        while (itemViews.size() <= slot) {
            itemViews.add(null);
        }
        View view = viewAdapter.getItem(index, itemViews.get(slot), null);
        if (view != null) {
            itemViews.set(slot, view);
        }
        return view;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            scroller.forceFinished(true);
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        gestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            invalidate();
        }
        return true;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            int position = scroller.getCurrY();
            int delta = position - lastScrollerPosition;
            lastScrollerPosition = position;
            doScroll(delta);
            if (!scroller.isFinished()) {
                ViewCompat.postInvalidateOnAnimation(this);
                return;
            }
        }
        if (scrolling && !touching) {
            if (scrollingOffset != 0) {
                justify();
            } else {
                scrolling = false;
                for (OnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingFinished(this);
                }
            }
        }
    }

    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    /**
     * Moves the items by delta pixels; the current item follows the item nearest its rest
     * position, and the wheel stops at the first and the last item.
     */
    private void doScroll(int delta) {
        int count = getItemsCount();
        int size = getItemDimension();
        if (count == 0 || size <= 0) {
            return;
        }
        scrollingOffset += delta;
        int position = Math.max(0, Math.min(count - 1, currentItem - scrollingOffset / size));
        scrollingOffset -= (currentItem - position) * size;
        currentItem = position;
        if ((position == 0 && scrollingOffset > 0) || (position == count - 1 && scrollingOffset < 0)) {
            scrollingOffset = 0;
            scroller.forceFinished(true);
        }
        invalidate();
    }

    /**
     * Snaps to the item nearest the rest position.
     */
    private void justify() {
        int size = getItemDimension();
        int distance = -scrollingOffset;
        if (Math.abs(scrollingOffset) > size / 2) {
            distance += scrollingOffset > 0 ? size : -size;
        }
        lastScrollerPosition = 0;
        scroller.startScroll(0, 0, 0, distance, SNAP_DURATION);
        ViewCompat.postInvalidateOnAnimation(this);
    }
}
