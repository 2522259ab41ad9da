/*
 * Turns rows of a global-events cursor into list rows, each with a title, a date subtitle, an
 * image loaded asynchronously and a star that toggles the favorite flag. The constructor requires
 * a context that implements UpdateFragmentListener. It also reads the image provider, the events
 * time zone and both star colors from the database once, so binding a row does not query config
 * again. newView inflates a row, attaches a ViewHolder and wires two click listeners. bindView
 * fills that holder from the current cursor row, and the listeners later read the holder back from
 * the view tags.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.activities.SplashActivity;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.GlobalEventModel;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.DateUtils.Type;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.StarView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;

public class GlobalEventsCursorAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    private Context context;
    private String title;
    private String timeZone;
    private String imageProvider;
    private UpdateFragmentListener updateFragmentListener;

    private int favoriteActive;
    private int favoriteInactive;

    /**
     * Reloaded from the database on every star click; it only holds the row last toggled.
     */
    private GlobalEventModel model;

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final ViewHolder holder = (ViewHolder) v.getTag();
            // The row type decides the target: an EVENT row restarts through SplashActivity with
            // the open_event extra and closes the current screen, which requires the context to be
            // a BaseActivity.
            if (holder.type == GlobalEventModel.ContentType.EVENT) {
                context.startActivity(new Intent(context, SplashActivity.class).putExtra("open_event", true));
                ((BaseActivity) context).finish();
            } else {
                // holder.code must be a numeric string, because Integer.valueOf throws
                // NumberFormatException on anything else.
                ActivityUnits.showContentPageById(context, Integer.valueOf(holder.code), holder.title.getText().toString(), true, null);
            }
        }
    };

    private OnClickListener onFavoriteClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each getHelper call is paired with releaseHelper in the finally block, so the helper
            // is released even if the query or update throws.
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {

                // The star's view id was set to the row's _id in bindView, so this loads exactly
                // the tapped row.
                model = dbHelper.getGlobalEventsDAO().queryForId(v.getId());
                boolean favorite = model.isFavorite();
                final ViewHolder holder = (ViewHolder) v.getTag();
                // The star is recolored for the new state before the flipped flag is written back
                // to the database.
                holder.favorite.setColor(!favorite ? favoriteActive : favoriteInactive);
                model.setFavorite(!favorite);
                dbHelper.getGlobalEventsDAO().update(model);
                // After the update, the hosting context refreshes its fragments so other lists
                // re-read the favorite state.
                updateFragmentListener.updateFragments();

            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };
    public interface UpdateFragmentListener {
        void updateFragments();
    }

    /**
     * Passes autoRequery true to CursorAdapter, and throws IllegalArgumentException when the
     * context does not implement UpdateFragmentListener.
     */
    public GlobalEventsCursorAdapter(Context context, Cursor c, String title) {
        super(context, c, true);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.title = title;
        if (context instanceof UpdateFragmentListener) {
            updateFragmentListener = (UpdateFragmentListener) context;
        } else {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }

        // Config values and colors are cached here so that bindView only touches the cursor.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            imageProvider = ConfigUnits.getString(dbHelper, "api.image-provider-ex");
            timeZone = ConfigUnits.getString(dbHelper, "eventsTimeZone");
            favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View v = inflater.inflate(R.layout.event_list_row, parent, false);
        final ViewHolder holder = new ViewHolder();

        v.setTag(holder);
        v.setOnClickListener(onClickListener);

        holder.subTitle = (TextView) v.findViewById(R.id.sub_title);
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.image = (ImageView) v.findViewById(R.id.image);
        holder.favorite = (StarView) v.findViewById(R.id.favorite);
        holder.favorite.setOnClickListener(onFavoriteClickListener);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final int idIndex = cursor.getColumnIndex("_id");
        final int favoriteIndex = cursor.getColumnIndex("favorite");
        final int eTitleIndex = cursor.getColumnIndex("e_title");
        final int eStartDateIndex = cursor.getColumnIndex("e_start");
        final int eEndDateIndex = cursor.getColumnIndex("e_end");
        final int eImageIndex = cursor.getColumnIndex("e_image");
        final int eCodeIndex = cursor.getColumnIndex("e_code");

        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(cursor.getString(eTitleIndex));
        String dirtyStartTime = cursor.getString(eStartDateIndex);
        String dirtyEndTime = cursor.getString(eEndDateIndex);
        int imageId = cursor.getInt(eImageIndex);
        Date pureStartTime;
        Date pureEndTime;
        // The subtitle shows only when a start is present. If start and end fall on the same date,
        // it reads "startDate, startTime - endTime". If the dates differ, the times are dropped
        // and it reads "startDate - endDate".
        if (!TextUtils.isEmpty(dirtyStartTime)) {
            try {
                pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
                StringBuilder result = new StringBuilder();

                // The formatted date is lowercased and stripped of dots, so the start and end
                // strings can be compared with equals below.
                String startDate = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage).format(pureStartTime).toLowerCase().replaceAll("\\.", "");
                String startTime = DateUtils.format(context, Type.CONTENT_PAGE, pureStartTime, true, timeZone, Global.currentLanguage);
                result.append(startDate).append(", ").append(startTime);

                if (!TextUtils.isEmpty(dirtyEndTime)) {
                    pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);

                    String endDate = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage).format(pureEndTime).toLowerCase().replaceAll("\\.", "");
                    String endTime = DateUtils.format(context, Type.CONTENT_PAGE, pureEndTime, true, timeZone, Global.currentLanguage);
                    result.append(" - ").append(endTime);

                    // The end date string is only compared here; the end-date text appears only
                    // when the dates differ.
                    if (!startDate.equals(endDate)) {
                        result = new StringBuilder();
                        result.append(startDate).append(" - ").append(endDate);
                    }
                }

                holder.subTitle.setText(result.toString());
                holder.subTitle.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A row with no start hides its subtitle, because a recycled view may still show an
            // earlier row's text.
            holder.subTitle.setVisibility(View.GONE);
        }

        // The image tag remembers which image id is shown, so rebinding the same row does not
        // reload or flicker. The old bitmap is cleared first so it never shows during a new load.
        // An id of -1 means no image: the view is cleared and tagged, but nothing is loaded.
        if (holder.image.getTag() == null || ((Integer) holder.image.getTag()) != imageId) {
            holder.image.setImageBitmap(null);

            if (imageId != -1) {
                AsyncImageLoader.displayImage(context, holder.image, imageId, null, null, imageProvider);
            }

            holder.image.setTag(imageId);
        }

        holder.id = cursor.getInt(idIndex);
        holder.code = cursor.getString(eCodeIndex);
        // The type column must hold the exact name of a ContentType constant; valueOf throws
        // IllegalArgumentException otherwise.
        holder.type = GlobalEventModel.ContentType.valueOf(cursor.getString(cursor.getColumnIndex("type")));

        // The star carries the holder as its tag and the row _id as its view id, which is what
        // onFavoriteClickListener reads back.
        holder.favorite.setTag(holder);
        holder.favorite.setId(cursor.getInt(idIndex));
        // Any favorite value above zero counts as a favorite.
        holder.favorite.setColor(cursor.getInt(favoriteIndex) > 0 ? favoriteActive : favoriteInactive);
    }

    /**
     * Filled in bindView and read back by both click listeners through the view tags.
     */
    private class ViewHolder {
        int id;
        String code;
        GlobalEventModel.ContentType type;
        TextView subTitle;
        StarView favorite;
        TextView title;
        ImageView image;
    }
}
