/*
 * Shows a conference timeline's reactions in a RecyclerView, one row per cursor row, with the
 * poster's photo, name, job line, message, date and an optional menu. The constructor reads the
 * link colour and the event time zone once from the database, and each bind reuses them. Binding
 * stores the poster's user id on the photo and the reaction id on the menu icon. One shared click
 * listener later reads those tags to open the poster's profile or the reaction menu.
 * setCurrentUserId should be called before rows bind, because the menu rule compares each poster
 * with it.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.activities.NetworkingProfileActivity;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.interfaces.TimeLineMenuInterface;
import be.torlenix.congres.interfaces.UpdateInterface;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class TimeLineReactionsCursorAdapter extends CursorRecyclerViewAdapter {

    private Context context;
    /**
     * Defaults to 0 until setCurrentUserId is called; each bind compares the row's poster against
     * it to decide whether the menu shows.
     */
    private int currentUserId;
    private int eventId;
    private String title;
    private int interactiveColor;
    private TimeLineMenuInterface reactionsMenuInterface;
    private UpdateInterface userLoggedInListener;
    /**
     * Projection for the reactions query; setData looks its values up by name, so the userId alias
     * and the other column names here must match what it reads.
     */
    public static final String[] COLUMNS = new String[] {
            "T._id",
            "U._id AS userId",
            "full_name",
            "first_name",
            "last_name",
            "name_insertion",
            "position",
            "company",
            "image",
            "message",
            "postedAt",
            "is_flaged"
    };

    /**
     * Read once in the constructor and passed to the date formatter on every bind, so each row's
     * date is shown in the event's time zone.
     */
    private String timeZone;

    public void setCurrentUserId(int currentUserId) {
        this.currentUserId = currentUserId;
    }

    public TimeLineReactionsCursorAdapter(Context ctx, Cursor c, int eventId, String title, TimeLineMenuInterface reactionsMenuInterface, UpdateInterface userLoggedInListener) {
        super(ctx, c);
        context = ctx;
        this.title = title;
        this.reactionsMenuInterface = reactionsMenuInterface;
        this.userLoggedInListener = userLoggedInListener;
        this.eventId = eventId;

        // The helper is obtained only to read two settings and is released in the finally block,
        // so the get and release stay paired even if a read throws.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(ctx, SQLiteDataHelper.class);

        try {
            interactiveColor = LFUtils.getInteractiveColor(dbHelper);

            timeZone = ConfigUnits.getString(dbHelper, "eventsTimeZone");

        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    public long getItemId(int i) {
        return super.getItemId(i);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Only one layout is used, matching getItemViewType, which always returns 0.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.timeline_reaction, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final Cursor cursor) {
        final ViewHolder holder = (ViewHolder) viewHolder;
        cursor.moveToPosition(cursor.getPosition());
        holder.setData(cursor);
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView userImage;
        ImageView menu;
        TextView userTitle;
        TextView userSubTitle;
        TextView date;
        TextView messageView;

        /**
         * Finds the row's views once and wires the photo and menu to the adapter's single
         * listener, which tells them apart by view id.
         */
        public ViewHolder(View view) {
            super(view);
            userImage = (ImageView) view.findViewById(R.id.user_image);
            userTitle = (TextView) view.findViewById(R.id.user_title);
            userSubTitle = (TextView) view.findViewById(R.id.user_sub_title);
            date = (TextView) view.findViewById(R.id.date);
            menu = (ImageView) view.findViewById(R.id.reaction_menu);
            messageView = (TextView) view.findViewById(R.id.message);

            userImage.setOnClickListener(onClickListener);
            menu.setOnClickListener(onClickListener);

            // Links in the message take the interactive colour fetched in the constructor.
            messageView.setLinkTextColor(interactiveColor);
        }

        /**
         * Fills the recycled row from the cursor's current row; every view it changes is set on
         * each call, so nothing from a previous reaction stays visible.
         */
        public void setData(Cursor cursor) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            int userId = cursor.getInt(cursor.getColumnIndex("userId"));
            String fullName = cursor.getString(cursor.getColumnIndex("full_name"));
            String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
            String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
            String insertion = cursor.getString(cursor.getColumnIndex("name_insertion"));
            String position = cursor.getString(cursor.getColumnIndex("position"));
            String company = cursor.getString(cursor.getColumnIndex("company"));
            int imageId = cursor.getInt(cursor.getColumnIndex("image"));
            String message = cursor.getString(cursor.getColumnIndex("message"));
            long sqlDate = cursor.getLong(cursor.getColumnIndex("postedAt"));
            boolean isFlagged = cursor.getInt(cursor.getColumnIndex("is_flaged")) == 1;


            // The profile click reads this tag back and casts it to int, so it must stay an
            // Integer user id.
            userImage.setTag(userId);

            AsyncImageLoader.displayImage(userImage, imageId);

            // Made visible on every bind whatever state the recycled view was in.
            date.setVisibility(View.VISIBLE);

            // Holds the reaction id for the menu; the clicked view, tag included, is handed to the
            // menu helper.
            menu.setTag(id);
            // Flagged reactions of other users get no menu
            menu.setVisibility( userId == currentUserId || !isFlagged ? View.VISIBLE : View.GONE);

            messageView.setText(message);

            // Without a last name the stored full name is shown as is; otherwise the name is built
            // from parts, e.g. first "Anna", insertion "van", last "Dijk" gives "Anna van Dijk",
            // and an empty insertion gives "Anna Dijk".
            if (TextUtils.isEmpty(lastName)) {
                userTitle.setText(fullName);
            } else {
                StringBuilder name = new StringBuilder();
                name.append(firstName);

                if (!TextUtils.isEmpty(insertion)) {
                    name.append(' ').append(insertion);
                }

                if (!TextUtils.isEmpty(lastName)) {
                    name.append(' ').append(lastName);
                }
                userTitle.setText(name.toString());
            }

            // Job line: position "Chair" and company "Hospital" give "Chair, Hospital"; only one
            // of them gives that value alone with no comma; neither hides the line.
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(position)) {
                sb.append(position);
            }

            if (!TextUtils.isEmpty(company)) {
                sb.append(sb.length() != 0 ? ", " : "").append(company);
            }

            if (!TextUtils.isEmpty(sb.toString())) {
                userSubTitle.setText(sb);
                userSubTitle.setVisibility(View.VISIBLE);
            } else {
                userSubTitle.setVisibility(View.GONE);
            }

            date.setText(DateUtils.getTimeLineDate(context, timeZone, sqlDate, true, Global.currentLanguage));
        }
    }

    /**
     * Shared by every row's photo and menu icon; it picks the action from the clicked view's id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);

            try {
                switch (v.getId()) {
                    case R.id.user_image:

                        // The poster's id comes from the tag set in setData; the event id and
                        // screen title come from the adapter's constructor arguments.
                        Intent intent = new Intent(context, NetworkingProfileActivity.class)
                                .putExtra("event_id", eventId)
                                .putExtra("user_id", (int) v.getTag())
                                .putExtra("current_user_from_list", true)
                                .putExtra("title", title);

                        // On Jelly Bean and later the photo becomes a shared element named "image"
                        // for the transition into the profile; older versions start the activity
                        // without it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                            // Assumes the view's context is a BaseActivity; any other context
                            // makes this cast throw ClassCastException.
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((BaseActivity) v.getContext(), v, "image");

                            ((BaseActivity) v.getContext()).startActivityForResult(intent, 10001,
                                    options.toBundle());
                        } else {
                            ((BaseActivity) v.getContext()).startActivityForResult(intent, 10001);
                        }
                        break;

                    // Opens the reaction's menu, passing the event id and both callbacks given to
                    // the constructor.
                    case R.id.reaction_menu:

                        NetworkingUtils.showTimeLineItemMenu(context, v, false, reactionsMenuInterface,
                                userLoggedInListener, eventId);

                        break;
                }
            } finally {

                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };
}
