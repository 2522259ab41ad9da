/*
 * Builds the row views for a tree list. Each node is either a divider, whose layout depends on the
 * item's smallDivider flag, or an entry with a title, an optional icon, an expand arrow and a
 * count badge. Nodes below level 1 are indented 36 dp per level. Their background starts from the
 * item's actionBarColor and is made lighter by brighten the deeper they sit. createNodeView keeps
 * the arrow it inflates in a field, so that toggle can later swap it between the down and right
 * images.
 */
package be.torlenix.congres.holders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.models.mainmodels.ContentListModel;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.treeview.TreeNode;

public class TreeItemHolder extends TreeNode.BaseNodeViewHolder<TreeItemHolder.TreeItem> {
    /**
     * Refers to the arrow from this holder's most recent createNodeView call. It stays null while
     * only dividers have been built, and in that case toggle does nothing.
     */
    private ImageView arrowView;

    public TreeItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, TreeItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        int level = node.getLevel();

        // Dividers have no text, icon or arrow, so the branch below never sets arrowView.
        if (value.contentType == ContentListModel.ContentType.DIVIDER) {
            if (value.smallDivider) {
                view = inflater.inflate(R.layout.tree_item_divider_2, null, false);
            } else {
                view = inflater.inflate(R.layout.tree_item_divider, null, false);

                // Level 1 keeps the layout's own background and margins. At level 3, for example,
                // the background is brightened by 0.08 and the one-pixel-high divider line starts
                // 72 dp from the left edge.
                if (level != 1) {
                    View divider = view.findViewById(R.id.divider);
                    view.setBackgroundColor(brighten(value.actionBarColor, .04f * (level - 1)));
                    RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            LFUtils.getPixelsFromDp(context, 1)
                    );

                    int marginImage = LFUtils.getPixelsFromDp(context, 36);
                    paramsImage.setMargins((level - 1) * marginImage, 0, 0, 0);
                    paramsImage.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    paramsImage.addRule(RelativeLayout.CENTER_VERTICAL);
                    paramsImage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    divider.setLayoutParams(paramsImage);
                }
            }
        } else {
            view = inflater.inflate(R.layout.tree_item, null, false);

            TextView tvValue = (TextView) view.findViewById(R.id.text);
            tvValue.setText(value.title);
            tvValue.setTextColor(context.getResources().getColor(R.color.action_bar_and_top_cel));

            arrowView = (ImageView) view.findViewById(R.id.arrow);
            // A leaf has no children to expand, so its arrow is removed from the layout with GONE
            // instead of just hidden.
            if (node.isLeaf()) {
                arrowView.setVisibility(View.GONE);
            } else {
                arrowView.setVisibility(View.VISIBLE);
            }
            // mutate gives this view its own drawable state, so the tint does not spread to other
            // rows that use the same arrow resource.
            Drawable drawable = arrowView.getDrawable().mutate();
            DrawableCompat.setTint(drawable, context.getResources().getColor(R.color.action_bar_and_top_cel));

            ImageView image = (ImageView) view.findViewById(R.id.icon);
            // An imageId of 0 or below means no icon. INVISIBLE keeps the icon's space, so titles
            // stay lined up with rows that do show one.
            if (value.imageId > 0) {
                image.setVisibility(View.VISIBLE);
                AsyncImageLoader.displayImage(image, value.imageId);
            } else {
                image.setVisibility(View.INVISIBLE);
            }

            if (level != 1) {
                view.setBackgroundColor(brighten(value.actionBarColor, .04f * (level - 1)));
                int imageWidth = (int) context.getResources().getDimension(R.dimen.tree_icon);
                int imageHeight = (int) context.getResources().getDimension(R.dimen.tree_icon);
                RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams(
                        imageWidth,
                        imageHeight
                );

                int baseMargin = (int) context.getResources().getDimension(R.dimen.base_margin);
                int marginImage = LFUtils.getPixelsFromDp(context, 36);
                // The icon's left margin is (level - 1) * 36 dp plus base_margin, and its right
                // margin is half of base_margin, truncated. At level 2 the icon sits 36 dp plus
                // base_margin from the left.
                paramsImage.setMargins((level - 1) * marginImage + baseMargin, 0, (int) (baseMargin / 2.0), 0);
                paramsImage.addRule(RelativeLayout.CENTER_HORIZONTAL);
                paramsImage.addRule(RelativeLayout.CENTER_VERTICAL);
                paramsImage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                image.setLayoutParams(paramsImage);
            }

            TextView numberBadge = (TextView) view.findViewById(R.id.number_badge);

            // Any nonzero count is shown, negative counts included. Zero hides the badge entirely.
            if (value.badgeCount != 0) {
                numberBadge.setText(String.valueOf(value.badgeCount));
                numberBadge.setVisibility(View.VISIBLE);
            } else {
                numberBadge.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void toggle(boolean active) {
        if (arrowView != null) {
            arrowView.setImageResource(active ? R.drawable.arrow_down : R.drawable.arrow_right);
            // setImageResource replaces the drawable, so the tint applied in createNodeView is
            // lost and has to be set again here.
            Drawable drawable = arrowView.getDrawable().mutate();
            DrawableCompat.setTint(drawable, context.getResources().getColor(R.color.action_bar_and_top_cel));
        }
    }

    /**
     * Holds the value carried by each tree node. The holder reads the private actionBarColor and
     * smallDivider fields directly, since it is the enclosing class.
     */
    public static class TreeItem {
        public int imageId, badgeCount;
        public String title, content;
        public ContentListModel.ContentType contentType;
        private int actionBarColor ;
        private boolean smallDivider ;

        public TreeItem(int imageId, String title, int badgeCount, String content, ContentListModel.ContentType contentType, boolean smallDivider, int actionBarColor) {
            this.imageId = imageId;
            this.title = title;
            this.badgeCount = badgeCount;
            this.content = content;
            this.contentType = contentType;
            this.smallDivider = smallDivider;
            this.actionBarColor = actionBarColor;
        }
    }

    /**
     * Adds 255 * fraction to each of red, green and blue, caps the result at 255, rounds it, and
     * keeps alpha unchanged. For example, a red of 100 with fraction 0.08 becomes 100 + 20.4,
     * which rounds to 120.
     */
    public static int brighten(int color, double fraction) {

        int red = (int) Math.round(Math.min(255, Color.red(color) + 255 * fraction));
        int green = (int) Math.round(Math.min(255, Color.green(color) + 255 * fraction));
        int blue = (int) Math.round(Math.min(255, Color.blue(color) + 255 * fraction));

        return Color.argb(Color.alpha(color), red, green, blue);
    }
}
