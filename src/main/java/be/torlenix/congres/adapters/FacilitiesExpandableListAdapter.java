/*
 * Drives an expandable list of facility categories. Each group row shows a localized category
 * title on a fixed bar colour, and its child rows show an item title and an asynchronously loaded
 * logo. Child cursors are not built here: the adapter asks the ChildrenCursorListener passed in
 * for each group's cursor. The database helper is opened only once, in the constructor, to read
 * the bar colour.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.LFUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class FacilitiesExpandableListAdapter extends CursorTreeAdapter {

    private Mode mode;
    private LayoutInflater inflater;
    /**
     * Resolved once from the initial group cursor, so later group cursors must keep the same
     * column layout.
     */
    private final int categoryTitleIndex;
    private ChildrenCursorListener listener;
    private final int categoryLogoIndex;
    /**
     * Read once and applied as the background of every group header.
     */
    private final int categoryBarColor;

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public enum Mode {
        FACILITIES,
    }

    public FacilitiesExpandableListAdapter(Context context, Cursor cursor, ChildrenCursorListener listener, Mode m) {
        // autoRequery is true, so the group cursor is requeried when its content changes.
        super(cursor, context, true);
        mode = m;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        categoryTitleIndex = cursor.getColumnIndex("localizedCategoryTitle");
        categoryLogoIndex = cursor.getColumnIndex("category_logo");

        // getHelper and releaseHelper must stay paired to balance OpenHelperManager's count. The
        // finally block keeps this even if reading the colour fails.
        SQLiteDataHelper helper = (SQLiteDataHelper) OpenHelperManager.getHelper(context,
                SQLiteDataHelper.class);
        try {
            categoryBarColor = LFUtils.getCategoryBarColor(helper);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // Without a listener the result is null, which CursorTreeAdapter treats as a group without
        // children.
        return listener != null ? listener.getChildrenCursor(groupCursor) : null;
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        View v = inflater.inflate(R.layout.facilities_header, parent, false);
        ParentHolder holder = new ParentHolder();
        v.setTag(holder);
        holder.title = (TextView) v.findViewById(R.id.category_header);
        holder.img = (ImageView) v.findViewById(R.id.imageView);
        holder.categoryIcon = (ImageView) v.findViewById(R.id.category_icon);
        // The category icon is always hidden on group rows.
        holder.categoryIcon.setVisibility(View.GONE);

        v.setBackgroundColor(categoryBarColor);
        return v;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        ParentHolder holder = (ParentHolder) view.getTag();
        String title = cursor.getString(categoryTitleIndex);
        holder.title.setText(title);
        // The enabled state of the header image mirrors isExpanded, letting its drawable show open
        // or closed.
        holder.img.setEnabled(isExpanded);
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        View v = inflater.inflate(R.layout.facilities_list_row, parent, false);
        ChildHolder holder = new ChildHolder();
        v.setTag(holder);
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.image = (ImageView) v.findViewById(R.id.image);
        return v;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        ChildHolder holder = (ChildHolder) view.getTag();
        
        // Child indices are looked up on every bind because each child cursor comes from the
        // listener and may differ per group.
        final int itemTitleIndex = cursor.getColumnIndex("item_title");
        final int itemLogoIndex = cursor.getColumnIndex("item_logo");

        holder.title.setText(cursor.getString(itemTitleIndex));

        int image = cursor.getInt(itemLogoIndex);
        // The tag keeps the logo id last requested. The view is cleared and reloaded only when
        // that id changes, so a reused row never shows the previous item's logo.
        if (holder.image.getTag() == null || (Integer)holder.image.getTag() != image) {
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, image);
            holder.image.setTag(image);
        }
    }

    private class ParentHolder {
        TextView title;
        ImageView img;
        ImageView categoryIcon;
    }

    private class ChildHolder {
        ImageView image;
        public TextView title;
    }

    public interface ChildrenCursorListener {
        public Cursor getChildrenCursor(Cursor parentId);
    }

}
