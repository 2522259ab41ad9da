/*
 * Fills invitation list rows from a cursor, reading each column by name on every bind. A row shows
 * a formatted person name, an optional rating, a "date | start - end" subtitle, and a location
 * line that may include the floor. The constructor fixes whether scores and floors are shown and
 * loads the score format string. newView builds a ViewHolder that bindView reuses for every later
 * binding of that row view.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.DateUtils.Type;

import java.util.Date;

public class InvitationsCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private boolean scoreEnabled;
    private String scorePattern;
    private boolean showFloors;

    private class ViewHolder {
        TextView title;
        TextView subTitle;
        TextView subTitle2;
        TextView score;
        ImageView image;
    }

    public InvitationsCursorAdapter(Context context, Cursor c, boolean scoreEnabled, boolean showFloors) {
        super(context, c, true);
        this.scoreEnabled = scoreEnabled;
        this.showFloors = showFloors;

        inflater = LayoutInflater.from(context);
        // A format string that takes one integer, the rating column.
        scorePattern = context.getString(R.string.invite_score);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View v = inflater.inflate(R.layout.invitations_list_row, parent, false);

        final ViewHolder holder = new ViewHolder();

        v.setTag(holder);
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.subTitle = (TextView) v.findViewById(R.id.sub_title);
        holder.subTitle2 = (TextView) v.findViewById(R.id.sub_title_2);
        holder.score = (TextView) v.findViewById(R.id.score);
        holder.image = (ImageView) v.findViewById(R.id.image);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();

        final int startDateIndex = cursor.getColumnIndex("startTime");
        final int endDateIndex = cursor.getColumnIndex("endTime");
        final int scope = cursor.getColumnIndex("rating");
        final int imageIndex = cursor.getColumnIndex("image");
        final int locationTitleIndex = cursor.getColumnIndex("localizedLocationTitle");
        final int floorTitleIndex = cursor.getColumnIndex("localizedFloorTitle");

        int imageId = cursor.getInt(imageIndex);

        // The image is reloaded only when the tagged image id differs from this row's id. Unlike
        // the global events adapter, there is no -1 check, so every id is passed to the loader.
        if (holder.image.getTag() == null || ((Integer) holder.image.getTag()) != imageId) {
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, imageId);
            holder.image.setTag(imageId);
        }

        String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
        String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
        String insertion = cursor.getString(cursor.getColumnIndex("name_insertion"));

        // Without a last name, full_name is shown as is. Otherwise the name is built as last name,
        // then a comma, then the insertion, then the first name. For example, last "Berg",
        // insertion "van den", first "Anna" gives "Berg, van den Anna", and last "Berg" with first
        // "Anna" gives "Berg, Anna".
        if (TextUtils.isEmpty(lastName)) {
            holder.title.setText(cursor.getString(cursor.getColumnIndex("full_name")));
        } else {
            final StringBuilder title = new StringBuilder();
            title.append(lastName);

            // The comma is added only when an insertion or a first name follows, so a last name
            // alone shows as "Berg".
            if (!(TextUtils.isEmpty(insertion) && TextUtils.isEmpty(firstName))) {
                title.append(", ");
            }

            if (!TextUtils.isEmpty(insertion)) {
                title.append(insertion).append(' ');
            }

            if (!TextUtils.isEmpty(firstName)) {
                title.append(firstName);
            }
            holder.title.setText(title.toString());
        }

        // The score is only ever made visible here and never hidden, so when scores are off, its
        // visibility comes from the layout.
        if (scoreEnabled) {
            holder.score.setText(String.format(scorePattern, cursor.getInt(scope)));
            holder.score.setVisibility(View.VISIBLE);
        }

        String dirtyStartTime = cursor.getString(startDateIndex);
        String dirtyEndTime = cursor.getString(endDateIndex);

        Date pureStartTime;
        Date pureEndTime;
        // Any exception from parsing or formatting either time clears the subtitle instead of
        // leaving a recycled row's text.
        try {
            pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
            pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);

            // Times are formatted with a null time zone, unlike the global events adapter, which
            // passes the configured one.
            holder.subTitle.setText(String.format("%s | %s - %s",
                    DateUtils.PROGRAMS_TO_DATE.format(pureStartTime),
                    DateUtils.format(context, Type.SCHEDULE, pureStartTime, false, null, Global.currentLanguage),
                    DateUtils.format(context, Type.SCHEDULE, pureEndTime, false, null, Global.currentLanguage)));
        } catch (Exception e) {
            e.printStackTrace();
            holder.subTitle.setText(null);
        }

        String locationTitle = cursor.getString(locationTitleIndex);
        // With showFloors on and a floor title present, this reads "floor, location", for example
        // "2, Hall A". Otherwise only the location is shown. An empty location hides the line.
        if (!TextUtils.isEmpty(locationTitle)) {
            String floorTitle = cursor.getString(floorTitleIndex);
            if (showFloors) {
                holder.subTitle2.setText(!TextUtils.isEmpty(floorTitle) ? String.format("%s, %s", floorTitle, locationTitle) : locationTitle);
            } else {
                holder.subTitle2.setText(locationTitle);
            }
            holder.subTitle2.setVisibility(View.VISIBLE);
        } else {
            holder.subTitle2.setVisibility(View.GONE);
        }
    }
}
