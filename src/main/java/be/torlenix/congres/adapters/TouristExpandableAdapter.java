/*
 * Shows tourist-info items grouped by category in an expandable list backed by a group cursor and
 * one child cursor per group. A listener given to the constructor supplies each child cursor. The
 * constructor requires the context to handle fragment updates and reads the favourite and
 * category-bar colours once. Group rows show the category title, icon and an arrow tied to the
 * expanded state. Child rows work like a plain tourist list row, and tapping a child's star flips
 * its favourite flag in the database and asks the activity to refresh.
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
import be.torlenix.congres.models.mainmodels.TouristInfoModel;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.StarView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class TouristExpandableAdapter extends CursorTreeAdapter {

    /**
     * Supplies the children of each group; it may be null, in which case no group has children.
     */
    private ChildrenCursorListener listener;
    private LayoutInflater inflater;
    /**
     * Written by each star click; it holds the last item toggled.
     */
    private TouristInfoModel model;

    private Context context;

    private int favoriteActive;
    private int favoriteInactive;

    /**
     * Final, so it is assigned once, in the constructor's try block.
     */
    private final int categoryBarColor;

    private UpdateFragmentListener updateFragmentListener;

    public interface UpdateFragmentListener {
        public void updateExpandableFragments();
    }

    /**
     * Lets the caller build the child cursor for a group from that group's current cursor row.
     */
    public interface ChildrenCursorListener {
        public Cursor getChildrenCursor(Cursor groupCursor);
    }

    public TouristExpandableAdapter(Context ctx, Cursor c, ChildrenCursorListener listener) {
        // Passes autoRequery as true to CursorTreeAdapter.
        super(c, ctx, true);
        inflater = LayoutInflater.from(ctx);
        this.listener = listener;
        this.context = ctx;

        // Fails fast with IllegalArgumentException if the context cannot receive
        // updateExpandableFragments calls.
        if (ctx instanceof UpdateFragmentListener) {
            this.updateFragmentListener = (UpdateFragmentListener) ctx;
        } else {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }

        // Reads all three colours in one pass and always releases the helper in finally.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(ctx, SQLiteDataHelper.class);

        try {
            favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, ctx);
            favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, ctx);
            categoryBarColor = LFUtils.getCategoryBarColor(dbHelper);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        return listener != null ? listener.getChildrenCursor(groupCursor) : null;
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        View v = inflater.inflate(R.layout.tourist_list_header, parent, false);
        ParentHolder holder = new ParentHolder();
        v.setTag(holder);

        holder.title = (TextView) v.findViewById(R.id.category_header);
        holder.arrow = (ImageView) v.findViewById(R.id.imageView);
        holder.categoryIcon = (ImageView) v.findViewById(R.id.category_icon);
        // Every group bar has the same colour, so it is set once when the view is created rather
        // than on each bind.
        v.setBackgroundColor(categoryBarColor);

        return v;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        int categoryTitleIndex = cursor.getColumnIndex("localizedCategoryTitle");
        int categoryLogoIndex = cursor.getColumnIndex("category_logo");

        ParentHolder holder = (ParentHolder) view.getTag();
        String title = cursor.getString(categoryTitleIndex);
        holder.title.setText(title);

        // The arrow's enabled state follows isExpanded, so its look can change with the group's
        // open or closed state.
        holder.arrow.setEnabled(isExpanded);
        // The category icon is requested on every bind; unlike child rows, there is no tag check
        // to skip reloading.
        AsyncImageLoader.displayImage(holder.categoryIcon, cursor.getInt(categoryLogoIndex));
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        View v = inflater.inflate(R.layout.tourist_list_row, parent, false);
        ChildHolder holder = new ChildHolder();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.image = (ImageView) v.findViewById(R.id.image);
        holder.status = (ImageView) v.findViewById(R.id.status);
        holder.favorite = (StarView) v.findViewById(R.id.favorite);
        holder.favorite.setOnClickListener(onClickListener);

        v.setTag(holder);
        return v;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        ChildHolder holder = (ChildHolder) view.getTag();
        int titleIndex = cursor.getColumnIndex("item_title");
        int imageIndex = cursor.getColumnIndex("item_logo");
        int idIndex = cursor.getColumnIndex("_id");
        int favoriteIndex = cursor.getColumnIndex("favorite");

        holder.title.setText(cursor.getString(titleIndex));

        // The star keeps its holder in the tag and the item's database id as its view id; the
        // click handler reads both.
        holder.favorite.setTag(holder);
        holder.favorite.setId(cursor.getInt(idIndex));
        holder.favorite.setColor(cursor.getInt(favoriteIndex) > 0 ? favoriteActive : favoriteInactive);

        int tmpImageId = cursor.getInt(imageIndex);
        // Only reload the image when the recycled row shows a different one
        if (holder.image.getTag() == null || (int) holder.image.getTag() != tmpImageId) {
            // Clears the previous bitmap so a recycled child row does not show the wrong logo
            // while the new one loads.
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, tmpImageId);
            holder.image.setTag(tmpImageId);
        }

        int status = cursor.getInt(cursor.getColumnIndex("status"));

        // A non-zero status becomes the badge drawable's level, e.g. status 3 sets level 3; zero
        // hides the badge.
        if (status != 0) {
            holder.status.getBackground().setLevel(status);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }
    }

    private class ChildHolder {
        ImageView image;
        TextView title;
        StarView favorite;
        ImageView status;
    }

    private class ParentHolder {
        ImageView arrow;
        ImageView categoryIcon;
        TextView title;
    }

    /**
     * Loads the tapped item by the star's view id, toggles its favourite flag, recolours the star
     * straight away, saves the item, then asks the activity to refresh its expandable fragments.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);

            try {
                model = dbHelper.getTouristDAO().queryForId(v.getId());

                boolean favorite = model.isFavorite();

                ((ChildHolder) v.getTag()).favorite.setColor(!favorite ? favoriteActive : favoriteInactive);

                model.setFavorite(!favorite);
                dbHelper.getTouristDAO().update(model);

                updateFragmentListener.updateExpandableFragments();
            } finally {

                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };
}
