/*
 * Shows one networking message with its replies, and lets the user mark it as a favourite, reply
 * to it or open an author's profile. onCreate reads the message from one of two tables, picked by
 * the message type extra, and fills the header views. It then starts FetchAndUpdateContentTask,
 * which can first sync networking messages, then reads the replies stored under this message from
 * both tables and passes them to populateComments. The field mFetchAndUpdateContentTask holds the
 * running task and is cleared when the task ends, so a reply result starts a refresh only when
 * none is in progress. A diff-update result syncs again, then either reloads the replies or closes
 * the screen when the message is gone.
 */
package be.torlenix.congres.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.ExternalLoginDialogFragment;
import be.torlenix.congres.fragments.NetworkingListFragment;
import be.torlenix.congres.models.mainmodels.MMBasemodel;
import be.torlenix.congres.models.mainmodels.MMOtherModel;
import be.torlenix.congres.models.mainmodels.MMmodel;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.tasks.BaseAsyncTask;
import be.torlenix.congres.tasks.FetchNetworkingMessagesTask;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.widgets.CustomProgressDialog;
import be.torlenix.congres.widgets.StarView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NetworkingMessageDetails extends BaseActivity {

    /**
     * Intent extra keys. The user id is read by the header logo's click listener and also written
     * into the profile intents that the reply rows start.
     */
    public static final String ARG_USER_ID = "user_id";
    public static final String ARG_MESSAGE_ID = "message_id";
    public static final String ARG_MESSAGE_TYPE = "message_type";

    /**
     * Request code that onActivityResult matches to tell a finished reply apart from the profile
     * screens, which are started with request code 0.
     */
    private static final int REQUEST_REPLY = 376;

    /**
     * Id and type of the shown message as read from the launching intent. Both default to 0 when
     * the extra is missing.
     */
    private int mMessageId;
    private int mMessageType;
    /**
     * Id of the local self user. The reply button treats -1 as not logged in and asks for an
     * external login first.
     */
    private int currentUserId;
    private MMBasemodel mMessage;
    private String timeZone;

    private ImageView vLogo;
    private TextView vText;
    private TextView vAuthor;
    private TextView vDate;
    private StarView vFavoriteAdd;
    private StarView vFavoriteRemove;
    private Button vReply;
    private LinearLayout vCommentsContainer;

    /**
     * Running content task, or null when none runs. The task sets it back to null itself when it
     * finishes or is cancelled.
     */
    private FetchAndUpdateContentTask mFetchAndUpdateContentTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is released in the finally block below, so every lookup and view setup that
        // needs the database happens inside this try.
        SQLiteDataHelper dbHelper = getHelperInternal(this);

        try {
            String title = getIntent().getStringExtra("title");
            if (TextUtils.isEmpty(title)) {
                // When the launching intent gives no title, a stored title is used instead.
                title = LFUtils.getTitle(61, dbHelper);
            }
            setTitle(title);

            // Every date on this screen, in the header and in the reply rows, is formatted in this
            // configured time zone.
            timeZone = ConfigUnits.getString(dbHelper, "eventsTimeZone");

            vLogo = (ImageView) findViewById(R.id.networking_message_logo);
            vLogo.setOnClickListener(mProfileClickListener);
            vText = (TextView) findViewById(R.id.networking_message_text);
            vAuthor = (TextView) findViewById(R.id.networking_message_author);
            vDate = (TextView) findViewById(R.id.networking_message_date);
            vFavoriteAdd = (StarView) findViewById(R.id.networking_message_favorite_add);
            vFavoriteRemove = (StarView) findViewById(R.id.networking_message_favorite_remove);
            vCommentsContainer = (LinearLayout) findViewById(R.id.networking_message_replies);
            vReply = (Button) findViewById(R.id.networking_message_reply);

            vReply.setTextColor(getResources().getColor(R.color.black));

            vFavoriteAdd.setColor(LFUtils.getFavoriteListColor(false, dbHelper, this));
            vFavoriteRemove.setColor(LFUtils.getFavoriteListColor(true, dbHelper, this));

            // Sets the flag on the in-memory model, then saves it through the DAO that matches its
            // concrete class, so the row in the right table changes. After that it swaps which
            // star is visible.
            vFavoriteAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMessage.setFavorite(true);
                    SQLiteDataHelper dbHelper = getHelperInternal(NetworkingMessageDetails.this);
                    try {
                        // Only the two concrete model classes are saved. Any other subclass would
                        // change only in memory.
                        if (mMessage instanceof MMmodel) {
                            dbHelper.getMessageMbDAO().createOrUpdate((MMmodel) mMessage);
                        }
                        if (mMessage instanceof MMOtherModel) {
                            dbHelper.getMessageOtherDAO().createOrUpdate((MMOtherModel) mMessage);
                        }
                    } finally {
                        if (dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    vFavoriteAdd.setVisibility(View.GONE);
                    vFavoriteRemove.setVisibility(View.VISIBLE);
                }
            });

            // Mirror of the add listener: it clears the flag, saves the model to its own table,
            // and shows the add star again.
            vFavoriteRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMessage.setFavorite(false);
                    SQLiteDataHelper dbHelper = getHelperInternal(NetworkingMessageDetails.this);
                    try {
                        if (mMessage instanceof MMmodel) {
                            dbHelper.getMessageMbDAO().createOrUpdate((MMmodel) mMessage);
                        }
                        if (mMessage instanceof MMOtherModel) {
                            dbHelper.getMessageOtherDAO().createOrUpdate((MMOtherModel) mMessage);
                        }
                    } finally {
                        if (dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    vFavoriteAdd.setVisibility(View.VISIBLE);
                    vFavoriteRemove.setVisibility(View.GONE);
                }
            });

            vReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The login callback stores the new user id and marks the external login in
                    // Settings before it opens the reply screen. A cancelled login does nothing.
                    if (currentUserId == -1) {
                        ExternalLoginDialogFragment fragment = ExternalLoginDialogFragment.newInstance();
                        fragment.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                            @Override
                            public void onSuccess(int userId) {
                                currentUserId = userId;
                                Settings.get().putBoolean("externallyLoggedIn", true);
                                startNewMessageActivity();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        fragment.show(getSupportFragmentManager(), "LOGIN_DIALOG");
                    } else {
                        startNewMessageActivity();
                    }
                }
            });

            // The user id must be set before any reply click. When it is -1, the reply button
            // opens the login dialog first.
            currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
            mMessageId = getIntent().getIntExtra(ARG_MESSAGE_ID, 0);
            mMessageType = getIntent().getIntExtra(ARG_MESSAGE_TYPE, 0);
            // Type 2 messages live in the "other" table and every other type lives in the "mb"
            // table. Reading the id from the wrong table gives another message or none.
            if (mMessageType == 2) {
                mMessage = dbHelper.getMessageOtherDAO().queryForId(mMessageId);
            } else {
                mMessage = dbHelper.getMessageMbDAO().queryForId(mMessageId);
            }

            // If no message was found, this dereference throws. The catch logs the error, and the
            // null check after the finally then closes the activity.
            if (mMessage.getImage() != null) {
                //noinspection unchecked
                AsyncImageLoader.displayImage(vLogo, mMessage.getImage().getId());
            }

            // The local author name wins. The foreign author is used only when the name is null or
            // empty.
            String author = "";
            if (!TextUtils.isEmpty(mMessage.getAuthorname())) {
                author = mMessage.getAuthorname();
            } else {
                author = mMessage.getForeignauthor();
            }
            Date date = new Date(mMessage.getCreated());
            // The formatted date is lowercased and has every '.' removed, so for example "Mon."
            // would become "mon".
            vDate.setText(DateUtils.format(this, DateUtils.Type.NETWORKING, date, true, timeZone, Global.currentLanguage).toLowerCase().replaceAll("\\.", ""));
            vText.setText(mMessage.getText());
            vAuthor.setText(author);

            vFavoriteAdd.setVisibility(mMessage.isFavorite() ? View.GONE : View.VISIBLE);
            vFavoriteRemove.setVisibility(mMessage.isFavorite() ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        // Closes the screen when loading failed, so the code below and the click listeners never
        // run without a message.
        if (mMessage == null) {
            finish();
            return;
        }
        // The first load syncs messages before reading replies, and cancelling its progress dialog
        // also closes the screen.
        mFetchAndUpdateContentTask = new FetchAndUpdateContentTask(this, mMessage.getId(), true, true);
        mFetchAndUpdateContentTask.safeExecute();
    }

    /**
     * Opens the compose screen with this message as the parent. The result comes back under
     * REQUEST_REPLY.
     */
    private void startNewMessageActivity() {
        Intent intent = new Intent(this, NetworkingNewMessageActivity.class);
        intent.putExtra("parentMessageId", mMessage.getId());
        intent.putExtra("title", getIntent().getStringExtra("title"));
        startActivityForResult(intent, REQUEST_REPLY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A diff-updated result takes precedence over a plain reply result. Otherwise, a
        // successful reply reloads the replies from the database without syncing again, and does
        // so only if no task is already running.
        if (isResultUpdated(data)) {
            onPerformDiffUpdatedResult();
        } else if (requestCode == REQUEST_REPLY && resultCode == Activity.RESULT_OK) {
            if (mFetchAndUpdateContentTask == null) {
                mFetchAndUpdateContentTask = new FetchAndUpdateContentTask(this, mMessage.getId(), false, false);
                mFetchAndUpdateContentTask.safeExecute();
            }
        }
    }

    /**
     * Fill the comments container with all the comments
     */
    private void populateComments(List<MMBasemodel> comments) {
        // Views are removed first because this runs again after each refresh. Otherwise rows would
        // pile up.
        vCommentsContainer.removeAllViews();

        // The divider between the message and its replies is shown only when there is at least one
        // reply.
        findViewById(R.id.divider).setVisibility(comments.isEmpty() ? View.GONE : View.VISIBLE);

        for (MMBasemodel model : comments) {
            final View rowView = getLayoutInflater().inflate(R.layout.networking_message_row, vCommentsContainer, false);
            final ImageView logo = (ImageView) rowView.findViewById(R.id.image);
            final TextView author = (TextView) rowView.findViewById(R.id.networking_row_author);
            final TextView date = (TextView) rowView.findViewById(R.id.networking_row_date);
            final TextView text = (TextView) rowView.findViewById(R.id.networking_row_text);
            final View favoriteAdd = rowView.findViewById(R.id.networking_row_favorite_add);
            final View favoriteRemove = rowView.findViewById(R.id.networking_row_favorite_remove);

            // Reply rows never show favourite stars, even though the row layout contains them.
            favoriteAdd.setVisibility(View.GONE);
            favoriteRemove.setVisibility(View.GONE);

            // Author images are loaded only for replies that are not type 2. Type 2 rows keep the
            // layout's default image.
            if (model.getMessageType() != 2) {
                if (model.getImage() != null) {
                    //noinspection unchecked
                    AsyncImageLoader.displayImage(logo, model.getImage().getId());
                }
            }
            author.setText(TextUtils.isEmpty(model.getAuthorname()) ? model.getForeignauthor() : model.getAuthorname());
            date.setText(DateUtils.format(this, DateUtils.Type.NETWORKING, new Date(model.getCreated()), true, timeZone, Global.currentLanguage).toLowerCase().replaceAll("\\.", ""));
            text.setText(model.getText());

            // The model is stored as the tag so the shared click logic reads the tapped reply's
            // author from the view itself.
            rowView.setTag(model);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MMBasemodel model = (MMBasemodel) view.getTag();
                    int userId = model.getAuthorId();
                    // An author id of 0 skips the existence check and still opens the profile with
                    // id 0. For other ids, the check may stop the navigation.
                    if (userId != 0) {
                        if (!NetworkingUtils.checkUserExist(NetworkingMessageDetails.this, userId)) {
                            return;
                        }
                    }

                    Intent details = new Intent(NetworkingMessageDetails.this, NetworkingProfileActivity.class);
                    details.putExtra(ARG_USER_ID, userId);
                    details.putExtra("event_id", getIntent().getIntExtra("event_id", 0));
                    details.putExtra("title", getIntent().getStringExtra("title"));
                    startActivityForResult(details, 0);
                }
            });

            vCommentsContainer.addView(rowView);

            // Add a divider
            View divider = new View(this);
            // A one-pixel grey line follows each row, the last one included, so n replies add 2n
            // child views.
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            divider.setLayoutParams(dividerParams);
            divider.setBackgroundColor(getResources().getColor(R.color.grey));
            vCommentsContainer.addView(divider);
        }
    }

    /**
     * Perform the diff update if result is updated
     */
    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... p) {
                // Marks the diff update as started. onPostExecute does nothing unless this flag is
                // still true when it runs.
                diffUpdateRun = true;
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(NetworkingMessageDetails.this, SQLiteDataHelper.class);
                Cursor networkingCursor1 = null;
                Cursor networkingCursor2 = null;
                try {
                    // The self user id is refreshed here because the sync below may change which
                    // local user exists.
                    currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
                    FetchNetworkingMessagesTask.fetchMessagesSync(NetworkingMessageDetails.this, dbHelper, true);
                    Set<Integer> recipientIds = new HashSet<Integer>();
                    // The public-message queries are filtered by this set, which holds only the
                    // shown message's id, across both message tables.
                    recipientIds.add(mMessageId);
                    networkingCursor1 = dbHelper.getPreparedQueries().getNetworkingPublicMessages("messages_mb", NetworkingListFragment.NetworkingListType.ALL, currentUserId, recipientIds, null, false, "_id");
                    networkingCursor2 = dbHelper.getPreparedQueries().getNetworkingPublicMessages("messages_other", NetworkingListFragment.NetworkingListType.ALL, currentUserId, recipientIds, null, false, "_id");
                    // A result of true means the message can still be found in at least one table
                    // after the sync. For example, 0 rows in "messages_mb" and 1 row in
                    // "messages_other" give true.
                    boolean result = new MergeCursor(new Cursor[]{networkingCursor1, networkingCursor2}).getCount() != 0;
                    return result;
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                    // Both cursors are closed here whether or not the queries succeeded. The
                    // helper is released in the same finally block.
                    if (networkingCursor1 != null && !networkingCursor1.isClosed()) {
                        networkingCursor1.close();
                    }
                    if (networkingCursor2 != null && !networkingCursor2.isClosed()) {
                        networkingCursor2.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (!diffUpdateRun) return;
                // When the message still exists, the replies are reloaded without syncing again,
                // because the sync just ran. Otherwise, the caller is told the message was removed
                // and the screen closes.
                if (result) {
                    mFetchAndUpdateContentTask = null;
                    mFetchAndUpdateContentTask = new FetchAndUpdateContentTask(NetworkingMessageDetails.this, mMessage.getId(), false, true);
                    mFetchAndUpdateContentTask.safeExecute();
                } else {
                    setResultRemoved();
                    finish();
                }
            }
        }.execute();
    }

    @Override
    public int getContentViewId() {
        return R.layout.networking_message_details;
    }

    /**
     * Opens the profile of the user id passed in the launching intent. All original extras are
     * forwarded, so the profile screen receives the same ids and title.
     */
    private final View.OnClickListener mProfileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int userId = getIntent().getIntExtra(ARG_USER_ID, -1);
            // The default of -1 is not 0, so a missing user id still goes through the existence
            // check.
            if (userId != 0 && (!NetworkingUtils.checkUserExist(NetworkingMessageDetails.this, userId))) {
                return;
            }

            Intent profile = new Intent(NetworkingMessageDetails.this, NetworkingProfileActivity.class);
            profile.putExtras(getIntent());
            profile.putExtra("event_id", getIntent().getIntExtra("event_id", 0));
            profile.putExtra("title", getIntent().getStringExtra("title"));
            startActivityForResult(profile, 0);
        }
    };

    /**
     * Fixed answers that the base activity asks for: this is a details screen, the action bar
     * stays visible, and there is no top image to animate.
     */
    @Override
    public boolean isSomeDetailsActivity() {
        return true;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    /**
     * Fetch comments only for current network message
     */
    private class FetchAndUpdateContentTask extends AsyncTaskCompat<Void, Void, List<MMBasemodel>> {

        private Context mContext;
        private CustomProgressDialog progress;
        private int messageId;
        private boolean needFetchMessages;
        private boolean finishActivityOnCancel;

        public FetchAndUpdateContentTask(Context context, int messageId, boolean needFetchMessages, boolean finishActivityOnCancel) {
            this.mContext = context;
            this.messageId = messageId;
            this.needFetchMessages = needFetchMessages;
            this.finishActivityOnCancel = finishActivityOnCancel;
        }

        @Override
        protected void onPreExecute() {
            // The cancel listener interrupts the background work and drops the dialog reference.
            // When the flag is set, it also closes the activity unless it is already finishing.
            progress = new CustomProgressDialog(mContext);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    FetchAndUpdateContentTask.this.cancel(true);
                    progress = null;
                    if (finishActivityOnCancel && !NetworkingMessageDetails.this.isFinishing()) {
                        NetworkingMessageDetails.this.finish();
                    }
                }
            });
        }

        @Override
        protected List<MMBasemodel> doInBackground(Void... voids) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);
            List<MMBasemodel> comments;
            try {
                // Syncing is skipped when the caller has just synced or only needs to re-read
                // local data after a reply.
                if (needFetchMessages) {
                    FetchNetworkingMessagesTask.fetchMessagesSync(mContext, dbHelper, true);
                }
                // Short pause before reading the stored comments
                try {
                    // A 300 ms pause before reading. An interrupt ends the pause early and is
                    // otherwise ignored.
                    Thread.sleep(300);
                } catch (InterruptedException e) { }

                comments = new ArrayList<MMBasemodel>();
                try {
                    // Both queries run before anything is added, so an SQLException in either one
                    // returns an empty list rather than a partial one.
                    List<MMmodel> mbComments = dbHelper.getMessageMbDAO().queryBuilder().where().eq("parent_msg_id", messageId).query();
                    List<MMOtherModel> otherComments = dbHelper.getMessageOtherDAO().queryBuilder().where().eq("parent_msg_id", messageId).query();
                    comments.addAll(mbComments);
                    comments.addAll(otherComments);
                    // The merged replies from both tables are ordered by the models' own natural
                    // ordering, so rows from the two sources interleave.
                    Collections.sort(comments);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
            return comments;
        }

        @Override
        protected void onPostExecute(List<MMBasemodel> comments) {
            // The rows are rebuilt before the dialog closes. Clearing the task field lets the next
            // reply result start a new load.
            populateComments(comments);
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }
            mFetchAndUpdateContentTask = null;
        }

        @Override
        protected void onCancelled(List<MMBasemodel> comments) {
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }
            mFetchAndUpdateContentTask = null;
            if (finishActivityOnCancel && !NetworkingMessageDetails.this.isFinishing()) {
                NetworkingMessageDetails.this.finish();
            }
        }
    }
}
