/*
 * Binds timeline message rows from a joined cursor into list items and handles every tap on them.
 * newView inflates a row once and caches its child views in a ViewHolder. bindView fills those
 * views from the current cursor row and stores the message or user id in each clickable view's
 * tag. The shared click listener reads that tag to open profiles or message details, show the item
 * menu, send a cheer or start a reaction. Cheers and reactions first require the external login
 * flag in Settings; after a successful cheer the stored message is updated and the host activity
 * is asked to refresh through UpdateFragmentListener.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.activities.NetworkingProfileActivity;
import be.torlenix.congres.activities.TimeLineMessageDetailsActivity;
import be.torlenix.congres.activities.TimeLineNewMessageActivity;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.ExternalLoginDialogFragment;
import be.torlenix.congres.interfaces.TimeLineMenuInterface;
import be.torlenix.congres.interfaces.UpdateInterface;
import be.torlenix.congres.models.mainmodels.LabelsModel;
import be.torlenix.congres.models.mainmodels.TimeLineMessageModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.GetTimeLineMessagesTask;
import be.torlenix.congres.tasks.SendTimeLineCheersTask;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.CustomProgressDialog;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class TimeLineCursorAdapter extends CursorAdapter {


    /**
     * Projection for the joined timeline query, where T and U are table aliases. bindView looks
     * columns up by bare names such as "_id", "content_type" and "image", so the cursor must
     * expose them under those names.
     */
    public final static String[] COLUMNS = new String[]{
            "T._id",
            "user_id",
            "message",
            "cheers",
            "postedAt",
            "cheers_count",
            "cheers_count",
            "reactions",
            "is_flaged",
            "T.content_data",
            "T.content_type",
            "full_name",
            "first_name",
            "last_name",
            "name_insertion",
            "position",
            "company",
            "U.image",
            "eventId"};

    private LayoutInflater inflater;

    /**
     * One listener is shared by all rows and dispatches on the clicked view's id. Each tag is the
     * Integer that bindView set: the user id for user_image and the message id for the other
     * views, so the casts below depend on bindView having run for that row.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.user_image:
                    Intent intent = new Intent(context, NetworkingProfileActivity.class)
                            .putExtra("event_id", eventId)
                            .putExtra("user_id", ((Integer) v.getTag()).intValue())
                            .putExtra("current_user_from_list", true)
                            .putExtra("title", title);
                    // The transition options cast context to BaseActivity, so on API 16 and above
                    // this branch throws ClassCastException if the adapter was built with another
                    // kind of Context.
                    if (Build.VERSION.SDK_INT >= 16)
                        context.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(
                                (BaseActivity) context, v, "image").toBundle());
                    else context.startActivity(intent);
                    break;
                case R.id.message:
                    context.startActivity(new Intent(context, TimeLineMessageDetailsActivity.class)
                            .putExtra("id", ((Integer) v.getTag()).intValue()).putExtra("event_id", eventId)
                            .putExtra("title", title));
                    break;
                case R.id.message_menu:
                    // The popup menu reports flag, delete and edit back through menuInterface, and
                    // login success through userLoggedInListener.
                    NetworkingUtils.showTimeLineItemMenu(context, v, true, menuInterface, userLoggedInListener, eventId);
                    break;
                // Both buttons share cheersClick: true sends a cheer and false withdraws it,
                // always for the message id in the tag.
                case R.id.cheers:
                    cheersClick((Integer) v.getTag(), true);
                    break;
                case R.id.uncheers:
                    cheersClick((Integer) v.getTag(), false);
                    break;
                // A reaction needs external login. Without it, the login dialog is shown; on
                // success the flag is saved, messages are reloaded, and only then is the details
                // screen opened with start_write_reaction set. With the flag already set, the
                // screen opens at once.
                case R.id.reaction: {
                    SQLiteDataHelper sqLiteDataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                    try {
                        if (!Settings.get().getBoolean("externallyLoggedIn")) {
                            ExternalLoginDialogFragment fragment = ExternalLoginDialogFragment.newInstance();
                            fragment.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                                        @Override
                                        public void onSuccess(int externalId) {
                                            Settings.get().putBoolean("externallyLoggedIn", true);
                                            new GetTimeLineMessagesTask(context, true, false, eventId) {
                                                @Override
                                                protected void onPostExecute(Boolean aBoolean) {
                                                    super.onPostExecute(aBoolean);
                                                    if (userLoggedInListener != null)
                                                        userLoggedInListener.update();
                                                    // The id comes from v's tag when the reload task
                                                    // finishes, not when the tap happened.
                                                    context.startActivity(new Intent(context, TimeLineMessageDetailsActivity.class)
                                                            .putExtra("id", ((Integer) v.getTag()).intValue()).putExtra("event_id", eventId)
                                                            .putExtra("title", title)
                                                            .putExtra("start_write_reaction", true));
                                                }
                                            }.execute();
                                        }

                                        // Cancelling the dialog drops the tap; nothing is retried.
                                        @Override
                                        public void onCancel() {
                                        }

                                    });
                            // Showing the dialog needs the context to be a BaseActivity so it can
                            // use its support fragment manager.
                            fragment.show(((BaseActivity) context).getSupportFragmentManager(), "LOGIN_DIALOG");
                        } else {
                            context.startActivity(new Intent(context, TimeLineMessageDetailsActivity.class)
                                    .putExtra("id", ((Integer) v.getTag()).intValue()).putExtra("event_id", eventId)
                                    .putExtra("title", title)
                                    .putExtra("start_write_reaction", true));
                        }
                    } finally {
                        // Each getHelper must be matched by a releaseHelper; the finally block
                        // does this even if starting the activity throws.
                        if (sqLiteDataHelper != null) OpenHelperManager.releaseHelper();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Format string with a single %s for the message. The truncation code assumes the placeholder
     * is two characters at the pattern's start.
     */
    private final String messagePattern;
    /**
     * Takes only the reaction count; used when nobody has cheered the message.
     */
    private final String countersNoOneLikePattern;
    /**
     * Takes the cheers count and then the reaction count, and is parsed as HTML.
     */
    private final String countersLikePattern;
    private int greyColor;
    /**
     * Number of characters cut from the fifth line's end before the pattern is appended; it is set
     * once in the constructor.
     */
    private int moreLength;
    /**
     * Event time zone read once at construction and used for every row's date.
     */
    private String timeZone;
    private int interactiveColor;
    private UpdateInterface userLoggedInListener;

    private Context context;

    private String title;
    private String cheersText;
    private String unCheersText;
    private int eventId;

    /**
     * Must be implemented by the Context passed to the constructor. The flag is true after a flag,
     * a cheer or a login refresh, and false after a delete.
     */
    public interface UpdateFragmentListener {
        void updateFragments(boolean refresh);
    }

    private UpdateFragmentListener updateFragmentListener;
    /**
     * Callbacks from the item menu. Flag and delete only ask the host to refresh, while edit opens
     * the editor for the message id the menu returns.
     */
    private TimeLineMenuInterface menuInterface = new TimeLineMenuInterface() {
        @Override
        public void flag() {
            updateFragmentListener.updateFragments(true);
        }

        @Override
        public void delete() {
            updateFragmentListener.updateFragments(false);
        }

        @Override
        public void edit(int id) {
            context.startActivity(new Intent(context, TimeLineNewMessageActivity.class)
                    .putExtra("id", id).putExtra("event_id", eventId)
                    .putExtra("title", title));
        }
    };




    /**
     * The true argument turns on CursorAdapter auto-requery. The type check comes first, so a
     * Context without UpdateFragmentListener fails with IllegalArgumentException before any field
     * is set.
     */
    public TimeLineCursorAdapter(Context context, Cursor cursor, String title, UpdateInterface userLoggedInListener,
                                 int eventId) {
        super(context, cursor, true);
        if(!(context instanceof UpdateFragmentListener)) throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        updateFragmentListener = (UpdateFragmentListener)context;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.title = title;
        this.userLoggedInListener = userLoggedInListener;
        this.eventId = eventId;

        messagePattern = context.getResources().getString(R.string.timeline_message_pattern);
        countersNoOneLikePattern = context.getString(R.string.timeline_counters_no_one_like);
        countersLikePattern = context.getString(R.string.timeline_counters_like);
        greyColor = context.getResources().getColor(R.color.grey);
        // The pattern length minus its two-character %s gives the text the pattern adds, plus a
        // further 8 characters. For example, a 10-character pattern gives 10 - 2 + 8 = 16.
        moreLength = messagePattern.length() - 2 + 8;

        // Labels, colour and time zone are read from the database once here, so later changes to
        // them do not reach this adapter.
        SQLiteDataHelper sqLiteDataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            timeZone = ConfigUnits.getString(sqLiteDataHelper, "eventsTimeZone");
            interactiveColor = LFUtils.getInteractiveColor(sqLiteDataHelper);
            cheersText = LabelsModel.getLabel(sqLiteDataHelper, "Timeline_Cheers");
            unCheersText = LabelsModel.getLabel(sqLiteDataHelper, "Timeline_Uncheers");
        } finally {
            if (sqLiteDataHelper != null) OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Runs only when no recycled row is available. Listeners, button labels and the fixed
     * visibilities are set here once, and bindView then changes only the data-dependent parts.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.timeline_item, parent, false);
        // Blocking descendant focus keeps the buttons inside the row from taking focus away from
        // the list item.
        v.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        ViewHolder holder = new ViewHolder();
        holder.userImage = (ImageView) v.findViewById(R.id.user_image);
        holder.imagesContainer = (ViewGroup) v.findViewById(R.id.images_container);
        holder.userImage.setOnClickListener(onClickListener);
        holder.userTitle = (TextView) v.findViewById(R.id.user_title);
        holder.userSubTitle = (TextView) v.findViewById(R.id.user_sub_title);
        holder.date = (TextView) v.findViewById(R.id.date);
        holder.date.setVisibility(View.VISIBLE);
        holder.menu = (ImageView) v.findViewById(R.id.message_menu);
        holder.menu.setOnClickListener(onClickListener);
        holder.message = (TextView) v.findViewById(R.id.message);
        holder.message.setVisibility(View.VISIBLE);
        // The limit of five lines matches the check in bindView that truncates longer messages and
        // appends the pattern text.
        holder.message.setMaxLines(5);
        holder.message.setLinkTextColor(interactiveColor);
        holder.message.setOnClickListener(onClickListener);
        holder.counters = (TextView) v.findViewById(R.id.counters);
        holder.counters.setVisibility(View.VISIBLE);
        holder.cheers = (Button) v.findViewById(R.id.cheers);
        holder.cheers.setOnClickListener(onClickListener);
        holder.cheers.setText(cheersText);
        holder.unCheers = (Button) v.findViewById(R.id.uncheers);
        holder.unCheers.setOnClickListener(onClickListener);
        holder.unCheers.setText(unCheersText);
        holder.reaction = (Button) v.findViewById(R.id.reaction);
        holder.reaction.setOnClickListener(onClickListener);
        ((ViewGroup) holder.reaction.getParent()).setVisibility(View.VISIBLE);
        v.findViewById(R.id.buttons_divider).setVisibility(View.VISIBLE);
        v.setTag(holder);
        return v;
    }

    /**
     * Fills a possibly recycled row. Every tag, visibility and text that differs between messages
     * is reset here so that nothing from the row's previous message stays visible.
     */
    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        final int id = cursor.getInt(cursor.getColumnIndex("_id"));
        final int userId = cursor.getInt(cursor.getColumnIndex("user_id"));
        int contentActionType = cursor.getInt(cursor.getColumnIndex("content_type"));
        boolean isFlagged = cursor.getInt(cursor.getColumnIndex("is_flaged")) == 1;

        holder.userImage.setTag(userId);

        int imageId = cursor.getInt(cursor.getColumnIndex("image"));
        // Tag R.id.id remembers which image id the view already shows, so a recycled row reloads
        // only when the id changes. Clearing the bitmap first keeps the previous user's picture
        // from showing while the new one loads.
        if (holder.userImage.getTag(R.id.id) == null || (int) holder.userImage.getTag(R.id.id) != imageId) {
            holder.userImage.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.userImage, imageId);
            holder.userImage.setTag(R.id.id, imageId);
        }

        holder.reaction.setTag(id);
        holder.message.setTag(id);
        // The SPANNABLE buffer type stays in effect for the setText call in the posted runnable,
        // which is why the layout text can be cast to Spannable there.
        holder.message.setText(cursor.getString(cursor.getColumnIndex("message")), TextView.BufferType.SPANNABLE);
        // Posted so it runs after layout, when getLineCount and getLayout reflect the new text.
        holder.message.post(new Runnable() {
            @Override
            public void run() {
                int linesCount = holder.message.getLineCount();
                try {
                    if (linesCount > 5) {
                        // getLineEnd(4) is the character offset just past the fifth line.
                        int end = holder.message.getLayout().getLineEnd(4);
                        holder.message.setText(String.format(messagePattern,
                                holder.message.getText().toString()
                                        .substring(0, end - (moreLength < end ? moreLength : 0))));
                        Spannable message = (Spannable) holder.message.getLayout().getText();
                        // The last (pattern length - 2) characters are the pattern's own text, and
                        // they are coloured grey. For example, 184 kept characters plus an
                        // 8-character suffix give a 192-character text, and the span covers 184 to
                        // 192.
                        message.setSpan(new ForegroundColorSpan(greyColor),
                                message.length() - messagePattern.length() + 2,
                                message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        holder.message.setText(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        SQLiteDataHelper sqLiteDataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // Image thumbnails for this message are rebuilt into the container on each bind.
            ViewUtils.createTimelineImages(context, sqLiteDataHelper, id, holder.imagesContainer);

            int myId = NetworkingUtils.ensureSelfUserExist(sqLiteDataHelper);
            // The menu is hidden for non-zero content types, and for flagged messages written by
            // someone else. Case by case: own flagged message shows the menu, another user's
            // unflagged message shows it, another user's flagged message hides it.
            holder.menu.setVisibility((userId != myId && isFlagged) || contentActionType != 0 ? View.GONE : View.VISIBLE);
            holder.menu.setTag(id);
        } finally {
            if (sqLiteDataHelper != null) OpenHelperManager.releaseHelper();
        }

        String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
        String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
        String insertion = cursor.getString(cursor.getColumnIndex("name_insertion"));
        // With no last name the row shows full_name. Otherwise the name is built as first name,
        // optional insertion and last name, separated by single spaces.
        if (TextUtils.isEmpty(lastName)) holder.userTitle.setText(cursor
                .getString(cursor.getColumnIndex("full_name")));
        else {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(firstName);
            if (!TextUtils.isEmpty(insertion)) {
                stringBuilder.append(' ');
                stringBuilder.append(insertion);
            }
            if (!TextUtils.isEmpty(lastName)) {
                stringBuilder.append(' ');
                stringBuilder.append(lastName);
            }

            holder.userTitle.setText(stringBuilder.toString());
        }

        // Gives "position, company", either part alone, or hides the subtitle when both are empty.
        StringBuilder userSubTitle = new StringBuilder();
        String position = cursor.getString(cursor.getColumnIndex("position"));
        if (!TextUtils.isEmpty(position)) userSubTitle.append(position);
        String company = cursor.getString(cursor.getColumnIndex("company"));
        if (!TextUtils.isEmpty(company))
            userSubTitle.append(userSubTitle.length() != 0 ? ", " : "").append(company);
        if (!TextUtils.isEmpty(userSubTitle.toString())) {
            holder.userSubTitle.setText(userSubTitle);
            holder.userSubTitle.setVisibility(View.VISIBLE);
        } else holder.userSubTitle.setVisibility(View.GONE);

        // A positive cheers column means the current user has already cheered, so the uncheers
        // button is shown instead of cheers.
        boolean isCheers = cursor.getInt(cursor.getColumnIndex("cheers")) > 0;

        holder.cheers.setTag(id);
        holder.unCheers.setTag(id);
        holder.cheers.setVisibility(isCheers ? View.GONE : View.VISIBLE);
        holder.unCheers.setVisibility(isCheers ? View.VISIBLE : View.GONE);
        holder.date.setText(DateUtils.getTimeLineDate(context, timeZone, cursor.getLong(cursor.getColumnIndex("postedAt")), true, Global.currentLanguage));

        int reactionCount = cursor.getInt(cursor.getColumnIndex("reactions"));
        int cheersCount = cursor.getInt(cursor.getColumnIndex("cheers_count"));
        // Only the no-one case uses the plain pattern with the reaction count. Every other case
        // formats countersLikePattern with both counts through Html.fromHtml. The EDITABLE buffer
        // is needed because the layout listener below reads getEditableText, which returns null
        // for other buffer types.
        if (cheersCount == 0 && !isCheers) {
            holder.counters.setText(String.format(countersNoOneLikePattern,
                    reactionCount), TextView.BufferType.EDITABLE);
        } else if (cheersCount == 0) {
            holder.counters.setText(Html.fromHtml(String.format(countersLikePattern,
                    cheersCount, reactionCount)), TextView.BufferType.EDITABLE);
        } else if (isCheers) {
            holder.counters.setText(Html.fromHtml(String.format(countersLikePattern,
                    cheersCount, reactionCount)), TextView.BufferType.EDITABLE);
        } else {
            holder.counters.setText(Html.fromHtml(String.format(countersLikePattern,
                    cheersCount, reactionCount)), TextView.BufferType.EDITABLE);
        }

        // One-shot listener that removes itself after its first call. If the counters wrap onto a
        // second line, the text goes through an HTML round trip: the bullet separator becomes a
        // bullet followed by a line break, and the paragraph wrapper that Html.toHtml adds is
        // stripped.
        holder.counters.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (holder.counters.getLineCount() > 1) {
                    holder.counters.setText(Html.fromHtml(Html.toHtml(holder.counters.getEditableText())
                            .replace("&#8226; ", "\u2022<br>").replace("<p dir=\"ltr\">", "")), TextView.BufferType.EDITABLE);
                }
                holder.counters.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }


    /**
     * Without the external login flag, it shows the login dialog and returns. After a successful
     * login it reloads messages, refreshes the host and calls itself again, and this time the flag
     * is set, so the cheer goes through.
     */
    private void cheersClick(final int id, final boolean isCheers) {
        SQLiteDataHelper sqLiteDataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            if (!Settings.get().getBoolean("externallyLoggedIn")) {
                ExternalLoginDialogFragment fragment = ExternalLoginDialogFragment.newInstance();
                fragment.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                    @Override
                    public void onSuccess(int externalId) {
                        Settings.get().putBoolean("externallyLoggedIn", true);
                        new GetTimeLineMessagesTask(context, true, false, eventId) {
                            @Override
                            protected void onPostExecute(Boolean aBoolean) {
                                super.onPostExecute(aBoolean);
                                //update messages because login was successful
                                if (updateFragmentListener != null)
                                    updateFragmentListener.updateFragments(true);

                                cheersClick(id, isCheers);
                            }
                        }.execute();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                fragment.show(((BaseActivity) context).getSupportFragmentManager(), "LOGIN_DIALOG");
                // Returning here still runs the finally block, so the helper is released.
                return;
            }

            if (Network.isNetworkAvailable(context)) {
                final CustomProgressDialog progress = new CustomProgressDialog(context);
                progress.setCancelable(false);

                // The current user's id is resolved now, while the outer helper is still held.
                final int myId = NetworkingUtils.ensureSelfUserExist(sqLiteDataHelper);
                new SendTimeLineCheersTask(context, id, myId, isCheers) {
                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        super.onPostExecute(aBoolean);
                        progress.dismiss();
                        if (aBoolean) {
                            // The task finishes after the outer helper has been released, so a
                            // fresh helper is acquired here.
                            SQLiteDataHelper sqLiteDataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                            try {
                                TimeLineMessageModel timeLineMessageModel = (TimeLineMessageModel) sqLiteDataHelper.getTimeLineMessagesDAO().queryForId(id);
                                // The toggle uses the stored state rather than the isCheers
                                // parameter. For example, a stored count of 3 already cheered
                                // becomes 2 and not cheered; otherwise 3 becomes 4 and cheered.
                                boolean isCheers = timeLineMessageModel.isCheers();
                                int count = timeLineMessageModel.getCheersCount();
                                count = isCheers ? count - 1 : count + 1;
                                timeLineMessageModel.setCheersCount(count);
                                timeLineMessageModel.setCheers(!isCheers);
                                sqLiteDataHelper.getTimeLineMessagesDAO().update(timeLineMessageModel);
                                // The refresh makes the list rebind from the updated row.
                                updateFragmentListener.updateFragments(true);
                            } finally {
                                if (sqLiteDataHelper != null) OpenHelperManager.releaseHelper();
                            }
                        }
                    }
                }.execute();
            } else
                CancelableSnackBar.make(null, context, be.torlenix.congres.R.string.network_unavailable, 0).show();
        } finally {
            if (sqLiteDataHelper != null) OpenHelperManager.releaseHelper();
        }
    }


    /**
     * Child views cached per inflated row and stored as the row's tag, so bindView avoids repeated
     * findViewById calls.
     */
    static class ViewHolder {
        ImageView userImage;
        TextView userTitle;
        TextView userSubTitle;
        TextView date;
        ImageView menu;
        TextView message;
        TextView counters;
        Button cheers;
        Button unCheers;
        Button reaction;
        ViewGroup imagesContainer;
    }


}
