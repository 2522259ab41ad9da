/*
 * Binds networking message rows from a database cursor: author, avatar, text, a line with the
 * reaction count and date, and a pair of stars for marking the message as a favourite. newView
 * builds a ViewHolder and attaches the shared listeners once. bindView reads cursor columns by
 * name and stores the message id on the avatar and the stars as view tags. Star clicks go to an
 * OnFavoriteListener with that id, while an avatar click looks the id up in two message tables and
 * opens the author's profile. Each database access borrows the ORMLite helper from
 * OpenHelperManager and releases it in a finally block.
 */
package be.torlenix.congres.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.NetworkingProfileActivity;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.MMBasemodel;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.widgets.StarView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;

public class NetworkingListAdapter extends CursorAdapter {
    private final String reactionsFormat;
    private String timeZone;
    private Context context;
    private LayoutInflater mInflater;
    private OnFavoriteListener mListener;
    /**
     * The adapter changes no data itself; it passes the message id to the listener and relies on
     * the cursor being refreshed to swap the visible star.
     */
    private final View.OnClickListener mOnAddClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onFavoriteAdded((int) v.getTag());
            }
        }
    };
    private final View.OnClickListener mOnRemoveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onFavoriteRemoved((int) v.getTag());
            }
        }
    };
    /**
     * The message id from the tag is looked up first through getMessageMbDAO and, if absent,
     * through getMessageOtherDAO. When neither table has it, the click does nothing.
     */
    private final View.OnClickListener mProfileClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                MMBasemodel current = dbHelper.getMessageMbDAO().queryForId((int) v.getTag());
                if (current != null) {
                    showProfile(current, v);
                } else {
                    current = dbHelper.getMessageOtherDAO().queryForId((int) v.getTag());
                    if (current != null) {
                        showProfile(current, v);
                    }
                }
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };
    private int favoriteActive;
    private int favoriteInactive;
    private String title;

    public NetworkingListAdapter(Context context, Cursor c, OnFavoriteListener listener, String title, String timeZone) {
        // The true flag asks CursorAdapter to requery when the cursor reports a content change.
        super(context, c, true);
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.mListener = listener;
        reactionsFormat = context.getString(R.string.networking_messages_reactions);
        this.title = title;
        this.timeZone = timeZone;
        // Both favourite colors are fetched once here, so binding a row never touches the
        // database.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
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
        View v = mInflater.inflate(R.layout.networking_message_row, parent, false);

        ViewHolder holder = new ViewHolder();

        holder.logo = (ImageView) v.findViewById(R.id.image);
        holder.logo.setOnClickListener(mProfileClickListener);
        holder.author = (TextView) v.findViewById(R.id.networking_row_author);
        holder.date = (TextView) v.findViewById(R.id.networking_row_date);
        holder.text = (TextView) v.findViewById(R.id.networking_row_text);
        // There are two separate stars: add is shown for non-favourites and remove for favourites.
        // Each gets a fixed color below, so bindView only has to toggle visibility.
        holder.add = (StarView) v.findViewById(R.id.networking_row_favorite_add);
        holder.remove = (StarView) v.findViewById(R.id.networking_row_favorite_remove);

        // set listeners
        holder.add.setOnClickListener(mOnAddClickListener);
        holder.remove.setOnClickListener(mOnRemoveClickListener);

        // set favorite colors
        holder.add.setColor(favoriteInactive);
        holder.remove.setColor(favoriteActive);

        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // Indexes are looked up by name on every bind; getColumnIndex returns -1 for a column the
        // cursor lacks.
        int idIndex = cursor.getColumnIndex("_id");
        int messageTypeIndex = cursor.getColumnIndex("messageType");
        int imageIndex = cursor.getColumnIndex("image");
        int reactionsCountIndex = cursor.getColumnIndex("reactionsCount");
        int favoriteIndex = cursor.getColumnIndex("favorite");
        int authorNameIndex = cursor.getColumnIndex("authorname");
        int foreignAuthorIndex = cursor.getColumnIndex("foreignauthor");
        int createdIndex = cursor.getColumnIndex("created");
        int textIndex = cursor.getColumnIndex("text");

        int id = cursor.getInt(idIndex);
        // Only a stored value of exactly 1 counts as a favourite.
        boolean favorite = cursor.getInt(favoriteIndex) == 1;
        String authorName = cursor.getString(authorNameIndex);

        // The id tag is what mProfileClickListener reads. The cleared bitmap keeps a recycled row
        // from showing another message's avatar.
        holder.logo.setTag(id);
        holder.logo.setImageBitmap(null);

        /** Prevent downloading profile image of other user. **/
        if (cursor.getInt(messageTypeIndex) != 2) {
            AsyncImageLoader.displayImage(holder.logo, cursor.getInt(imageIndex));
        }

        String author;
        // The local author name is used first; an empty or null value falls back to the
        // foreignauthor column.
        if (!TextUtils.isEmpty(authorName)) {
            author = authorName;
        } else {
            author = cursor.getString(foreignAuthorIndex);
        }

        holder.author.setText(author);

        /**
         * Date
         */
        Date date = new Date(cursor.getLong(createdIndex));
        // The reactions format is filled with the reaction count and the date. The date is
        // formatted for networking in the adapter's time zone and the current language, then
        // lowercased with every period removed.
        holder.date.setText(String.format(reactionsFormat, cursor.getInt(reactionsCountIndex), DateUtils.format(context, DateUtils.Type.NETWORKING, date, true, this.timeZone, Global.currentLanguage).toLowerCase().replaceAll("\\.", "")));

        holder.text.setText(cursor.getString(textIndex));

        holder.add.setTag(id);
        holder.remove.setTag(id);
        // Exactly one of the two stars is visible, matching the favourite flag.
        holder.add.setVisibility(favorite ? View.GONE : View.VISIBLE);
        holder.remove.setVisibility(favorite ? View.VISIBLE : View.GONE);
    }

    /**
     * Caches the row's views so bindView avoids repeated findViewById calls.
     */
    static class ViewHolder {
        ImageView logo;
        TextView date;
        TextView author;
        TextView text;
        StarView add;
        StarView remove;
    }

    public interface OnFavoriteListener {
        void onFavoriteAdded(int messageId);

        void onFavoriteRemoved(int messageId);
    }

    /**
     * Opens the author's profile.
     */
    private void showProfile(MMBasemodel current, View view) {
        int authorId = current.getAuthorId();
        // Author id 0 opens the profile without the existence check. Any other id must pass
        // NetworkingUtils.checkUserExist, or nothing happens.
        if (authorId == 0 || NetworkingUtils.checkUserExist(context, authorId)) {
            Intent intent = new Intent(context, NetworkingProfileActivity.class);
            intent.putExtra("user_id", current.getAuthorId());
            intent.putExtra("title", title);

            // On JELLY_BEAN and later, an Activity context starts the profile with a
            // shared-element transition that names the clicked avatar "image", using request code
            // 10001. Earlier versions use request code 0 with no animation.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, 10001, ActivityOptionsCompat.makeSceneTransitionAnimation(((Activity) context), view, "image").toBundle());
                } else {
                    context.startActivity(intent);
                }
            } else {
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, 0);
                } else {
                    context.startActivity(intent);
                }
            }
        }
    }
}
