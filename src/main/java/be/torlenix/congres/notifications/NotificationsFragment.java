/*
 * Lists push notifications for the current language, filtered by an event id, and opens the tapped
 * one. A CursorLoader runs the list query in the background and swaps each new cursor into the
 * adapter. The list reloads after a two-pass network sync ends and whenever an app-specific
 * broadcast arrives. A tap re-queries that single row and, by its stored type, shows a
 * NotificationDialog, starts a content intent, or shows an alert when the target is missing. The
 * eventId set through setData is copied into each new loader, so a change only applies after the
 * next restart; every borrow of the database helper is paired with a release.
 */
package be.torlenix.congres.notifications;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.adapters.NotificationsAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.models.mainmodels.ActionModel;
import be.torlenix.congres.models.mainmodels.ContentPageModel;
import be.torlenix.congres.models.mainmodels.LabelsModel;
import be.torlenix.congres.tasks.DiffUpdateTask;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.NotificationsUnits;
import be.torlenix.congres.widgets.dialogs.NotificationDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Arrays;
import java.util.HashSet;

public class NotificationsFragment extends BaseFragment {

    /**
     * Shared projection for the list query and the single-row query; the click handler reads
     * columns by these names, so the two must stay in step.
     */
    public static final String[] COLUMNS = new String[] { "_id", "title", "message", "data",
            "type", "content_data", "content_type", "localizedTitle", "localizedMessage" };

    private ListView notificationsListView;
    private NotificationsAdapter adapter;
    /**
     * Event filter for the list query, 0 unless setData was called; the click handler's lookup
     * passes 0 instead of this value.
     */
    private int eventId = 0;

    /**
     * Built and registered once in onActivityCreated, unregistered in onDestroy.
     */
    private BroadcastReceiver notificationsBroadcast;

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Borrowed here and released in the finally block, which also covers the early returns
            // below.
            final SQLiteDataHelper dbHelper = getHelperInternal();
            Cursor cursorNotification = null;
            try {
                // The tapped row id becomes a one-element id set, so at most the matching
                // notification is read.
                cursorNotification = dbHelper
                        .getPreparedQueries()
                        .getPushNotifications(Global.currentLanguage, new HashSet<Integer>(Arrays.asList((int) id)), 0,
                                COLUMNS);
                if (cursorNotification.moveToFirst()) {
                    final String type = cursorNotification.getString(cursorNotification.getColumnIndex("type"));
                    String title = cursorNotification.getString(cursorNotification.getColumnIndex("title"));
                    // Falls back to localizedTitle when title is null or empty.
                    if (TextUtils.isEmpty(title)) {
                        title = cursorNotification.getString(cursorNotification
                                .getColumnIndex("localizedTitle"));
                    }

                    final int contentActionType = cursorNotification.getInt(cursorNotification
                            .getColumnIndex("content_type"));

                    // A non-empty type takes the data-dialog path; an empty type falls to the
                    // content_type path in the else branch.
                    if (!TextUtils.isEmpty(type)) {
                        final ActionModel.ActionType actionType;
                        try {
                            // valueOf throws for names that are not ActionType constants; such
                            // rows are ignored with no feedback to the user.
                            actionType = ActionModel.ActionType.valueOf(type);
                        } catch (IllegalArgumentException e) {
                            return;
                        }
                        // Only types accepted by isDataNotification get a dialog; other valid
                        // types do nothing on tap.
                        if (NotificationsUnits.isDataNotification(actionType)) {
                            // Dialog modes: 1001 image, 1002 video, 1003 url, 1004 content page
                            int mode = -1;
                            // A data type not listed here leaves mode at -1, and the dialog is
                            // still shown with that mode.
                            switch (actionType) {
                                case ACTION_SHOW_IMAGE:
                                    mode = 1001;
                                    break;
                                case ACTION_PLAY_VIDEO:
                                    mode = 1002;
                                    break;
                                case ACTION_LOAD_URL:
                                    mode = 1003;
                                    break;
                                case ACTION_SHOW_CONTENT_PAGE:
                                    mode = 1004;
                                    break;
                            }
                            final String data = cursorNotification.getString(cursorNotification
                                    .getColumnIndex("data"));
                            // In content-page mode, data holds the page id; for example data "12"
                            // looks up page 12, which must exist and be visible before anything
                            // opens.
                            if (mode == 1004) {

                                final ContentPageModel contentPage = (ContentPageModel) dbHelper
                                        .getContentPagesDAO()
                                        .queryForId(Integer.valueOf(data));

                                if (contentPage == null || !contentPage.isVisible()) {
                                    // A non-empty label replaces the built-in nothing_to_show
                                    // string.
                                    final String errorText = LabelsModel.getLabel(dbHelper, "deep_linking_notification_no_data");

                                    new AlertDialog
                                            .Builder(getActivity())
                                            .setTitle(title)
                                            .setMessage(TextUtils.isEmpty(errorText) ? getString(R.string.nothing_to_show) : errorText)
                                            .setCancelable(true)
                                            .setPositiveButton(getString(R.string.ok), null)
                                            .create()
                                            .show();
                                    return;
                                }
                            }

                            // The page id is passed as the extra argument only in content-page
                            // mode; every other mode passes -1.
                            NotificationDialog.showInfo(getActivity(), mode, title, data, mode == 1004 ? Integer.valueOf(data) : -1, null);
                        }
                    } else {
                        final String contentData = cursorNotification.getString(cursorNotification
                                .getColumnIndex("content_data"));
                        // content_type values 0 and -1 both mean no content action, so tapping
                        // such a row does nothing.
                        if (contentActionType != -1 && contentActionType != 0) {

                            // A null intent means the target could not be built, which leads to
                            // the no-data alert instead.
                            final Intent intent = NotificationsUnits.buildContentIntent(getActivity(), title, contentActionType, contentData);
                            if (intent != null) {
                                startActivity(intent);
                            } else {
                                final String errorText = LabelsModel.getLabel(dbHelper, "deep_linking_notification_no_data");

                                new AlertDialog
                                        .Builder(getActivity())
                                        .setMessage(TextUtils.isEmpty(errorText) ? getString(R.string.nothing_to_show) : errorText)
                                        .setCancelable(true)
                                        .setPositiveButton(R.string.button_yes, null)
                                        .create()
                                        .show();
                            }
                        }
                    }
                }
            } finally {
                // Reached even on the early returns for an unknown type or a missing page.
                if (cursorNotification != null && !cursorNotification.isClosed()) {
                    cursorNotification.close();
                }
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View v = inflater.inflate(R.layout.notifications_fragment, container, false);

        notificationsListView = (ListView) v.findViewById(R.id.notifications_list_view);
        // The empty view is shown whenever the adapter has no rows, including before the first
        // load ends.
        notificationsListView.setEmptyView(v.findViewById(R.id.empty_view));
        notificationsListView.setOnItemClickListener(onItemClickListener);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Used only to read the interactive color; released in finally once setup ends, while the
        // loader borrows its own helper.
        final SQLiteDataHelper dbHelper = getHelperInternal();

        try {
            ((BaseActivity) getActivity()).updateProgressBarVisibility(true);
            // Starts with no cursor; onLoadFinished supplies one.
            adapter = new NotificationsAdapter(getActivity(), null, LFUtils.getInteractiveColor(dbHelper));
            notificationsListView.setAdapter(adapter);
            // Shows the locally stored rows at once, before the network sync below ends.
            getLoaderManager().initLoader(0, null, mLoaderCallbacks);

            // First sync pass; when it ends, a second pass that differs only in its last argument
            // runs if ensureSelfUserExist returns anything but -1. Either way the progress bar is
            // hidden and the loader restarted once the last pass ends.
            new DiffUpdateTask(getActivity(), null, null, DiffUpdateTask.UPDATE_NOTIFICATIONS, false, false) {

                @Override
                protected void onPostExecute(DiffUpdateTask.UpdateResult result) {
                    super.onPostExecute(result);

                    // The fragment may be detached by the time the task ends; in that case nothing
                    // is touched.
                    if (getActivity() != null) {
                        if (NetworkingUtils.ensureSelfUserExist(dbHelper) != -1) {
                            new DiffUpdateTask(getActivity(), null, null, DiffUpdateTask.UPDATE_NOTIFICATIONS, false, true) {
                                @Override
                                protected void onPostExecute(DiffUpdateTask.UpdateResult result) {
                                    super.onPostExecute(result);
                                    if (getActivity() != null) {
                                        ((BaseActivity) getActivity()).updateProgressBarVisibility(false);
                                        getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
                                    }
                                }
                            }.execute();
                        } else {
                            ((BaseActivity) getActivity()).updateProgressBarVisibility(false);
                            getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
                        }
                    }
                }
            }.execute();

            // Prevents a second registration if onActivityCreated runs again on the same instance.
            if (notificationsBroadcast == null) {
                notificationsBroadcast = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        update();
                    }
                };

                // The action is built by ActivityUnits from the activity and
                // "notifications_broadcast"; any broadcast with that action calls update().
                getActivity().registerReceiver(notificationsBroadcast,
                        new IntentFilter(ActivityUnits.buildCustomIntentAction(getActivity(), "notifications_broadcast")));
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered through the activity it was registered with.
        if (notificationsBroadcast != null) {
            getActivity().unregisterReceiver(notificationsBroadcast);
        }
    }

    /**
     * Returns this so it can be chained after construction; the value is read each time a loader
     * is created.
     */
    public NotificationsFragment setData(final int eventId) {
        this.eventId = eventId;
        return this;
    }

    public void update() {
        // Only while the inherited activity field is set; restartLoader discards the old loader
        // and builds a new one through onCreateLoader, which picks up the current eventId.
        if (activity != null) {
            getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The helper is handed to the loader, which releases it in onReset; if construction
            // throws, it is released here before rethrowing so the borrow is not kept.
            SQLiteDataHelper dbHelper = getHelperInternal();
            try {
                return new MyCursorLoader(getActivity(), dbHelper, eventId);
            } catch (RuntimeException e) {
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
                throw e;
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (adapter != null) {
                // CursorAdapter.changeCursor closes the previous cursor, so earlier results are
                // not leaked across reloads.
                adapter.changeCursor(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (adapter != null) {
                // Drops the cursor on reset so the adapter keeps no reference to one the loader is
                // about to close.
                adapter.changeCursor(null);
            }
        }
    };

    /**
     * Static, so it holds no reference to the fragment; it carries its own helper and event id.
     */
    private static class MyCursorLoader extends CursorLoader {

        protected SQLiteDataHelper dbHelper;
        private int eventId;

        public MyCursorLoader(Context context, SQLiteDataHelper dbHelper, int eventId) {
            super(context);
            this.dbHelper = dbHelper;
            this.eventId = eventId;
        }

        @Override
        public Cursor loadInBackground() {
            // Global.currentLanguage is read at load time, so a reload after a language change
            // uses the new language.
            return dbHelper.getPreparedQueries().getPushNotifications(Global.currentLanguage, null, eventId, COLUMNS);
        }

        @Override
        protected void onReset() {
            // Releases through OpenHelperManager directly, since the loader has no fragment to
            // call releaseHelperInternal on; this pairs with the borrow in onCreateLoader.
            super.onReset();
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
