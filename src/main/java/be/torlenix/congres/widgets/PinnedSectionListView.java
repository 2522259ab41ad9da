/*
 * After the list has drawn its rows, finds the header row that heads the section at the top and
 * draws a separately measured copy of it over the list, shifted up when the next header reaches
 * it. The copy is rebuilt only when the section's position changes. Data changes and a new adapter
 * clear the cached position, so the next draw rebuilds it.
 */
package be.torlenix.congres.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header of the section at the top pinned over the list while its items
 * scroll by; the next header pushes it up. The adapter tells which view types are headers. A
 * shadow of the given colour fades out under the pinned header.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * Not a child of the list: it is measured, laid out and drawn by hand.
     */
    private View pinnedView;
    /**
     * -1 means no header is cached, which forces a rebuild on the next draw.
     */
    private int pinnedPosition = -1;
    /**
     * Zero or negative: how many pixels the next header pushes the pinned one up.
     */
    private int pinnedOffset;
    private GradientDrawable shadow;
    private final int shadowHeight;
    /**
     * Kept so the observer can be removed from this adapter when another replaces it.
     */
    private ListAdapter observedAdapter;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The header at the same position may now hold other data, so it is rebuilt.
            pinnedPosition = -1;
        }

        @Override
        public void onInvalidated() {
            pinnedPosition = -1;
        }
    };

    public PinnedSectionListView(Context context) {
        this(context, null);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 5 dp in pixels: at density 2 the shadow is 10 pixels high.
        shadowHeight = (int) (5 * getResources().getDisplayMetrics().density);
    }

    public void setShadowColor(int color) {
        shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{color, Color.argb(0, Color.red(color), Color.green(color), Color.blue(color))});
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            // Without this, the earlier adapter would go on resetting the pinned position.
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        pinnedView = null;
        pinnedPosition = -1;
        super.setAdapter(adapter);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The rows are drawn first so the pinned header lands on top of them.
        super.dispatchDraw(canvas);
        if (!updatePinnedView()) {
            return;
        }
        canvas.save();
        // A header pushed up must not draw over the top padding.
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
        pinnedView.draw(canvas);
        if (shadow != null) {
            // In the translated coordinates this is the strip just below the header.
            shadow.setBounds(0, pinnedView.getHeight(), pinnedView.getWidth(), pinnedView.getHeight() + shadowHeight);
            shadow.draw(canvas);
        }
        canvas.restore();
    }

    /**
     * Finds the header of the section at the top, builds its view when the section changed and
     * works out how far the next header pushes it up. Returns false when nothing is to be pinned.
     */
    private boolean updatePinnedView() {
        ListAdapter adapter = getAdapter();
        if (!(adapter instanceof PinnedSectionListAdapter) || getChildCount() == 0) {
            return false;
        }
        PinnedSectionListAdapter pinnedAdapter = (PinnedSectionListAdapter) adapter;
        int first = getFirstVisiblePosition();
        // Clamped to the last index for the adapter lookups below.
        int section = Math.min(first, adapter.getCount() - 1);
        // Walks back to the nearest header at or above the first visible row.
        while (section >= 0 && !pinnedAdapter.isItemViewTypePinned(adapter.getItemViewType(section))) {
            section--;
        }
        // Nothing is pinned when no header lies above, or when the header itself is the top row
        // and not cut off, since the real row already shows.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
            return false;
        }

        if (section != pinnedPosition || pinnedView == null) {
            // The old pinned view is handed back as the view to reuse.
            pinnedView = adapter.getView(section, pinnedView, this);
            int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            ViewGroup.LayoutParams params = pinnedView.getLayoutParams();
            // A fixed height from the layout params is kept; otherwise the header takes its
            // natural height.
            int heightSpec = params != null && params.height > 0
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            pinnedView.measure(widthSpec, heightSpec);
            pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
            pinnedPosition = section;
        }

        pinnedOffset = 0;
        // The bottom edge of the pinned header when it is not shifted.
        int limit = getPaddingTop() + pinnedView.getHeight();
        // Only the first header below the top row counts: with limit 80 and that header's top at
        // 50, the offset becomes -30.
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            if (position < adapter.getCount()
                    && pinnedAdapter.isItemViewTypePinned(adapter.getItemViewType(position))) {
                int top = getChildAt(i).getTop();
                if (top < limit) {
                    pinnedOffset = top - limit;
                }
                break;
            }
        }
        return true;
    }
}
