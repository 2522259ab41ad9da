/*
 * Lists tourist-info items from a cursor, each row showing a title, logo, optional status badge
 * and a favourite star. The constructor insists that the context also handles fragment updates and
 * reads the two star colours once. newView builds the row and caches its views in a holder, and
 * bindView fills them from the cursor. Tapping the star flips the item's favourite flag in the
 * database, recolours the star at once and asks the activity to refresh its fragments.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.TouristInfoModel;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.StarView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class TouristCursorAdapter extends CursorAdapter {

    private Context context;
    private TouristInfoModel model;
    private LayoutInflater inflater;
    private int favoriteActive;
    private int favoriteInactive;
    private UpdateFragmentListener updateFragmentListener;

    public interface UpdateFragmentListener {
        public void updateFragments();
    }

    public TouristCursorAdapter(Context ctx, Cursor c) {
        // Passes autoRequery as true to CursorAdapter.
        super(ctx, c, true);

        context = ctx;
        inflater = LayoutInflater.from(ctx);

        // The context doubles as the update callback; a context that does not implement
        // UpdateFragmentListener fails here with IllegalArgumentException rather than later on a
        // star tap.
        if (ctx instanceof UpdateFragmentListener) {
            this.updateFragmentListener = (UpdateFragmentListener) ctx;
        } else {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(ctx, SQLiteDataHelper.class);

        // Both colours are fetched once here, and the helper is released in finally whatever
        // happens.
        try {
            favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, ctx);
            favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, ctx);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.tourist_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.image = (ImageView) v.findViewById(R.id.image);
        holder.status = (ImageView) v.findViewById(R.id.status);
        holder.favorite = (StarView) v.findViewById(R.id.favorite);
        holder.favorite.setOnClickListener(onClickListener);

        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        int titleIndex = cursor.getColumnIndex("item_title");
        int imageIndex = cursor.getColumnIndex("item_logo");
        int idIndex = cursor.getColumnIndex("_id");
        int favoriteIndex = cursor.getColumnIndex("favorite");

        holder.title.setText(cursor.getString(titleIndex));

        // The star carries its holder in the tag and the item's database id as its view id; the
        // click listener relies on both.
        holder.favorite.setTag(holder);
        holder.favorite.setId(cursor.getInt(idIndex));
        holder.favorite.setColor(cursor.getInt(favoriteIndex) > 0 ? favoriteActive : favoriteInactive);

        int tmpImageId = cursor.getInt(imageIndex);
        // Only reload the image when the recycled row shows a different one
        if (holder.image.getTag() == null || (int) holder.image.getTag() != tmpImageId) {
            // Clears the old bitmap first so a recycled row does not show the previous item's logo
            // while the new one loads.
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, tmpImageId);
            holder.image.setTag(tmpImageId);
        }

        int status = cursor.getInt(cursor.getColumnIndex("status"));

        // A non-zero status selects the badge drawable's level, e.g. status 2 sets level 2; status
        // 0 hides the badge.
        if (status != 0) {
            holder.status.getBackground().setLevel(status);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }
    }

    private class ViewHolder {
        ImageView image;
        TextView title;
        StarView favorite;
        ImageView status;
    }

    /**
     * Reads the item by the star's view id, flips its favourite flag, recolours the star right
     * away, saves the item, then notifies the activity.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);

            try {
                model = dbHelper.getTouristDAO().queryForId(v.getId());

                boolean favorite = model.isFavorite();

                ((ViewHolder) v.getTag()).favorite.setColor(!favorite ? favoriteActive : favoriteInactive);

                model.setFavorite(!favorite);
                dbHelper.getTouristDAO().update(model);

                updateFragmentListener.updateFragments();
            } finally {

                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };
}
