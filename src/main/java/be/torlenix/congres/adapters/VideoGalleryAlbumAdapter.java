/*
 * Binds album rows from a cursor. newView inflates a video_gallery_list_row and caches its title
 * and image views in a holder set as the row's tag. bindView fills them from the title and image
 * columns of the current row.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.utils.AsyncImageLoader;

/**
 * Rows of the video gallery's albums, also used for the photo gallery's albums: the title and
 * the image of each, from a cursor with the columns _id, title and image.
 */
public class VideoGalleryAlbumAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    public VideoGalleryAlbumAdapter(Context context, Cursor c) {
        // Passing true has the cursor requeried whenever its content changes.
        super(context, c, true);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.video_gallery_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.image = (ImageView) v.findViewById(R.id.image);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
        int imageId = cursor.getInt(cursor.getColumnIndex("image"));
        // The ImageView's tag keeps the image id last requested. When a recycled row gets the same
        // id, say 12 again, the load is skipped. For 15 the view is blanked and then loaded.
        if (holder.image.getTag() == null || !((Integer) holder.image.getTag()).equals(imageId)) {
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, imageId);
            holder.image.setTag(Integer.valueOf(imageId));
        }
    }

    private class ViewHolder {
        TextView title;
        ImageView image;
    }
}
