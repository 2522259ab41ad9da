/*
 * Static helpers for the networking and timeline screens, working on the local ORMLite database
 * through OpenHelperManager. Each method pairs getHelper with releaseHelper in a finally block.
 * ensureSelfUserExist keeps a local row with id 0 for the current user. Its user ID, -1 until
 * login, decides ownership in the timeline menu and scopes bucket deletion. The UI helpers show a
 * popup menu or a confirm dialog, run an async server task, and change the local tables and call
 * back the caller only when that task reports true. deleteCurrentUserData wipes per-user settings
 * and rows, and getUserToken lazily creates a persistent random token.
 */
package be.torlenix.congres.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.ExternalLoginDialogFragment;
import be.torlenix.congres.interfaces.TimeLineMenuInterface;
import be.torlenix.congres.interfaces.UpdateInterface;
import be.torlenix.congres.models.mainmodels.BucketModel;
import be.torlenix.congres.models.mainmodels.EventModel;
import be.torlenix.congres.models.mainmodels.MMOtherModel;
import be.torlenix.congres.models.mainmodels.MMUserMatchesModel;
import be.torlenix.congres.models.mainmodels.MMUserRatingsModel;
import be.torlenix.congres.models.mainmodels.MMmodel;
import be.torlenix.congres.models.mainmodels.MyContent;
import be.torlenix.congres.models.mainmodels.ProgramModel;
import be.torlenix.congres.models.mainmodels.TimeLineMessageModel;
import be.torlenix.congres.models.mainmodels.TimeLineMessageReactionModel;
import be.torlenix.congres.models.mainmodels.UserModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.DeleteBucketListItemTask;
import be.torlenix.congres.tasks.DeleteTimeLineItemTask;
import be.torlenix.congres.tasks.GetTimeLineMessagesTask;
import be.torlenix.congres.tasks.SendTimeLineFlagTask;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class NetworkingUtils {

    /**
     * Field-name keys; isUserFieldEditable tests names like these by substring against the
     * configured list of editable fields.
     */
    public static final String KEY_USER_FIRST_NAME_EDITABLE = "firstname";
    public static final String KEY_USER_INSERTION_EDITABLE = "insertion";
    public static final String KEY_USER_LAST_NAME_EDITABLE = "lastname";
    public static final String KEY_USER_COMPANY_EDITABLE = "company";
    public static final String KEY_USER_POSITION_EDITABLE = "position";

    /**
     * The self user always lives at primary key 0, and its server ID is stored as a string. A
     * missing row is created with userID "-1", so callers get -1 before any login. Integer.valueOf
     * parses the stored string and throws NumberFormatException if it is not numeric.
     */
    public static int ensureSelfUserExist(SQLiteDataHelper dataHelper) {
        UserModel model = dataHelper.getUsersDAO().queryForId(0);
        if (model == null) {
            model = new UserModel();
            model.setId(0);
            model.setUserID("-1");
            dataHelper.getUsersDAO().createOrUpdate(model);
        }
        return Integer.valueOf(model.getUserID());
    }

    /**
     * True when the networking-users query returns at least one row for this single id. The
     * finally block frees the helper and the cursor even when the query throws.
     */
    public static boolean checkUserExist(Context context, int userID) {
        boolean userExist = false;
        SQLiteDataHelper dataHelper = null;
        Cursor cursor = null;
        try {
            dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            Set<Integer> userIds = new HashSet<>();
            userIds.add(userID);
            // The one-element id set limits the query to the requested user. Only the row count is
            // read from the cursor.
            cursor = dataHelper.getPreparedQueries().getNetworkingUsers(-1, false, true,
                    userIds, null, null,
                    null, null, null, null,
                    true, false, false, "_id");
            userExist = cursor.getCount() != 0;
        } finally {
            if (dataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return userExist;
    }

    /**
     * Clears state tied to the logged-in user: auth and sync flags in Settings, per-event timeline
     * timestamps, personal flags on programs, messages and content, user-scoped rows, and the self
     * row. Any exception is printed and swallowed, so steps that ran before a failure stay applied
     * and the caller sees no error. The helper is still released.
     */
    public static void deleteCurrentUserData(Context context, int currentUserID) {
        SQLiteDataHelper dataHelper = null;
        try {
            dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            Settings settings = Settings.get();
            settings.putString("jwt", null);
            settings.putBoolean("externallyLoggedIn", false);
            settings.putBoolean("loggedInToApp", false);
            settings.putBoolean("favoritesSent", false);
            settings.putString("mm_private_version", "0");
            settings.putString("time_line_messages_timestamp", null);
            // Timeline timestamps are also kept per event under the base key plus the event code.
            // For example, code "abc" gives "time_line_messages_timestampabc". Those keys are
            // cleared for downloaded events.
            List<EventModel> events = dataHelper.getEventsDAO().queryBuilder()
                    .where().in("isDownload", true).query();
            for (int i = 0; i < events.size(); i++) {
                settings.putString("time_line_messages_timestamp" + events.get(i).getCode(), null);
            }

            settings.putString("user_token", null);
            settings.putBoolean("user_attach_in_beacon_device", true);

            // Programs with the more-info option switched on are turned off and saved back one by
            // one.
            List<ProgramModel> listOfMI = dataHelper.getProgramsDAO().queryBuilder()
                    .where().in("moreInfoOptionON", true).query();

            for (int i = 0; i < listOfMI.size(); i++) {
                ProgramModel programModel = listOfMI.get(i);
                programModel.setMoreInfoOptionOn(false);
                dataHelper.getProgramsDAO().createOrUpdate(programModel);
            }
            // Removing row 0 means the next ensureSelfUserExist call recreates it with userID
            // "-1".
            dataHelper.getUsersDAO().deleteById(0);
            RuntimeExceptionDao<MMmodel, Integer> mmModelDao = dataHelper.getMessageMbDAO();
            // Only top-level messages (parent_msg_id -1) lose their favorite flag. Replies are
            // left as they are. The same rule applies to the other message table below.
            for (MMmodel model : mmModelDao.queryBuilder().where().eq("favorite", true)
                    .and().eq("parent_msg_id", -1).query()) {
                model.setFavorite(false);
                mmModelDao.createOrUpdate(model);
            }
            RuntimeExceptionDao<MMOtherModel, Integer> mmOtherModelDao = dataHelper.getMessageOtherDAO();
            for (MMOtherModel model : mmOtherModelDao.queryBuilder().where().eq("favorite", true)
                    .and().eq("parent_msg_id", -1).query()) {
                model.setFavorite(false);
                mmOtherModelDao.createOrUpdate(model);
            }

            LocalConfigUnits.saveToConfig(dataHelper, "connectUnreadPrivateMessages", "0");
            LocalConfigUnits.saveToConfig(dataHelper, "connectLastPrivateMessageId", "0");
            LocalConfigUnits.saveToConfig(dataHelper, "mbUserPassword", null);
            LocalConfigUnits.saveToConfig(dataHelper, "currentVersionNotificationsForUser", "0");
            dataHelper.deleteNotificationsForUser();
            // The chat table is emptied entirely, while ratings and matches are removed only where
            // this_user equals the given user id.
            dataHelper.getMessageChatDAO().deleteBuilder().delete();
            DeleteBuilder<MMUserRatingsModel, String> builder = dataHelper.getMMUserRatingsDAO().deleteBuilder();
            builder.where().eq("this_user", currentUserID);
            builder.delete();
            DeleteBuilder<MMUserMatchesModel, String> builder2 = dataHelper.getMMUserMatchesDAO().deleteBuilder();
            builder2.where().eq("this_user", currentUserID);
            builder2.delete();
            dataHelper.getInvitationsDao().deleteBuilder().delete();
            dataHelper.getMeetingsDao().deleteBuilder().delete();
            // Programs marked usedForMeetings are removed, along with the invitations and meetings
            // cleared just above.
            DeleteBuilder<ProgramModel, Integer> builder3 = dataHelper.getProgramsDAO().deleteBuilder();
            builder3.where().eq("usedForMeetings", true);
            builder3.delete();
            // Program favorites are cleared only when external favorites are enabled and a login
            // URL is configured. Otherwise favorites survive the wipe.
            if (ConfigUnits.getBoolean(dataHelper, "externalFavoritesEnabled")
                    && !TextUtils.isEmpty(ApiUrls.get(dataHelper, "meetandmatchsecure.svc/login"))) {
                RuntimeExceptionDao<ProgramModel, Integer> programModelDao = dataHelper.getProgramsDAO();
                for (ProgramModel model : programModelDao.queryBuilder().where()
                        .eq("favorite", true).query()) {
                    model.setFavorite(false);
                    programModelDao.createOrUpdate(model);
                }
            }

            RuntimeExceptionDao<MyContent, Integer> myContentDao = dataHelper.getMyContentDAO();
            // Each personal content item loses its isMy flag, and its stored PDF is deleted if one
            // exists before the row is saved.
            for (MyContent model : myContentDao.queryBuilder().where().eq("isMy", true).query()) {
                model.setMy(false);
                // PDFs of personal content are stored under the content id offset by 1000000
                if (FilesUtils.isPdfFileExists(context, (1000000 + model.getId()))) {
                    FilesUtils.deletePdfFile(context, (1000000 + model.getId()));
                }
                myContentDao.createOrUpdate(model);
            }

            dataHelper.releaseAllPolls();

            // Buckets are removed only for this user id, whereas all four timeline tables are
            // emptied regardless of owner.
            DeleteBuilder<BucketModel, Integer> bucketsDeleteBuilder = dataHelper.getBucketsDAO().deleteBuilder();
            bucketsDeleteBuilder.where().eq("user_id", currentUserID);
            bucketsDeleteBuilder.delete();
            dataHelper.getTimeLineMessagesDAO().deleteBuilder().delete();
            dataHelper.getTimeLineMessageLocalizationDAO().deleteBuilder().delete();
            dataHelper.getTimeLineMessageLikesDAO().deleteBuilder().delete();
            dataHelper.getTimeLineMessageReactiesDAO().deleteBuilder().delete();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Returns true only when the configured list is non-empty and contains fieldName as a
     * substring. For example, "name" against "firstname,company" gives true. A null or empty
     * configuration gives false.
     */
    public static boolean isUserFieldEditable(Context context, String fieldName) {
        SQLiteDataHelper dataHelper = null;
        dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        boolean isEditable = false;
        try {
            String editableFieldsList = ConfigUnits.getString(dataHelper, "networkingEditableFields");
            if (!TextUtils.isEmpty(editableFieldsList) && editableFieldsList.contains(fieldName)) {
                isEditable = true;
            }
        } finally {
            if (dataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return isEditable;
    }

    /**
     * Shows the flag/edit/delete popup for a timeline message or reaction. clickView's tag must
     * hold the item id as an Integer, or the cast throws. Ownership and the stored flagged state
     * decide which options appear. Flagging requires an external login first.
     */
    public static void showTimeLineItemMenu(final Context context, View clickView, final boolean isMessage,
                                            final TimeLineMenuInterface menuInterface, final UpdateInterface userLoggedInListener,
                                            final int eventId) {

        final int itemId = (Integer) clickView.getTag();
        SQLiteDataHelper dataHelper = null;

        boolean isFlagOptionVisible = true;
        int itemOwnerId = 0;
        int currentUserID;
        try {

            dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            // The current user ID is -1 when not logged in. In that case the owner-only options
            // show only for items whose userId is also -1.
            currentUserID = ensureSelfUserExist(dataHelper);

            // isMessage selects the messages table or the reactions table. Both models expose
            // flagged and userId, and the item is assumed to be present locally.
            if (isMessage) {
                TimeLineMessageModel model = dataHelper.getTimeLineMessagesDAO().queryForId(itemId);
                isFlagOptionVisible = !model.isFlagged();
                itemOwnerId = model.getUserId();
            } else {
                TimeLineMessageReactionModel model = dataHelper.getTimeLineMessageReactiesDAO().queryForId(itemId);
                isFlagOptionVisible = !model.isFlagged();
                itemOwnerId = model.getUserId();
            }
        } finally {
            if (dataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        PopupMenu popupMenu = new PopupMenu(context, clickView);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.timeline_item_menu, popupMenu.getMenu());
        // Example: current user 12 and owner 7 with an unflagged item shows only option 1. When
        // the current user is 7, options 2 and 3 show and option 1 is hidden.
        popupMenu.getMenu().findItem(R.id.action_menu_option_1).setVisible(isFlagOptionVisible && currentUserID != itemOwnerId);
        popupMenu.getMenu().findItem(R.id.action_menu_option_2).setVisible(currentUserID == itemOwnerId);
        popupMenu.getMenu().findItem(R.id.action_menu_option_3).setVisible(currentUserID == itemOwnerId);
        // The owner id is copied into a final local so the anonymous listener and delete task can
        // capture it.
        final int ownerId = itemOwnerId;
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_menu_option_1:
                        SQLiteDataHelper dataHelper = null;
                        dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                        try {
                            // Without an external login, a login dialog is shown. On success, the
                            // login flag is stored, timeline messages for eventId are refetched,
                            // the listener is notified and then the item is flagged. Cancelling
                            // does nothing, so the item stays unflagged.
                            if (!Settings.get().getBoolean("externallyLoggedIn")) {
                                ExternalLoginDialogFragment dialogFragment = ExternalLoginDialogFragment.newInstance();
                                dialogFragment.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                                    @Override
                                    public void onSuccess(int userId) {
                                        Settings.get().putBoolean("externallyLoggedIn", true);
                                        // Flagging runs in onPostExecute, so it happens only after
                                        // the refetch finishes, whatever its result.
                                        new GetTimeLineMessagesTask(context, true, false, eventId) {

                                            @Override
                                            protected void onPostExecute(Boolean result) {
                                                super.onPostExecute(result);
                                                if (userLoggedInListener != null) {
                                                    userLoggedInListener.update();
                                                }
                                                flagTimeLineMessage(context, itemId, isMessage, menuInterface);
                                            }
                                        }.execute();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                                // context must be a BaseActivity to reach its fragment manager,
                                // otherwise the cast throws ClassCastException.
                                dialogFragment.show(((BaseActivity) context).getSupportFragmentManager(), "LOGIN_DIALOG");
                            } else {
                                flagTimeLineMessage(context, itemId, isMessage, menuInterface);
                            }
                        } finally {
                            if (dataHelper != null) {
                                OpenHelperManager.releaseHelper();
                            }
                        }
                        break;
                    case R.id.action_menu_option_2:
                        // Edit is handed to the callback only when the network is available.
                        // Offline, only a snackbar is shown.
                        if (Network.isNetworkAvailable(context)) {
                            if (menuInterface != null) {
                                menuInterface.edit(itemId);
                            }
                        } else {
                            CancelableSnackBar.make(null, context,
                                    R.string.network_unavailable, 0).show();
                        }
                        break;
                    case R.id.action_menu_option_3:
                        if (Network.isNetworkAvailable(context)) {
                            // The server delete runs first. The local row is removed by _id, and
                            // menuInterface.delete is called, only when the task returns true. A
                            // failed request leaves the local data untouched.
                            new DeleteTimeLineItemTask(context, itemId, ownerId, isMessage) {
                                @Override
                                protected void onPostExecute(Boolean result) {
                                    super.onPostExecute(result);
                                    if (result) {
                                        SQLiteDataHelper dataHelper = null;
                                        dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                                        try {
                                            if (isMessage) {
                                                DeleteBuilder<TimeLineMessageModel, Integer> deleteBuilder = dataHelper.getTimeLineMessagesDAO().deleteBuilder();
                                                deleteBuilder.where().eq("_id", itemId);
                                                deleteBuilder.delete();
                                            } else {
                                                DeleteBuilder<TimeLineMessageReactionModel, Integer> deleteBuilder = dataHelper.getTimeLineMessageReactiesDAO().deleteBuilder();
                                                deleteBuilder.where().eq("_id", itemId);
                                                deleteBuilder.delete();
                                            }
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        } finally {
                                            if (dataHelper != null) {
                                                OpenHelperManager.releaseHelper();
                                            }
                                        }
                                        if (menuInterface != null) {
                                            menuInterface.delete();
                                        }
                                    }
                                }
                            }.execute();
                        } else {
                            CancelableSnackBar.make(null, context,
                                    R.string.network_unavailable, 0).show();
                        }
                        break;
                }
                // Returning true marks every click as consumed, including ids with no matching
                // case.
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Sends a flag request with value true. On success, the local row is marked flagged and
     * menuInterface.flag is called, so the next showTimeLineItemMenu hides option 1 for this item.
     * Offline, nothing is sent and a snackbar is shown.
     */
    private static void flagTimeLineMessage(final Context context, final int itemId, final boolean isMessage,
                                            final TimeLineMenuInterface menuInterface) {
        if (Network.isNetworkAvailable(context)) {
            new SendTimeLineFlagTask(context, itemId, true, isMessage) {

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (result) {
                        SQLiteDataHelper dataHelper = null;
                        dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                        try {
                            if (isMessage) {
                                TimeLineMessageModel model = (TimeLineMessageModel) dataHelper.getTimeLineMessagesDAO().queryForId(itemId);
                                model.setFlagged(true);
                                dataHelper.getTimeLineMessagesDAO().createOrUpdate(model);
                            } else {
                                TimeLineMessageReactionModel model = dataHelper.getTimeLineMessageReactiesDAO().queryForId(itemId);
                                model.setFlagged(true);
                                dataHelper.getTimeLineMessageReactiesDAO().createOrUpdate(model);
                            }
                        } finally {
                            if (dataHelper != null) {
                                OpenHelperManager.releaseHelper();
                            }
                        }

                        if (menuInterface != null) {
                            menuInterface.flag();
                        }
                    }
                }
            }.execute();
        } else {
            CancelableSnackBar.make(null, context,
                    R.string.network_unavailable, 0).show();
        }
    }

    /**
     * The current user ID is read before the dialog opens and captured by the confirm handler. The
     * dialog cannot be dismissed by back or outside touch, so the user must choose cancel or
     * remove. On confirm, the server delete runs. The local bucket row is removed and
     * updateInterface.update called only when the task succeeds and updateInterface is non-null.
     */
    public static void deleteBucketListItem(final Context context, final int bucketId, final UpdateInterface updateInterface) {
        SQLiteDataHelper dataHelper = null;
        int currentUserID;
        try {
            dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            currentUserID = NetworkingUtils.ensureSelfUserExist(dataHelper);
        } finally {
            if (dataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        new AlertDialog.Builder(context)
                .setTitle(R.string.event_remove_dialog_title)
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .setPositiveButton(R.string.event_remove_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteBucketListItemTask(context, bucketId, currentUserID) {
                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                if (result) {
                                    if (updateInterface != null) {
                                        SQLiteDataHelper dataHelper = null;
                                        dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                                        try {
                                            DeleteBuilder<BucketModel, Integer> deleteBuilder =
                                                    dataHelper.getBucketsDAO().deleteBuilder();
                                            // anonymous users are matched by their local token instead of a user id
                                            if (currentUserID != -1) {
                                                deleteBuilder.where().in("_id", bucketId)
                                                        .and().in("user_id", currentUserID);
                                            } else {
                                                deleteBuilder.where().in("_id", bucketId)
                                                        .and().in("userToken", getUserToken());
                                            }
                                            deleteBuilder.delete();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            if (dataHelper != null) {
                                                OpenHelperManager.releaseHelper();
                                            }
                                        }
                                        updateInterface.update();
                                    }
                                }
                            }
                        }.execute();
                    }
                }).show();
    }

    /**
     * Returns the stored token, or generates a random UUID and persists it when the stored value
     * is empty. Later calls return the same token until deleteCurrentUserData clears "user_token".
     * After that, the next call generates a fresh one.
     */
    public static String getUserToken() {
        String userToken = Settings.get().getString("user_token");
        if (TextUtils.isEmpty(userToken)) {
            userToken = UUID.randomUUID().toString();
            Settings.get().putString("user_token", userToken);
        }
        return userToken;
    }
}
