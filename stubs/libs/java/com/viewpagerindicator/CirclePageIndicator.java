// Stand-in for ViewPagerIndicator's CirclePageIndicator (not served here): a View drawing one dot per page
// of the ViewPager it is given, the current page's dot filled, following page changes and passing them on.
// In cyclic mode the pager's two added copy pages (see CyclicViewPagerAdapter) get no dot.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Unlike ViewPagerIndicator's version, the filled dot jumps only when a page is selected and does
 * not slide while the pager scrolls.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private boolean cyclicPager;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 3 * getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFFFFFFFF);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(radius / 3);
        strokePaint.setColor(0xFFDDDDDD);
    }

    /**
     * A pager with no adapter is accepted here and simply gets no dots, whereas ViewPagerIndicator
     * throws IllegalStateException.
     */
    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null)
            this.viewPager.removeOnPageChangeListener(this);
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        requestLayout();
        invalidate();
    }

    public void setCyclicPager(boolean cyclicPager) {
        this.cyclicPager = cyclicPager;
        requestLayout();
        invalidate();
    }

    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /** Number of dots: the pager's pages, less the two copies of a cyclic pager. */
    public int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null)
            return 0;
        int count = viewPager.getAdapter().getCount();
        return cyclicPager && count > 2 ? count - 2 : count;
    }

    /** Index of the filled dot. */
    public int getCurrentPage() {
        int count = getPageCount();
        if (count == 0)
            return -1;
        int position = viewPager.getCurrentItem();
        // With 5 adapter items there are 3 dots: position 1 gives dot 0, position 0 gives
        // (0-1+3)%3 = 2, and position 4 gives 0.
        return cyclicPager && viewPager.getAdapter().getCount() > 2 ? (position - 1 + count) % count : position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null)
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        invalidate();
        if (listener != null)
            listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null)
            listener.onPageScrollStateChanged(state);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 3 * radius + radius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 3 * radius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0)
            return;
        int current = getCurrentPage();
        float step = 3 * radius;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (count - 1) * step) / 2;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++, x += step) {
            if (i == current)
                canvas.drawCircle(x, y, radius, fillPaint);
            canvas.drawCircle(x, y, radius, strokePaint);
        }
    }
}
