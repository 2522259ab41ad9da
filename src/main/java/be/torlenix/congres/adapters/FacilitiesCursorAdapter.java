/*
 * Fills recycled facility rows from a cursor. newView inflates a row and keeps its title and image
 * views in a holder on the row's tag. bindView sets the item_title text and starts an asynchronous
 * load of the item_logo image.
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
 * Flat list of the facilities of one category, used when only one category is shown; its rows
 * are the child rows of FacilitiesExpandableListAdapter (item_title and item_logo).
 */
public class FacilitiesCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    public FacilitiesCursorAdapter(Context context, Cursor c) {
        super(context, c, true);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.facilities_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.image = (ImageView) v.findViewById(R.id.image);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(cursor.getString(cursor.getColumnIndex("item_title")));

        int image = cursor.getInt(cursor.getColumnIndex("item_logo"));
        // The cast unboxes the tag, so the ids are compared by value. With tag 5 and logo 5
        // nothing happens. With logo 8 the old bitmap is cleared and image 8 is requested.
        if (holder.image.getTag() == null || (Integer) holder.image.getTag() != image) {
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, image);
            // The int is boxed to an Integer here, which is what the cast above expects.
            holder.image.setTag(image);
        }
    }

    private class ViewHolder {
        TextView title;
        ImageView image;
    }
}
