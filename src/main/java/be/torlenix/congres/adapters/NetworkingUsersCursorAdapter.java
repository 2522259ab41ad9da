/*
 * Binds user rows from a database cursor: avatar, a name shaped like "last, insertion first", a
 * position and company subtitle, and per-row chat, invite, score and favourite controls. The
 * constructor requires the context to implement UpdateFragmentListener and fetches the favourite
 * colors once. newView attaches the shared listeners, and bindView hides controls on the current
 * user's own row and stores user ids on the controls. Toggling the star flips the user's favourite
 * flag in the database, recolors the star at once, and asks the host activity to refresh its
 * fragments.
 */
package be.torlenix.congres.adapters;

import android.app.Activity;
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
import be.torlenix.congres.activities.SendInviteActivity;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.MMUserModel;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.StarView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class NetworkingUsersCursorAdapter extends CursorAdapter {
    /**
     * Lists the cursor columns, including _id, which CursorAdapter needs. bindView reads every one
     * of them by name except about.
     */
    public static final String[] COLUMNS = { "_id", "full_name", "first_name", "last_name", "name_insertion", "position", "company", "image", "rating", "favorite", "about" };
    private LayoutInflater mInflater;
    private View.OnClickListener mChatClickListener;
    private int mCurrentUser;
    private boolean inviteEnabled;
    private boolean scoreEnabled;
    private String scorePattern;
    private boolean showFavorites;
    private Context context;
    private UpdateFragmentListener updateFragmentListener;
    private int favoriteActive;
    private int favoriteInactive;

    public interface UpdateFragmentListener {
        void updateFragments();
    }

    private class ViewHolder {
        ImageView image;
        ImageView chat;
        ImageView invite;
        TextView score;
        TextView title;
        TextView subTitle;
        StarView favorite;
    }

    /**
     * Reads the invited user's id from the view's tag, which bindView sets only when invites are
     * enabled. The current user's id is sent as a string extra.
     */
    private View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                Intent intent = new Intent(context, SendInviteActivity.class)
                        .putExtra("authorId", String.valueOf(mCurrentUser))
                        .putExtra("invitedId", (Integer) view.getTag());
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, 0);
                } else {
                    context.startActivity(intent);
                }
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * The star's view id, assigned in bindView, selects the user, and its tag holds the row's
     * ViewHolder. The star is recolored to the new state before saving, so a favourite user turns
     * favoriteInactive and is stored as not a favourite.
     */
    private View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                // the star view's id holds the user id
                MMUserModel model = dbHelper.getMMUserDAO().queryForId(v.getId());
                boolean favorite = model.isFavorite();
                ViewHolder holder = (ViewHolder) v.getTag();
                holder.favorite.setColor(favorite ? favoriteInactive : favoriteActive);
                model.setFavorite(!favorite);
                dbHelper.getMMUserDAO().update(model);

                // Fragments are refreshed after the update so the other lists show the new
                // favourite state.
                updateFragmentListener.updateFragments();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    public NetworkingUsersCursorAdapter(Context context, Cursor c, int currentUser, View.OnClickListener chatClickListener, boolean inviteEnabled, boolean scoreEnabled, boolean showFavorites) {
        super(context, c, true);
        // This check runs first, so a host that lacks UpdateFragmentListener fails when the
        // adapter is built rather than on the first star click.
        if (!(context instanceof UpdateFragmentListener)) {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }
        updateFragmentListener = (UpdateFragmentListener) context;
        this.showFavorites = showFavorites;
        this.context = context;
        mInflater = LayoutInflater.from(context);
        mCurrentUser = currentUser;
        mChatClickListener = chatClickListener;
        this.inviteEnabled = inviteEnabled;
        this.scoreEnabled = scoreEnabled;
        this.scorePattern = context.getString(R.string.invite_score);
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
        final View v = mInflater.inflate(R.layout.networking_user_row, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.subTitle = (TextView) v.findViewById(R.id.sub_title);
        holder.score = (TextView) v.findViewById(R.id.score);
        holder.image = (ImageView) v.findViewById(R.id.image);
        holder.chat = (ImageView) v.findViewById(R.id.user_new_chat);

        holder.invite = (ImageView) v.findViewById(R.id.invite);
        holder.invite.setOnClickListener(inviteClickListener);

        holder.favorite = (StarView) v.findViewById(R.id.favorite);
        holder.favorite.setOnClickListener(favoriteClickListener);

        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        int positionIndex = cursor.getColumnIndex("position");
        int companyIndex = cursor.getColumnIndex("company");
        int imageIndex = cursor.getColumnIndex("image");
        // Despite its name, this holds the index of the rating column, which is printed through
        // scorePattern.
        int scope = cursor.getColumnIndex("rating");
        int favoriteIndex = cursor.getColumnIndex("favorite");

        int imageId = cursor.getInt(imageIndex);
        // The tag holds the last requested image id, so an avatar is reloaded only when a recycled
        // row moves to a different image.
        if (holder.image.getTag() == null || (Integer) holder.image.getTag() != imageId) {
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, imageId);
            holder.image.setTag(imageId);
        }

        String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
        String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
        String insertion = cursor.getString(cursor.getColumnIndex("name_insertion"));

        // For example, last "Berg", insertion "van den" and first "Anna" give "Berg, van den
        // Anna"; without an insertion the result is "Berg, Anna". An empty last name uses
        // full_name unchanged.
        if (TextUtils.isEmpty(lastName)) {
            holder.title.setText(cursor.getString(cursor.getColumnIndex("full_name")));
        } else {
            StringBuilder title = new StringBuilder();
            title.append(lastName);
            if (!TextUtils.isEmpty(insertion) || !TextUtils.isEmpty(firstName)) {
                title.append(", ");
            }
            if (!TextUtils.isEmpty(insertion)) {
                title.append(insertion).append(' ');
            }
            title.append(firstName);
            holder.title.setText(title.toString());
        }

        // Both parts are optional: only a company gives "Acme", and both give "Manager, Acme".
        StringBuilder subTitle = new StringBuilder();
        String position = cursor.getString(positionIndex);
        if (!TextUtils.isEmpty(position)) {
            subTitle.append(position);
        }
        String company = cursor.getString(companyIndex);
        if (!TextUtils.isEmpty(company)) {
            subTitle.append(subTitle.length() != 0 ? ", " : "").append(company);
        }

        if (!TextUtils.isEmpty(subTitle.toString())) {
            holder.subTitle.setText(subTitle);
            holder.subTitle.setVisibility(View.VISIBLE);
        } else {
            holder.subTitle.setVisibility(View.GONE);
        }

        // A value of -1 means there is no current user. In that case, and on the user's own row,
        // chat, invite and score are hidden.
        if (mCurrentUser == -1 || id == mCurrentUser) {
            holder.chat.setVisibility(View.GONE);
            holder.invite.setVisibility(View.GONE);
            holder.score.setVisibility(View.GONE);
        } else {
            holder.chat.setOnClickListener(mChatClickListener);
            holder.chat.setTag(id);
            // In favourites mode, chat and invite are not switched to visible; they keep whatever
            // visibility they already have.
            if (!showFavorites) {
                holder.chat.setVisibility(View.VISIBLE);
            }

            if (inviteEnabled) {
                holder.invite.setTag(id);
                if (!showFavorites) {
                    holder.invite.setVisibility(View.VISIBLE);
                }
            } else {
                holder.invite.setVisibility(View.GONE);
            }
        }

        // The score is shown on every row except the current user's own.
        if (scoreEnabled) {
            holder.score.setText(String.format(scorePattern, cursor.getInt(scope)));
            holder.score.setVisibility(id != mCurrentUser ? View.VISIBLE : View.GONE);
        }

        // favoriteClickListener needs the ViewHolder as the star's tag and the user id as its view
        // id. A favourite value above 0 colors the star active.
        if (showFavorites) {
            holder.favorite.setTag(holder);
            holder.favorite.setId(id);
            holder.favorite.setColor(cursor.getInt(favoriteIndex) > 0 ? favoriteActive : favoriteInactive);
            holder.favorite.setVisibility(id != mCurrentUser ? View.VISIBLE : View.GONE);
        }
    }
}
