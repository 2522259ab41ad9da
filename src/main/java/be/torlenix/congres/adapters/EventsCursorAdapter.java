/*
 * Binds event rows from a cursor carrying two sets of columns, e_* and c_*, taking each e_ value
 * where present and the c_ value otherwise for title, dates, image and code. The constructor reads
 * the image provider, time zone and favorite colours once through a briefly held ORMLite helper.
 * bindView fills a ViewHolder with the title, a date-range subtitle, an asynchronously loaded
 * image and a coloured favorite star. A row click opens EventDetailsActivity for downloaded events
 * and EventPreviewActivity otherwise; a star click flips the stored favorite flag of public events
 * and asks the hosting activity, which must implement UpdateFragmentListener, to refresh all
 * fragments.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.EventDetailsActivity;
import be.torlenix.congres.activities.EventPreviewActivity;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.EventModel;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.StarView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;

public class EventsCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private EventModel model;
    private String imageProvider;
    private String timeZone;
    private String title;
    private int favoriteActive;
    private int favoriteInactive;
    private Context context;
    private UpdateFragmentListener updateFragmentListener;

    public EventsCursorAdapter(Context context, Cursor cursor, String title) {
        super(context, cursor, true);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.title = title;

        // Checked before the cast so a wrong context fails with a clear message instead of a
        // ClassCastException.
        if (!(context instanceof UpdateFragmentListener)) {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }
        updateFragmentListener = (UpdateFragmentListener) context;

        // OpenHelperManager counts references, so each getHelper here and in the star handler is
        // paired with releaseHelper in a finally.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // These values are read once, so later config changes reach only adapters created
            // afterwards.
            imageProvider = ConfigUnits.getString(helper, "api.image-provider-ex");
            timeZone = ConfigUnits.getString(helper, "eventsTimeZone");
            favoriteActive = LFUtils.getFavoriteListColor(true, helper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, helper, context);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.event_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        v.setTag(holder);
        // The row and the star each have their own listener, so a tap on the star does not open
        // the event.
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
        int idIndex = cursor.getColumnIndex("_id");
        int isDownloadIndex = cursor.getColumnIndex("isDownload");
        int favoriteIndex = cursor.getColumnIndex("favorite");
        int eTitleIndex = cursor.getColumnIndex("e_title");
        int eStartDateIndex = cursor.getColumnIndex("e_start");
        int eEndDateIndex = cursor.getColumnIndex("e_end");
        int eImageIndex = cursor.getColumnIndex("e_image");
        int eCodeIndex = cursor.getColumnIndex("e_code");
        int cTitleIndex = cursor.getColumnIndex("c_title");
        int cStartDateIndex = cursor.getColumnIndex("c_start");
        int cEndDateIndex = cursor.getColumnIndex("c_end");
        int cImageIndex = cursor.getColumnIndex("c_image");
        int cCodeIndex = cursor.getColumnIndex("c_code");

        ViewHolder holder = (ViewHolder) view.getTag();
        // An empty or null e_title falls back to c_title; the dates and code below follow the same
        // rule.
        holder.title.setText(!TextUtils.isEmpty(cursor.getString(eTitleIndex)) ? cursor.getString(eTitleIndex) : cursor.getString(cTitleIndex));

        String dirtyStartTime;
        if (!TextUtils.isEmpty(cursor.getString(eStartDateIndex))) {
            dirtyStartTime = cursor.getString(eStartDateIndex);
        } else {
            dirtyStartTime = cursor.getString(cStartDateIndex);
        }
        String dirtyEndTime;
        if (!TextUtils.isEmpty(cursor.getString(eEndDateIndex))) {
            dirtyEndTime = cursor.getString(eEndDateIndex);
        } else {
            dirtyEndTime = cursor.getString(cEndDateIndex);
        }

        int imageId;
        // The image uses -1 rather than emptiness to mean no e_image, so e_image -1 with c_image
        // 42 yields 42.
        if (cursor.getInt(eImageIndex) != -1) {
            imageId = cursor.getInt(eImageIndex);
        } else {
            imageId = cursor.getInt(cImageIndex);
        }

        // Subtitle: on the same day it reads "startDate, startTime - endTime"; when the formatted
        // dates differ the builder is replaced with "startDate - endDate" and both times are
        // dropped. Dates are lowercased with periods removed, so text such as "Mar." becomes
        // "mar".
        if (!TextUtils.isEmpty(dirtyStartTime)) {
            try {
                Date pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
                StringBuilder result = new StringBuilder();
                String startDate = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage).format(pureStartTime).toLowerCase().replaceAll("\\.", "");
                String startTime = DateUtils.format(context, DateUtils.Type.CONTENT_PAGE, pureStartTime, true, timeZone, Global.currentLanguage);
                result.append(startDate).append(", ").append(startTime);

                if (!TextUtils.isEmpty(dirtyEndTime)) {
                    Date pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);
                    String endDate = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage).format(pureEndTime).toLowerCase().replaceAll("\\.", "");
                    String endTime = DateUtils.format(context, DateUtils.Type.CONTENT_PAGE, pureEndTime, true, timeZone, Global.currentLanguage);
                    result.append(" - ").append(endTime);

                    // The dates are compared as formatted strings, so days are judged in the
                    // configured time zone and language.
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
            // With no start date from either column, the subtitle is hidden.
            holder.subTitle.setVisibility(View.GONE);
        }

        // The image view's tag remembers the bound image id so rebinding the same row skips
        // reloading; on a change the old bitmap is cleared first so a recycled row never shows the
        // earlier picture, and -1 leaves it blank.
        if (holder.image.getTag() == null || (Integer) holder.image.getTag() != imageId) {
            holder.image.setImageBitmap(null);
            if (imageId != -1)
                AsyncImageLoader.displayImage(context, holder.image, imageId, null, null, imageProvider);
            holder.image.setTag(imageId);
        }

        holder.id = cursor.getInt(idIndex);
        holder.code = !TextUtils.isEmpty(cursor.getString(eCodeIndex)) ? cursor.getString(eCodeIndex) : cursor.getString(cCodeIndex);
        // isDownload is stored as an integer, with only 1 meaning true.
        holder.isDownload = cursor.getInt(isDownloadIndex) == 1;

        holder.favorite.setTag(holder);
        // The star's view id carries the event's _id, which the favorite handler uses to load the
        // model.
        holder.favorite.setId(cursor.getInt(idIndex));
        // Any favorite value above zero counts as active.
        holder.favorite.setColor(cursor.getInt(favoriteIndex) > 0 ? favoriteActive : favoriteInactive);
    }

    private class ViewHolder {
        TextView subTitle;
        TextView title;
        ImageView image;
        StarView favorite;
        int id;
        String code;
        boolean isDownload;
    }

    private View.OnClickListener onFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                model = helper.getEventsDAO().queryForId(v.getId());

                // Stars on non-public events do nothing when tapped.
                if (model.isPublic()) {
                    boolean isFavorite = model.isFavorite();
                    ViewHolder viewHolder = (ViewHolder) v.getTag();
                    // The colour is taken from the value before the toggle, so the star changes at
                    // once, before any rebind.
                    viewHolder.favorite.setColor(isFavorite ? favoriteInactive : favoriteActive);
                    model.setFavorite(!isFavorite);
                    helper.getEventsDAO().update(model);
                    // needs to update all fragments immediately
                    updateFragmentListener.updateFragments();
                }
            } finally {
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder viewHolder = (ViewHolder) v.getTag();
            Intent intent;

            // isDownload decides the screen; only the details screen receives the list title.
            if (viewHolder.isDownload) {
                intent = new Intent(context, EventDetailsActivity.class)
                        .putExtra("title", title)
                        .putExtra("event_id", viewHolder.id);
            } else {
                intent = new Intent(context, EventPreviewActivity.class)
                        .putExtra("event_id", viewHolder.id);
            }
            context.startActivity(intent);
        }
    };

    /**
     * The hosting activity implements this so a favorite change can refresh every fragment showing
     * events.
     */
    public interface UpdateFragmentListener {
        void updateFragments();
    }

}
