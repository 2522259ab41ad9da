/*
 * The badge is a TextView added as the last child of a FrameLayout, so it draws over the target.
 * Position and margins live in fields, and applyPosition copies them into the badge's
 * FrameLayout.LayoutParams each time one of them changes.
 */
package be.torlenix.congres.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count shown over a corner of a target view. A FrameLayout target holds the badge itself;
 * any other target is put in a new FrameLayout in its place. The badge starts hidden.
 */
public class BadgeView extends TextView {
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;

    private int badgePosition = POSITION_TOP_RIGHT;
    /**
     * The margins are applied only on the sides the badge is anchored to.
     */
    private int horizontalMargin;
    private int verticalMargin;

    public BadgeView(Context context, View target) {
        super(context);
        setVisibility(View.GONE);

        FrameLayout container;
        if (target instanceof FrameLayout) {
            container = (FrameLayout) target;
        } else {
            container = new FrameLayout(context);
            // The wrapper takes the target's index and layout params, so it fills the target's
            // slot among its siblings; a target without a parent is only wrapped and not attached
            // anywhere.
            ViewGroup parent = (ViewGroup) target.getParent();
            if (parent != null) {
                int index = parent.indexOfChild(target);
                ViewGroup.LayoutParams params = target.getLayoutParams();
                // The target is removed before the wrapper is added, since a view can have only
                // one parent.
                parent.removeView(target);
                parent.addView(container, index, params);
            }
            container.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        container.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The layout params exist only after the addView above; without them applyPosition returns
        // early.
        applyPosition();
    }

    public void setBadgePosition(int position) {
        badgePosition = position;
        applyPosition();
    }

    public void setBadgeMargin(int margin) {
        setBadgeMargin(margin, margin);
    }

    public void setBadgeMargin(int horizontal, int vertical) {
        horizontalMargin = horizontal;
        verticalMargin = vertical;
        applyPosition();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void applyPosition() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        if (params == null) {
            return;
        }
        // Any other position value counts as neither left nor top, e.g. 0 gives RIGHT|BOTTOM.
        boolean left = badgePosition == POSITION_TOP_LEFT || badgePosition == POSITION_BOTTOM_LEFT;
        boolean top = badgePosition == POSITION_TOP_LEFT || badgePosition == POSITION_TOP_RIGHT;
        params.gravity = (left ? Gravity.LEFT : Gravity.RIGHT) | (top ? Gravity.TOP : Gravity.BOTTOM);
        // For example, POSITION_TOP_RIGHT with margins 4 and 6 gives setMargins(0, 6, 4, 0).
        params.setMargins(left ? horizontalMargin : 0, top ? verticalMargin : 0,
                left ? 0 : horizontalMargin, top ? 0 : verticalMargin);
        setLayoutParams(params);
    }
}
