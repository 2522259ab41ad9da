package be.torlenix.congres.widgets;

import android.content.Context;
import android.widget.OverScroller;

/**
 * The fling and scroll helper of the plan, schedule and image strip views; the platform
 * OverScroller does the work on every supported version.
 */
public class OverScrollerCompat extends OverScroller {

    public OverScrollerCompat(Context context) {
        super(context);
    }
}
