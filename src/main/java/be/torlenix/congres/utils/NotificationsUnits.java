/*
 * Turns push actions into something the user sees. processDataNotification either opens an
 * activity at once or posts a system notification, and buildContentIntent maps a numeric content
 * type and value to the detail screen for that item. Both methods check the local database through
 * an ORMLite helper taken from OpenHelperManager and released in a finally block, so each
 * getHelper is paired with one releaseHelper. When the target record is missing or hidden,
 * processDataNotification falls back to a dialog. In that case buildContentIntent returns null,
 * except for timeline messages, where it opens the timeline list.
 */
package be.torlenix.congres.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.AuctionDetails;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.activities.ContentPageActivity;
import be.torlenix.congres.activities.DialogActivity;
import be.torlenix.congres.activities.ExhibitorDetailsActivity;
import be.torlenix.congres.activities.NewsDetailsActivity;
import be.torlenix.congres.activities.NotificationActivity;
import be.torlenix.congres.activities.NoveltyDetailsActivity;
import be.torlenix.congres.activities.PollActivity;
import be.torlenix.congres.activities.PollsActivity;
import be.torlenix.congres.activities.ProgramDetailsActivity;
import be.torlenix.congres.activities.TimeLineActivity;
import be.torlenix.congres.activities.TimeLineMessageDetailsActivity;
import be.torlenix.congres.activities.WebViewActivity;
import be.torlenix.congres.adapters.TimeLineCursorAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.ActionModel;
import be.torlenix.congres.models.mainmodels.ContentPageModel;
import be.torlenix.congres.models.mainmodels.LabelsModel;
import be.torlenix.congres.models.mainmodels.ProgramModel;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;

public class NotificationsUnits {

    /**
     * Builds one click intent for NotificationActivity, swaps it for a DialogActivity intent when
     * a requested content page cannot be shown, then either starts it directly or wraps it in a
     * notification; id doubles as the PendingIntent request code and the notification id, so a
     * second call with the same id replaces the earlier notification.
     */
    public static void processDataNotification(final @NonNull Context context, final @NonNull ActionModel.ActionType notifType,
                                               final int id, final String link, final int blockId,
                                               final String title, final String message,
                                               final boolean showInBackgroundWithNotification,
                                               final boolean showDialogInForeground) {

        // The switch has no default, so any action type other than the four handled ones leaves
        // mode at -1; isDataNotification accepts exactly those four.
        int mode = -1;

        switch (notifType) {
            case ACTION_PLAY_VIDEO:
                mode = 1002;
                break;
            case ACTION_LOAD_URL:
                mode = 1003;
                break;
            case ACTION_SHOW_IMAGE:
                mode = 1001;
                break;
            case ACTION_SHOW_CONTENT_PAGE:
                mode = 1004;
                break;
        }

        // All extras are attached whatever the mode, so NotificationActivity receives url,
        // contentPageId, title and message even when it uses only some of them.
        Intent notifClickIntent = new Intent(context, NotificationActivity.class)
                .putExtra("mode", mode)
                .putExtra("url", link)
                .putExtra("contentPageId", blockId)
                .putExtra("title", title)
                .putExtra("message", message);

        // Only content-page actions are checked against the database; the other modes go out
        // without verifying link or blockId.
        if (mode == 1004) {
            final SQLiteDataHelper mHelper = OpenHelperManager.getHelper(context,
                    SQLiteDataHelper.class);
            try {
                final ContentPageModel cpm = mHelper.getContentPagesDAO()
                                                    .queryForId(blockId);
                // A missing row and a row marked invisible are treated the same: the user gets an
                // OK dialog with the "deep_linking_notification_no_data" label, or the built-in
                // nothing_to_show string when that label is empty or absent.
                if (cpm == null || !cpm.isVisible()) {

                    //show dialog
                    String message2 = LabelsModel.getLabel(mHelper, "deep_linking_notification_no_data");
                    notifClickIntent = new Intent(context, DialogActivity.class)
                            .putExtra("positiveButton", context.getString(R.string.ok))
                            .putExtra("message", TextUtils.isEmpty(message2) ? context.getString(R.string.nothing_to_show) : message2);
                }
            }
            finally {
                // Releasing in finally keeps OpenHelperManager's helper reference count balanced
                // even when queryForId throws.
                if (mHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }

        // The activity is started immediately when background notifications are off, when an app
        // activity is active, or when a foreground dialog was requested; a system notification is
        // posted only when the app is inactive, background display is on and no foreground dialog
        // is asked for.
        if (!showInBackgroundWithNotification || BaseActivity.isActive || showDialogInForeground) {

            // show_dialog is the inverse of showDialogInForeground, e.g. true when the activity is
            // started only because the app is active. FLAG_ACTIVITY_NEW_TASK is required by
            // Android when startActivity is called from a Context that is not an Activity.
            notifClickIntent.putExtra("show_dialog", !showDialogInForeground)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(notifClickIntent);
        }
        else {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                                          .setSmallIcon(R.drawable.ic_notification)
                                          .setContentTitle(title)
                                          .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                                          .setContentText(message)
                                          .setAutoCancel(true);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // A DialogActivity or NotificationActivity intent always has a component here; adding
            // its declared parent stack gives the opened screen proper back navigation from the
            // notification.
            if (notifClickIntent.getComponent() != null) {
                stackBuilder.addParentStack(notifClickIntent.getComponent());
            }
            stackBuilder.addNextIntent(notifClickIntent);
            // FLAG_UPDATE_CURRENT makes a reposted notification with the same id carry the new
            // extras instead of the stale ones.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(id,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(resultPendingIntent);
            mNotificationManager.notify(id, mBuilder.build());
            // The broadcast action is built by ActivityUnits from the context, so listeners
            // registered for "notifications_broadcast" learn that a notification was posted.
            context.sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(
                    context, "notifications_broadcast")));
        }
    }

    /**
     * Lists the same four action types that processDataNotification maps to a mode, so callers can
     * route only those through it.
     */
    public static boolean isDataNotification(final ActionModel.ActionType actionType) {
        return actionType == ActionModel.ActionType.ACTION_PLAY_VIDEO
                || actionType == ActionModel.ActionType.ACTION_LOAD_URL
                || actionType == ActionModel.ActionType.ACTION_SHOW_IMAGE
                || actionType == ActionModel.ActionType.ACTION_SHOW_CONTENT_PAGE;
    }

    /**
     * SneakyThrows lets checked exceptions from the DAO calls propagate without a throws clause.
     * The method returns null when the item is not found, is invisible, the web link is empty or
     * the content type is not one of the handled values.
     */
    @SneakyThrows
    public static Intent buildContentIntent(final @NonNull Context context, final String title,
                                final int contentType, final String contentValue) {

        Intent intentForDetails = null;
        SQLiteDataHelper mHelper = OpenHelperManager.getHelper(context,
                SQLiteDataHelper.class);
        Cursor cursor = null;

        // For every type except 22, contentValue must parse as an integer, or Integer.valueOf
        // throws; the single-element idSet feeds the query methods that take a set of ids.
        int id=-1;
        Set<Integer> idSet = new HashSet<>();
        // a web link carries a URL instead of a numeric id
        if (contentType != 22) {
            id = Integer.valueOf(contentValue);
            idSet.add(id);
        }

        try {
            switch (contentType) {
                case 39:
                    cursor = mHelper.getPreparedQueries()
                                    .getPolls(Global.currentLanguage, id, -1,
                                              -1, null, false, false, false, 0,
                                              null, "_id");
                    // An empty cursor means the poll is absent for the current language, so no
                    // intent is produced.
                    if (cursor.moveToFirst()) {
                        intentForDetails = new Intent(context, PollActivity.class)
                                .putExtra("id", id);
                    }
                    break;

                case 69:
                    // The same id is passed in a different argument position here and sent on as
                    // "seriesId" to the list activity, not as a single poll id.
                    cursor = mHelper.getPreparedQueries()
                                    .getPolls(Global.currentLanguage, -1, id,
                                              -1, null, false, false, false, 0,
                                              null, "_id");
                    if (cursor.moveToFirst()) {
                        intentForDetails = new Intent(context, PollsActivity.class)
                                .putExtra("seriesId", id);
                    }
                    break;

                case 1:
                    ProgramModel model = mHelper.getProgramsDAO()
                                                .queryForId(id);

                    if (model != null && model.isVisible()) {
                        intentForDetails = new Intent(context, ProgramDetailsActivity.class)
                                .putExtra("id", id);
                    }
                    break;
                case 5:
                    cursor = mHelper.getPreparedQueries()
                                    .getNews(5, false, true,
                                             ConfigUnits.getBoolean(mHelper, "personalNewsEnabled"),
                                             Global.currentLanguage, idSet, null, "_id");
                    if (cursor.moveToFirst()) {
                        intentForDetails = new Intent(context, NewsDetailsActivity.class)
                                .putExtra("id", id);
                    }
                    break;
                case 13:
                    cursor = mHelper.getPreparedQueries()
                                    .getNovelties(Global.currentLanguage, false, null, idSet,
                                                  null, null, "_id");
                    if (cursor.moveToFirst()) {
                        intentForDetails = new Intent(context, NoveltyDetailsActivity.class)
                                .putExtra("id", id);
                    }
                    break;
                case 2:
                    cursor = mHelper.getPreparedQueries()
                                    .getExhibitors(Global.currentLanguage, 0, false, false,
                                            idSet, null, false, "_id");
                    if (cursor.moveToFirst()) {
                        intentForDetails = new Intent(context, ExhibitorDetailsActivity.class)
                                .putExtra("id", id);
                    }
                    break;
                case 9:
                    cursor = mHelper.getPreparedQueries()
                                    .getAuctions(Global.currentLanguage, idSet, null, null, "A._id");
                    if (cursor.moveToFirst()) {
                        intentForDetails = new Intent(context,
                                AuctionDetails.class).putExtra("id", id);
                    }

                    break;
                case 22:
                    if (!TextUtils.isEmpty(contentValue)) {
                        intentForDetails = new Intent(context, WebViewActivity.class)
                                .putExtra("url", contentValue)
                                .putExtra("title", title);
                    }
                    break;
                case 66:
                    // ensureSelfUserExist supplies the user id the timeline query is filtered by.
                    int selfUserId = NetworkingUtils.ensureSelfUserExist(mHelper);
                    cursor = mHelper.getPreparedQueries()
                                    .getTimeLineMessages(selfUserId, false, false,
                                                         idSet, null, 0, TimeLineCursorAdapter.COLUMNS);
                    // The first row also provides eventId, which the details screen receives
                    // alongside the message id.
                    if (cursor.moveToFirst()) {

                        intentForDetails = new Intent(context,
                                TimeLineMessageDetailsActivity.class)
                                .putExtra("id", id)
                                .putExtra("event_id",
                                          cursor.getInt(cursor.getColumnIndex("eventId")));
                    } else {
                        // Unlike the other types, a timeline message that cannot be found still
                        // yields an intent, opening the general timeline instead of returning
                        // null.
                        intentForDetails = new Intent(context, TimeLineActivity.class);
                    }

                    break;
                case 19:
                    ContentPageModel model2 = mHelper.getContentPagesDAO()
                                                     .queryForId(id);

                    if (model2 != null && model2.isVisible()) {
                        intentForDetails = new Intent(context, ContentPageActivity.class)
                                .putExtra("id", id)
                                .putExtra("title", title);
                    }
                    break;
            }
        }
        finally {
            // Only one query runs per call, so at most one cursor needs closing; types 1, 19 and
            // 22 never open one.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (mHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return intentForDetails;
    }
}
