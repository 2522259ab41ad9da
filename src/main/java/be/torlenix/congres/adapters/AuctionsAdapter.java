/*
 * Binds each auction row of the cursor to a list row. newView inflates the row once and keeps its
 * views in a ViewHolder tag; bindView then fills the title, the HTML description and an image
 * loaded asynchronously by id.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.utils.AsyncImageLoader;

/**
 * Rows of the promotions list: the auction's title and description, and the image of the
 * exhibitor it belongs to, or of the facility when there is no exhibitor.
 */
public class AuctionsAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    public AuctionsAdapter(Context context, Cursor c) {
        // True asks CursorAdapter to requery the cursor when its content changes.
        super(context, c, true);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.sponsors_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.description = (TextView) v.findViewById(R.id.sub_title);
        holder.image = (ImageView) v.findViewById(R.id.image);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(cursor.getString(cursor.getColumnIndex("localizedAuctionTitle")));

        String description = cursor.getString(cursor.getColumnIndex("localizedAuctionDescription"));
        // GONE leaves no blank line for an empty or null description.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(description))
            holder.description.setText(Html.fromHtml(description));

        int exhibitorImage = cursor.getColumnIndex("exhibitorImage");
        // Reads facilityImage only when the exhibitorImage column is null in this row.
        int imageId = cursor.getInt(cursor.isNull(exhibitorImage) ? cursor.getColumnIndex("facilityImage") : exhibitorImage);
        // The image tag holds the id last requested for this recycled view. Example: a row reused
        // from id 12 for id 7 sees 12 ≠ 7, so it clears the old picture and loads 7. Binding id 7
        // again skips the reload.
        if (holder.image.getTag() == null || !((Integer) holder.image.getTag()).equals(imageId)) {
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, imageId);
            holder.image.setTag(Integer.valueOf(imageId));
        }
    }

    /**
     * Cached per row so bindView needs no findViewById calls.
     */
    private class ViewHolder {
        TextView title, description;
        ImageView image;
    }
}
