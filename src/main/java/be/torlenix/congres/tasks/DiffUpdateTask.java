/*
 * Runs one background update pass against the server's mobile API and writes the results into the
 * local SQLite database, through ORMLite DAOs and, for networking users, raw SQL. doInBackground
 * first refreshes the configuration when asked to. Unless the run is config-only, it then pulls a
 * versioned diff for one module, for all data, or for a single event, and passes the parsed JSON
 * to fetchUpdate or fetchEvent. Those hand each named section to a fetch method that deletes the
 * listed ids and rebuilds the updated rows together with their localizations, tag links, item
 * links and PDF links. The task's helper, version counters and flags such as
 * hasContentPageForEvent and updateNavigationContentList are shared between the background pass
 * and onPostExecute. onPostExecute starts follow-up tasks, sends broadcasts, calls onComplete and
 * closes the helper last.
 */
package be.torlenix.congres.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.activities.SplashActivity;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.localization.AuctionLocalization;
import be.torlenix.congres.models.localization.BuildingLocalization;
import be.torlenix.congres.models.localization.CategoryLocalization;
import be.torlenix.congres.models.localization.ContentListLocalization;
import be.torlenix.congres.models.localization.ContentPageLocalization;
import be.torlenix.congres.models.localization.ExhibitorLocalization;
import be.torlenix.congres.models.localization.FacilityLocalization;
import be.torlenix.congres.models.localization.FileEntityLocalization;
import be.torlenix.congres.models.localization.FloorLocalization;
import be.torlenix.congres.models.localization.LabelsModelLocalization;
import be.torlenix.congres.models.localization.LocationLocalization;
import be.torlenix.congres.models.localization.NewsLocalization;
import be.torlenix.congres.models.localization.NoveltiesLocalization;
import be.torlenix.congres.models.localization.ParticipantLocalization;
import be.torlenix.congres.models.localization.PollAnswerLocalization;
import be.torlenix.congres.models.localization.PollLocalization;
import be.torlenix.congres.models.localization.ProgramLocalization;
import be.torlenix.congres.models.localization.PushNotificationsLocalization;
import be.torlenix.congres.models.localization.RangeLocalization;
import be.torlenix.congres.models.localization.SectionLocalization;
import be.torlenix.congres.models.localization.SpeakerLocalization;
import be.torlenix.congres.models.localization.SponsorLocalization;
import be.torlenix.congres.models.localization.TagGroupsLocalization;
import be.torlenix.congres.models.localization.TagsLocalization;
import be.torlenix.congres.models.localization.TimeLineLocationLocalization;
import be.torlenix.congres.models.localization.TouristicInfoLocalization;
import be.torlenix.congres.models.localization.VideoAlbumLocalization;
import be.torlenix.congres.models.localization.VideoItemLocalization;
import be.torlenix.congres.models.mainmodels.ActionModel;
import be.torlenix.congres.models.mainmodels.AlbumImageModel;
import be.torlenix.congres.models.mainmodels.AlbumModel;
import be.torlenix.congres.models.mainmodels.AuctionModel;
import be.torlenix.congres.models.mainmodels.BuildingModel;
import be.torlenix.congres.models.mainmodels.CategoryModel;
import be.torlenix.congres.models.mainmodels.ContentListModel;
import be.torlenix.congres.models.mainmodels.ContentPageModel;
import be.torlenix.congres.models.mainmodels.EventModel;
import be.torlenix.congres.models.mainmodels.ExhibitorModel;
import be.torlenix.congres.models.mainmodels.FacilityModel;
import be.torlenix.congres.models.mainmodels.FileEntityModel;
import be.torlenix.congres.models.mainmodels.FloorModel;
import be.torlenix.congres.models.mainmodels.GeoLocationModel;
import be.torlenix.congres.models.mainmodels.ImageModel;
import be.torlenix.congres.models.mainmodels.InteractionModel;
import be.torlenix.congres.models.mainmodels.InvitationModel;
import be.torlenix.congres.models.mainmodels.LabelsModel;
import be.torlenix.congres.models.mainmodels.LocationMapShape;
import be.torlenix.congres.models.mainmodels.LocationModel;
import be.torlenix.congres.models.mainmodels.MMUserModel;
import be.torlenix.congres.models.mainmodels.MapIconModel;
import be.torlenix.congres.models.mainmodels.MyContent;
import be.torlenix.congres.models.mainmodels.NewsModel;
import be.torlenix.congres.models.mainmodels.NoveltiesModel;
import be.torlenix.congres.models.mainmodels.ParticipantModel;
import be.torlenix.congres.models.mainmodels.PdfModel;
import be.torlenix.congres.models.mainmodels.PollAnswerModel;
import be.torlenix.congres.models.mainmodels.PollModel;
import be.torlenix.congres.models.mainmodels.ProgramModel;
import be.torlenix.congres.models.mainmodels.ProgramTheme;
import be.torlenix.congres.models.mainmodels.PushNotificationModel;
import be.torlenix.congres.models.mainmodels.RangeModel;
import be.torlenix.congres.models.mainmodels.Ratings;
import be.torlenix.congres.models.mainmodels.SectionModel;
import be.torlenix.congres.models.mainmodels.SpeakerModel;
import be.torlenix.congres.models.mainmodels.SponsorModel;
import be.torlenix.congres.models.mainmodels.SubmoduleModel;
import be.torlenix.congres.models.mainmodels.TagGroupModel;
import be.torlenix.congres.models.mainmodels.TagModel;
import be.torlenix.congres.models.mainmodels.TimeLineLocationModel;
import be.torlenix.congres.models.mainmodels.TouristInfoModel;
import be.torlenix.congres.models.mainmodels.VideoAlbumModel;
import be.torlenix.congres.models.mainmodels.VideoItemModel;
import be.torlenix.congres.models.relations.ActionNearBy;
import be.torlenix.congres.models.relations.ItemRelations;
import be.torlenix.congres.models.relations.Localizations;
import be.torlenix.congres.models.relations.PdfRelations;
import be.torlenix.congres.models.relations.ProgramSession;
import be.torlenix.congres.models.relations.ProgramsTourists;
import be.torlenix.congres.models.relations.TagsRelations;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.notifications.FavoritesSendService;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.FilesUtils;
import be.torlenix.congres.utils.FloorMapParser;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.LocalConfigUnits;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the configuration, diff updates and event data in the background
 * and starts the follow-up work once the update has finished.
 * Applies server diffs to the local database: labels, my-content, interactions, and the relations,
 * localizations and PDFs linked to them.
 */
public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {

    /**
     * Carries the outcome from doInBackground to onPostExecute. On the private-event path eventId
     * holds the account id taken from the last content page stored, and every other path returns
     * 0. isSuccess is false whenever a step threw, a diff was not needed, or an event came without
     * content pages.
     */
    public static class UpdateResult {
        private boolean isSuccess = false;
        private int eventId = 0;
        public UpdateResult(boolean isSuccess, int eventId) {
            this.isSuccess = isSuccess;
            this.eventId = eventId;
        }
        public boolean isSuccess() {
            return isSuccess;
        }
        public void setSuccess(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }
        public int getEventId() {
            return eventId;
        }
        public void setEventId(int eventId) {
            this.eventId = eventId;
        }
    }

    /**
     * Chooses the branch of doInBackground. DIFF_UPDATE pulls the versioned diff from the local
     * version. PRIVATE_EVENT and PUBLIC_EVENT fetch one event by its code, always from version 0.
     * Only the two event modes start UpdateEventsForInBeaconUserTask after success. Only
     * DIFF_UPDATE runs the user check and the login-based follow-up fetches in onPostExecute, and
     * only when the run was not config-only.
     */
    public enum Mode {
        DIFF_UPDATE, PRIVATE_EVENT, PUBLIC_EVENT
    }

    /**
     * the database helper
     */
    private SQLiteDataHelper dbHelper;
    private Mode mode;
    private String eventCode; //for events updates
    private String selection; //if empty then update all
    /**
     * Account id of the last content page handled by fetchContentPages. The private-event branch
     * writes the event row under this id and returns it in UpdateResult. The public branch looks
     * the stored event up by it.
     */
    private int eventId;
    /**
     * Local data version read from curVersion at the start of doInBackground. The DIFF_UPDATE
     * branch sends it to update-info, stops when the server version does not exceed it, and
     * requests the diff starting from it. When it is 0, the save step after the diff also resets
     * currentVersionNotificationsForUser to 0.
     */
    private int updateVersion = 0;
    /**
     * Set in the constructor when selection is exactly one of the four UPDATE_* query strings. It
     * routes doInBackground to the per-module version counters instead of the update-info check
     * and the account-wide counters.
     */
    private boolean updateSingleModule = false;
    /**
     * When true, only the configuration request runs. The data branch is skipped, and
     * onPostExecute skips lastUpdateTime, the DIFF_UPDATE follow-ups and the notifications
     * broadcast. It still calls onComplete and closes the helper.
     */
    private boolean updateOnlyConfig = false;
    /**
     * Static, so it is visible to any caller that wants to know whether a pass is running. It is
     * set true in onPreExecute and back to false at the start of onPostExecute.
     */
    public static boolean isUpdateRun = false;
    /**
     * Chooses the per-user notification counter and URL form when selection is
     * UPDATE_NOTIFICATIONS. It is also stored as the for-user flag on every notification row that
     * fetchNotifications writes in this pass, whatever the mode.
     */
    private boolean updateNotificationsForUser = false;
    /**
     * Assigned by each fetchContentPages call from whether its updated array was non-empty. The
     * event branches treat false as a failed download: they skip device registration and the event
     * row, and return false as isSuccess.
     */
    private boolean hasContentPageForEvent;
    /**
     * Raised by fetchContentList when a content-list row is deleted or a submodule with action
     * type 51 arrives. After a successful, non-empty diff, onPostExecute then sends the
     * navigation-menu update broadcast. It is never reset within one task.
     */
    private boolean updateNavigationContentList = false;
    /**
     * Set by fetchUpdate from the length of the sections array. When the diff carried no sections,
     * onPostExecute skips the user-existence check and the navigation broadcast, but still
     * considers the login-based fetches.
     */
    private boolean isDiffUpdateSectionsEmpty = false;
    /**
     * Counts the follow-up tasks started from onPostExecute that have not finished yet. Each one
     * decrements it when it ends, and the one that brings it to 0 calls onComplete(false). This
     * way onComplete fires once even when several fetches run. While it is above 0, the check at
     * the end of onPostExecute leaves onComplete to those tasks.
     */
    private int pendingFetches = 0;

	/*Match&Meet users's modules for update*/
    public static final String PARTICIPANTS = "participants";
    public static final String NETWORKING_USERS = "networkingUsers";
    public static final String NOTIFICATIONS = "notifications";
    public static final String HM = "contentlist";
    public static final String EXCLUDE = "?exclude=%s";
    /**
     * Query-suffix template appended to the update URL, so UPDATE_PARTICIPANTS becomes
     * ?section=participants. The constructor compares selection with the four UPDATE_* strings
     * using exact equality. Any other value, even one built from SECTION, therefore runs the
     * account-wide branch with that suffix appended.
     */
    public static final String SECTION = "?section=%s";
    public static final String UPDATE_PARTICIPANTS = String.format(SECTION, PARTICIPANTS);
    public static final String UPDATE_NETWORKING_USERS = String.format(SECTION, NETWORKING_USERS);
    public static final String UPDATE_NOTIFICATIONS = String.format(SECTION, NOTIFICATIONS);
    public static final String UPDATE_HM = String.format(SECTION, HM);
    /**
     * Static wall-clock time in milliseconds, stamped by every onPostExecute whose run was not
     * config-only. It is written whether the update succeeded or not, and also when no diff was
     * needed.
     */
    public static long lastUpdateTime = 0;

    /**
     * selection is the raw query suffix appended to the update URL; it is empty or null for the
     * full diff. eventCode is used only by the event modes, as the Account-Code header. The flags
     * are only stored here, and no request runs until the task is executed.
     */
    public DiffUpdateTask(Context context, Mode mode, String eventCode, String selection, boolean updateOnlyConfig,
                          boolean updateNotificationsForUser) {
        super(context);
        this.mode = mode;
        this.eventCode = eventCode;
        this.updateOnlyConfig = updateOnlyConfig;
        this.updateNotificationsForUser = updateNotificationsForUser;
        this.selection = selection;
        //only one module is updated when the selection names one of the known sections
        updateSingleModule = !TextUtils.isEmpty(selection) && (selection.equals(UPDATE_PARTICIPANTS)
                || selection.equals(UPDATE_NETWORKING_USERS) || selection.equals(UPDATE_NOTIFICATIONS)
                || selection.equals(UPDATE_HM));
    }

    /**
     * Marks a pass as running before the background work starts, so callers reading isUpdateRun
     * see it from this point on.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        isUpdateRun = true;
    }

    /**
     * Runs with the result of doInBackground. For the event modes it starts the per-user event
     * task on success. Unless the run was config-only, it stamps lastUpdateTime. In DIFF_UPDATE
     * mode it also checks that the signed-in networking user still exists, broadcasts menu
     * changes, and starts the favorite, news and my-content fetches when an external login is
     * active, then sends notifications_broadcast. Finally it calls onComplete when nothing is
     * pending and closes the task's helper after all reads through it.
     */
    @Override
    protected void onPostExecute(UpdateResult updateResult) {
        super.onPostExecute(updateResult);

        isUpdateRun = false;

        // Success here means the event had content pages and its device registration did not
        // throw. A failed event download starts nothing.
        if((mode == Mode.PRIVATE_EVENT || mode == Mode.PUBLIC_EVENT) && updateResult.isSuccess()) {
            new UpdateEventsForInBeaconUserTask(getContext()).execute();
        }

        if (!updateOnlyConfig) {
            // Stamped before the outcome is checked, so a failed pass, or one that found nothing
            // newer on the server, also counts as the last update time.
            lastUpdateTime = System.currentTimeMillis();
            if (mode == Mode.DIFF_UPDATE) {
                // With an empty sections array, the existence check and the menu broadcast are
                // skipped. The login-based fetches below are still considered, because they sit
                // outside this block.
                if (!isDiffUpdateSectionsEmpty) {
                    // isSuccess is false when the server version was not newer than the local one
                    // or when any step threw. In neither case is user data deleted or the menu
                    // broadcast sent.
                    if (updateResult.isSuccess()) {
                        // if user were downloaded
                        // but currently user doesn't exist on server
                        // then delete all his data and all related entities

                        final int currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
                        // -1 means no self user could be ensured. All three conditions must hold:
                        // a real id, a profile row that fetchNetworkingUsers has already received
                        // for this user, and a server answer that the id no longer exists. A user
                        // who was never downloaded is therefore never deleted here.
                        if (currentUserId != -1
                                && Settings.get().getBoolean("networkingCurrentUserDownloaded")
                                && !NetworkingUtils.checkUserExist(getContext(), currentUserId)) {

                            // Unregisters the user's notifications first. Local data is deleted
                            // and the splash screen restarted only when that task reports true, so
                            // a failed unregistration leaves everything in place. The cast
                            // requires the task's context to be a BaseActivity.
                            new UnRegisterUserNotifications(getContext(),
                                    currentUserId, true, true) {

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    if (result) {
                                        NetworkingUtils.deleteCurrentUserData(getContext(), currentUserId);
                                        ((BaseActivity) getContext()).
                                                startActivityForResult(
                                                        new Intent(getContext(), SplashActivity.class)
                                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
                                    }
                                }

                            }.execute();
                        }

                        // The flag is gathered during fetchContentList. The broadcast goes out
                        // under the custom navigation-menu action built for this app package, only
                        // after the data is committed.
                        if (updateNavigationContentList) {
                            getContext().sendBroadcast(new Intent(
                                    ActivityUnits.buildCustomIntentAction(getContext(),
                                            "action_update_navigation_menu")));
                        }
                    }
                }
                // A second helper is taken from OpenHelperManager for the my-content count and
                // released in the finally block. ApiUrls and ConfigUnits still read through the
                // task's own helper, which stays open until the end of this method.
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                try {
                    // The follow-up fetches run only when an endpoint is configured for the
                    // external login and the settings say the user logged in externally. Each
                    // fetch is further gated by its own config flag or by local data.
                    String meetAndMatchLogin = ApiUrls.get(this.dbHelper, "meetandmatchsecure.svc/login");
                    if (!TextUtils.isEmpty(meetAndMatchLogin)
                            && Settings.get().getBoolean("externallyLoggedIn")) {
                        if (ConfigUnits.getBoolean(this.dbHelper, "externalFavoritesEnabled")) {
                            // Raised before the task starts, so the final check in this method
                            // sees it and leaves onComplete to the last task that finishes.
                            pendingFetches++;
                            new FetchFavoriteSchedulesTask(getContext(), false) {
                                @Override
                                protected void onPostExecute(Boolean aBoolean) {
                                    super.onPostExecute(aBoolean);
                                    // Pre-decrement: the task whose decrement reaches 0 is the
                                    // last one. With two fetches running, the counter goes 2, 1, 0
                                    // and only the second finisher calls onComplete(false).
                                    if (--pendingFetches == 0) {
                                        DiffUpdateTask.this.onComplete(false);
                                    }
                                }
                            }.execute();
                        }
                        if (ConfigUnits.getBoolean(this.dbHelper, "personalNewsEnabled")) {
                            pendingFetches++;
                            new FetchFavoriteNewsTask(getContext(), false) {
                                @Override
                                protected void onPostExecute(Boolean aBoolean) {
                                    super.onPostExecute(aBoolean);
                                    if (--pendingFetches == 0) {
                                        DiffUpdateTask.this.onComplete(false);
                                    }
                                }
                            }.execute();
                        }
                        // My-content is refreshed only when some my-content rows already exist
                        // locally. queryForAll loads all of them just to test the count.
                        if (dbHelper.getMyContentDAO().queryForAll().size() > 0) {
                            pendingFetches++;
                            new GetMyContentTask(getContext(), false) {

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    if (--pendingFetches == 0) {
                                        DiffUpdateTask.this.onComplete(false);
                                    }
                                }
                            }.execute();
                        }
                    }
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }
            // Sent for every mode that was not config-only, whether or not the update succeeded
            // and whether or not follow-ups are still running.
            getContext().sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(getContext(), "notifications_broadcast")));

        }
        // onComplete comes once: now, or after the last follow-up fetch that a diff update started
        if (pendingFetches == 0) {
            onComplete(false);
        }

        // Closed last, after every read above. The catch also covers a helper that doInBackground
        // never got to create.
        try {
            dbHelper.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hook for subclasses. It receives false once, either at the end of onPostExecute or from the
     * last follow-up fetch, and true from onCancelled. The base version does nothing.
     */
    protected void onComplete(boolean isCancelled) { }

    /**
     * Closes the helper opened in doInBackground and reports completion with isCancelled set to
     * true. The catch also absorbs a helper that was never created.
     */
    @Override
    protected void onCancelled(UpdateResult updateResult) {
        super.onCancelled(updateResult);
        try {
            dbHelper.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        onComplete(true);
    }

    /**
     * Opens a fresh helper for the whole pass and runs up to two stages. The configuration stage
     * runs when the run is config-only or the database is being initialised. Unless the run is
     * config-only, the data stage follows, chosen by updateSingleModule and mode. Any exception
     * not handled by an inner catch ends up here as UpdateResult(false, 0). The single-module and
     * DIFF_UPDATE branches fall through to UpdateResult(true, 0) unless the version check stops
     * early. The event branches return their own result.
     */
    @Override
    protected UpdateResult doInBackground(Void... params) {
        dbHelper = new SQLiteDataHelper(getContext());
        try {
            // Read before any request. The DIFF_UPDATE branch sends it to update-info, compares
            // the server version with it, and requests the diff from it.
            updateVersion = LocalConfigUnits.getInt(dbHelper, "curVersion");

            //create update requests
            String updateUrl;
            String diffUpdateUrl;
            String diffUpdateInfoUrl;
            String httpDiffUpdate;
            // One header map serves every request in the pass. An entry added later, such as
            // Account-Code or the connect headers, is therefore also sent with every request made
            // after it.
            HashMap<String, String> httpHeaders = new HashMap<String, String>();

            httpHeaders.put("Accept", "json");
            // These two headers are fixed and are sent with the config request, the diff requests
            // and the device registration alike.
            httpHeaders.put("EO-Event-Code", "394");


            //updating config
            if (updateOnlyConfig || Global.isDBInitialization) { //if config from splash activity
                // The config host comes from settings, with a built-in default host when none is
                // stored. The configurations path is appended directly to it.
                updateUrl = Settings.get().getString("configHost", "https://api.congress-host.example/") + "mobile.svc/v3/configurations";
                String configLoadedTimestamp;
                // During database initialisation no ?t= parameter is appended, so the request is
                // not conditional on a stored timestamp.
                if (Global.isDBInitialization) {
                    configLoadedTimestamp = null;
                } else {
                    configLoadedTimestamp = Settings.get().getString("config_timestamp");
                }
                // A stored timestamp T gives configurations?t=T. With no timestamp, the plain
                // configurations URL is requested.
                NetworkRequest request = new NetworkRequest(String.format("%s%s", updateUrl, (configLoadedTimestamp == null) ? "" : "?t=" + configLoadedTimestamp), null, NetworkRequest.Method.GET, httpHeaders);
                NetworkResponse response = Network.doRequest(request);
                // On 304, the stored config and its timestamp stay as they are. Any other code,
                // including an error status, has its body parsed as JSON, and a body that does not
                // parse ends the pass through the outer catch.
                if (response.getResponseCode() != 304) { //304 means not modified
                    String httpConfig = response.readResponse();
                    JSONObject configs = new JSONObject(httpConfig);
                    fetchConfig(configs);
                    //save new config timestamp into settings store
                    Settings.get().putString("config_timestamp", response.connection.getHeaderField("EO-Timestamp"));
                }
            }
            // Base of every diff URL below. The version number, and any selection or event suffix,
            // is appended to it. It is resolved after the config stage has run.
            updateUrl = ApiUrls.get(dbHelper, "mobile.svc/v3/update/");

            //updating other information
            if (!updateOnlyConfig) {
                if (updateSingleModule) {
                    // Stays 0 for a selection without its own counter, such as UPDATE_HM. That
                    // module is therefore always requested from version 0, and its new version is
                    // not saved afterwards.
                    int currentUpdateVersion = 0;
                    if (selection.equalsIgnoreCase(UPDATE_NETWORKING_USERS)) {
                        currentUpdateVersion = LocalConfigUnits.getInt(dbHelper, "currentVersionNetworkingUsers");
                    } else if (selection.equalsIgnoreCase(UPDATE_PARTICIPANTS)) {
                        currentUpdateVersion = LocalConfigUnits.getInt(dbHelper, "currentVersionParticipants");
                    } else if (selection.equalsIgnoreCase(UPDATE_NOTIFICATIONS)) {
                        // Notifications keep two counters: one for the general request and one for
                        // the request that carries the current user's id.
                        if (updateNotificationsForUser) {
                            currentUpdateVersion = LocalConfigUnits.getInt(dbHelper, "currentVersionNotificationsForUser");
                        } else {
                            currentUpdateVersion = LocalConfigUnits.getInt(dbHelper, "currentVersionNotifications");
                        }
                    }
                    String allEventsCodes = dbHelper.getPreparedQueries().getAllDownloadedEventsCodes(getContext());
                    if (!TextUtils.isEmpty(allEventsCodes)) {
                        httpHeaders.put("Account-Code", allEventsCodes);
                    }
                    // The selection is left out when updateNotificationsForUser is set, because
                    // the block below appends its own path and query. For example, base
                    // .../update/, version 5 and selection ?section=participants give
                    // .../update/5?section=participants.
                    diffUpdateUrl = String.format("%s%d%s", updateUrl, currentUpdateVersion, (TextUtils.isEmpty(selection) || updateNotificationsForUser) ? "" : selection);

                    if (updateNotificationsForUser) {
                        final int currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
                        if (currentUserId != -1) {
                            // With user id 7 and version 5 this gives
                            // .../update/5/notifications?userId=7. If no self user exists (-1),
                            // the URL carries no section at all.
                            diffUpdateUrl = String.format("%s/%s?userId=%d", diffUpdateUrl, NOTIFICATIONS, currentUserId);
                        }
                    }

                    NetworkRequest request = new NetworkRequest(diffUpdateUrl, null, NetworkRequest.Method.GET, httpHeaders);
                    // The response code is not checked. The body is parsed as JSON whatever the
                    // status, and a malformed body fails in the outer catch before any counter is
                    // saved.
                    httpDiffUpdate = Network.doRequest(request).readResponse();

                    //fetch data
                    int newDiffUpdateVersion = fetchUpdate(new JSONObject(httpDiffUpdate));

                    //save new config data into local database
                    if (selection.equalsIgnoreCase(UPDATE_NETWORKING_USERS)) {
                        // The saved value is the last-version returned by fetchUpdate, so the next
                        // request for this module starts there. A response without last-version
                        // stores 0, and the next request for the module starts from 0.
                        saveToLocalConfig("currentVersionNetworkingUsers", String.valueOf(newDiffUpdateVersion));
                    } else if (selection.equalsIgnoreCase(UPDATE_PARTICIPANTS)) {
                        saveToLocalConfig("currentVersionParticipants", String.valueOf(newDiffUpdateVersion));
                    } else if (selection.equalsIgnoreCase(UPDATE_NOTIFICATIONS)) {
                        if (updateNotificationsForUser) {
                            saveToLocalConfig("currentVersionNotificationsForUser", String.valueOf(newDiffUpdateVersion));
                        } else {
                            saveToLocalConfig("currentVersionNotifications", String.valueOf(newDiffUpdateVersion));
                        }
                    }
                } else { //otherwise update account info
                    switch (mode) {
                        /*
                         update local version. Diff update only when version of data in database less than version of data on server
                         */
                        case DIFF_UPDATE:

                            // Sets current user id in header
                            httpHeaders.put("Connect-User-Id", String.valueOf(NetworkingUtils.ensureSelfUserExist(dbHelper)));
                            // Sets last messages ids
                            httpHeaders.put("Connect-Last-Message-Id", String.valueOf(LocalConfigUnits.getInt(dbHelper, "connectLastMessageId")));
                            // The last message ids saved from the previous update-info response
                            // are sent back. The response of this call then replaces them.
                            httpHeaders.put("Connect-Last-Private-Message-Id", String.valueOf(LocalConfigUnits.getInt(dbHelper, "connectLastPrivateMessageId")));

                            //get update info
                            diffUpdateInfoUrl = ApiUrls.get(dbHelper, "mobile.svc/v3/update-info/") + updateVersion;
                            {
                                // Update-info is requested before the diff. It carries the connect
                                // message counters and the server data version checked below.
                                NetworkRequest request = new NetworkRequest(diffUpdateInfoUrl, null, NetworkRequest.Method.GET, httpHeaders);
                                httpDiffUpdate = Network.doRequest(request).readResponse();
                            }

                            JSONObject diffUpdateInfo = new JSONObject(httpDiffUpdate);

                            //update connect messages counter
                            int connectUnreadMsgCountFromServer = diffUpdateInfo.optInt("connect-messages-amount");
                            // Unread counts accumulate: a stored 3 plus a reported 2 gives 5.
                            // optInt yields 0 for a missing key, so a missing amount leaves the
                            // count unchanged, while a missing last-message id stores 0.
                            saveToLocalConfig("connectUnreadMessages",
                                    String.valueOf(LocalConfigUnits.getInt(dbHelper, "connectUnreadMessages") + connectUnreadMsgCountFromServer));
                            saveToLocalConfig("connectLastMessageId", String.valueOf(diffUpdateInfo.optInt("connect-last-message-id")));

                            int connectUnreadPrivateMsgCountFromServer = diffUpdateInfo.optInt("connect-private-messages-amount");
                            saveToLocalConfig("connectUnreadPrivateMessages",
                                    String.valueOf(LocalConfigUnits.getInt(dbHelper, "connectUnreadPrivateMessages") + connectUnreadPrivateMsgCountFromServer));
                            saveToLocalConfig("connectLastPrivateMessageId", String.valueOf(diffUpdateInfo.optInt("connect-last-private-message-id")));



                            //if update not needed then stop update
                            if (diffUpdateInfo.getInt("server-data-version") <= updateVersion) {
                                // For example, local version 12 and server version 12 stop here
                                // with isSuccess false. The message counters above are already
                                // saved by then. A missing server-data-version throws
                                // JSONException and is reported as failure through the outer
                                // catch.
                                return new UpdateResult(false, 0);
                            }

                            //need update, request for update info
                            String allEventsCodes = dbHelper.getPreparedQueries().getAllDownloadedEventsCodes(getContext());
                            if (!TextUtils.isEmpty(allEventsCodes)) {
                                httpHeaders.put("Account-Code", allEventsCodes);
                            }
                            // The full diff starts from the local version. Any selection that did
                            // not match one of the four single-module strings is appended
                            // unchanged.
                            diffUpdateUrl = String.format("%s%d%s", updateUrl, updateVersion, (TextUtils.isEmpty(selection)) ? "" : selection);
                            {
                                NetworkRequest request = new NetworkRequest(diffUpdateUrl, null, NetworkRequest.Method.GET, httpHeaders);
                                httpDiffUpdate = Network.doRequest(request).readResponse();
                            }

                            // fetchUpdate applies every section before returning the new version,
                            // so the counters below are written only after the data is in place.
                            // If a section throws, no counter is saved and the next run starts
                            // again from the old version.
                            int newDiffUpdateVersion = fetchUpdate(new JSONObject(httpDiffUpdate));

                            //save new config data into local database
                            if (updateVersion == 0) { //if all data
                                // After a first load from version 0, the three general counters
                                // take the new version and the per-user notification counter is
                                // reset to 0. The per-user request therefore starts from 0 the
                                // next time it runs.
                                saveToLocalConfig("currentVersionNetworkingUsers", String.valueOf(newDiffUpdateVersion));
                                saveToLocalConfig("currentVersionParticipants", String.valueOf(newDiffUpdateVersion));
                                saveToLocalConfig("currentVersionNotifications", String.valueOf(newDiffUpdateVersion));
                                saveToLocalConfig("currentVersionNotificationsForUser", String.valueOf(0));
                            } else {
                                saveToLocalConfig("currentVersionNetworkingUsers", String.valueOf(newDiffUpdateVersion));
                                saveToLocalConfig("currentVersionParticipants", String.valueOf(newDiffUpdateVersion));
                                saveToLocalConfig("currentVersionNotifications", String.valueOf(newDiffUpdateVersion));
                            }
                            // curVersion is written last. It is the value the next DIFF_UPDATE run
                            // reads into updateVersion and compares with the server version.
                            saveToLocalConfig("curVersion", String.valueOf(newDiffUpdateVersion));
                            break;
                        /*
                         add/update event to local database, download content pages for event
                         */
                        case PRIVATE_EVENT:

                            // Account-Code carries only this event's code, replacing nothing else
                            // in the map. The device registration below is sent with the same
                            // header.
                            httpHeaders.put("Account-Code", eventCode);
                            try {
                                // Always from version 0. Base .../update/ gives
                                // .../update/0/account?onlyPrivate=true.
                                diffUpdateUrl = String.format("%s%d%s", updateUrl, 0, "/account?onlyPrivate=true");
                                NetworkRequest request = new NetworkRequest(diffUpdateUrl, null, NetworkRequest.Method.GET, httpHeaders);
                                httpDiffUpdate = Network.doRequest(request).readResponse();
                                // A failure while fetching or applying the event returns a failure
                                // result directly, without reaching the outer catch. Sections
                                // applied before the failure stay written.
                                fetchEvent(new JSONObject(httpDiffUpdate));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                return new UpdateResult(false, 0); //error
                            }

                            // An event without content pages counts as failed. The device is not
                            // registered and no event row is written.
                            if (hasContentPageForEvent) {
                                //register device id for events
                                try {
                                    // Posts the push registration id from settings to the devices
                                    // endpoint, with the same headers, so the event's Account-Code
                                    // goes along. The response code is only logged, so any status
                                    // that does not throw counts as success.
                                    final String url = String.format("%s/account", ApiUrls.get(dbHelper, "mobile.svc/integration/devices"));
                                    final String deviceId = Settings.get().getString("GCM regId");
                                    NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
                                    JSONObject data = new JSONObject();
                                    data.put("deviceId", deviceId);
                                    request.setData(data.toString());
                                    NetworkResponse response = Network.doRequest(request);
                                    Log.i("PUSH", String.format("%d, deviceId: %s, eventCode: %s", response.getResponseCode(), deviceId, eventCode));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    return new UpdateResult(false, 0);
                                }

                                //mark this event as downloaded
                                EventModel selectedEvent = new EventModel();
                                // A new object is built instead of loading the stored row, so
                                // createOrUpdate writes an event row that has only the fields set
                                // here. eventId is the account id of the last content page
                                // fetched.
                                selectedEvent.setId(eventId);
                                selectedEvent.setCode(eventCode);
                                selectedEvent.setIsDownload(true);
                                selectedEvent.setFavorite(true);
                                selectedEvent.setIsPublic(false);
                                dbHelper.getEventsDAO().createOrUpdate(selectedEvent);
                            }

                            // isSuccess mirrors whether content pages arrived, and the account id
                            // goes back to the caller for the follow-up work.
                            return new UpdateResult(hasContentPageForEvent, eventId);
                        /*
                         add updates info for public event
                         */
                        case PUBLIC_EVENT:

                            // Public events use the same flow without the onlyPrivate filter and
                            // update the event row already stored, instead of writing a new one.
                            httpHeaders.put("Account-Code", eventCode);
                            try {
                                // Base .../update/ gives .../update/0/account.
                                diffUpdateUrl = String.format("%s%d%s", updateUrl, 0, "/account");
                                {
                                    NetworkRequest request = new NetworkRequest(diffUpdateUrl, null, NetworkRequest.Method.GET, httpHeaders);
                                    httpDiffUpdate = Network.doRequest(request).readResponse();
                                }
                                fetchEvent(new JSONObject(httpDiffUpdate));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                return new UpdateResult(false, 0); //error
                            }

                            if (hasContentPageForEvent) {
                                //register device id for events
                                try {
                                    final String url = String.format("%s/account", ApiUrls.get(dbHelper, "mobile.svc/integration/devices"));
                                    final String deviceId = Settings.get().getString("GCM regId");
                                    NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
                                    JSONObject data = new JSONObject();
                                    data.put("deviceId", deviceId);
                                    request.setData(data.toString());
                                    NetworkResponse response = Network.doRequest(request);
                                    Log.i("PUSH", String.format("%d, deviceId: %s, eventCode: %s", response.getResponseCode(), deviceId, eventCode));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    return new UpdateResult(false, 0);
                                }

                                //mark this event as downloaded
                                RuntimeExceptionDao<EventModel, Integer> eventsDAO = dbHelper.getEventsDAO();
                                // The event is looked up under the account id read from the
                                // content pages. Only its downloaded flag is changed, and its
                                // other stored fields are kept.
                                EventModel selectedEvent = eventsDAO.queryForId(eventId);
                                selectedEvent.setIsDownload(true);
                                eventsDAO.createOrUpdate(selectedEvent);
                            }

                            // Unlike the private branch, 0 is returned as the event id.
                            return new UpdateResult(hasContentPageForEvent, 0);
                    } //switch
                } //else
            } //updateOnlyConfig


        } catch (Exception e) {
            Log.e(DiffUpdateTask.class.getSimpleName(), "diff update error - " + e.getMessage());
            e.printStackTrace();
            return new UpdateResult(false, 0);
        }

        // Reached by config-only runs, single-module runs and completed DIFF_UPDATE runs.
        return new UpdateResult(true, 0);
    }

    /**
     * Replaces the stored server configuration. The table is cleared first, and every listed key
     * is written again with optString. A key missing from the response is therefore stored as an
     * empty string, except defaultLanguage and the two event dates, which have explicit fallbacks.
     * Afterwards FavoritesSendService is started, and the venue icon is downloaded when a link is
     * given. The config timestamp is saved by the caller, after this method returns.
     */
    private void fetchConfig(JSONObject result) {
        // Cleared before writing, so keys that the list below no longer writes do not survive from
        // an older config.
        dbHelper.deleteConfig();
        saveToConfig("imagesDefaultTouristicInfoId", result.optString("images.default-touristicinfos-id"));
        saveToConfig("imagesDefaultSchedulesId", result.optString("images.default-schedules-id"));
        saveToConfig("imagesDefaultContentPageId", result.optString("images.default-contentpageslocalized-id"));
        saveToConfig("imagesDefaultContentListId", result.optString("images.default-contentlists-id"));
        saveToConfig("imagesDefaultNewsId", result.optString("images.default-news-id"));
        saveToConfig("imagesDefaultFacilitiesId", result.optString("images.default-facilities-id"));
        saveToConfig("imagesDefaultNoveltiesId", result.optString("images.default-novelties-id"));
        saveToConfig("imagesDefaultSponsorsId", result.optString("images.default-sponsors-id"));
        saveToConfig("imagesDefaultExhibitorsId", result.optString("images.default-exhibitors-id"));
        saveToConfig("imagesDefaultAuctionsId", result.optString("images.default-actions-id"));
        saveToConfig("apiHost", result.optString("api.host"));
        saveToConfig("api.image-provider-ex", result.optString("api.image-provider-ex"));
        saveToConfig("eventCode", result.optString("api.eventCode"));
        saveToConfig("participantsContact", result.optString("api.ParticipantsContact"));
        saveToConfig("speakersContact", result.optString("api.speakersContact"));
        saveToConfig("usersContactEnabled", result.optString("api.usersContactEnabled"));
        saveToConfig("isUseCodeLogin", result.optString("api.isUseCodeLogin"));
        saveToConfig("mediaGalleryEnabled", result.optString("module.mediaGalleryEnabled"));
        saveToConfig("participantsCode", result.optString("api.participantspassword"));
        saveToConfig("appPassword", result.optString("api.password"));
        saveToConfig("displayExternalLoginOnStartUp", result.optString("api.displayloginpageonstartup"));
        saveToConfig("externalLoginMessageEN", result.optString("api.externalloginmessage.en"));
        saveToConfig("externalLoginMessageNL", result.optString("api.externalloginmessage.nl"));
        saveToConfig("externalLoginMessageFR", result.optString("api.externalloginmessage.fr"));
        saveToConfig("externalLoginMessageDE", result.optString("api.externalloginmessage.de"));
        saveToConfig("externalLoginErrorEN", result.optString("api.wrongexternallogin.en"));
        saveToConfig("externalLoginErrorNL", result.optString("api.wrongexternallogin.nl"));
        saveToConfig("externalLoginErrorFR", result.optString("api.wrongexternallogin.fr"));
        saveToConfig("externalLoginErrorDE", result.optString("api.wrongexternallogin.de"));
        saveToConfig("loginMessageEN", result.optString("api.loginmessage.en"));
        saveToConfig("loginMessageNL", result.optString("api.loginmessage.nl"));
        saveToConfig("loginMessageFR", result.optString("api.loginmessage.fr"));
        saveToConfig("loginMessageDE", result.optString("api.loginmessage.de"));
        saveToConfig("loginErrorEN", result.optString("api.wronglogin.en"));
        saveToConfig("loginErrorNL", result.optString("api.wronglogin.nl"));
        saveToConfig("loginErrorFR", result.optString("api.wronglogin.fr"));
        saveToConfig("loginErrorDE", result.optString("api.wronglogin.de"));
        saveToConfig("isBucketListButtonEnabled", result.optString("modules.enableBucketlistButton"));
        saveToConfig("timeLineTagsEnabled", result.optString("modules.timelineTagsEnabled"));
        saveToConfig("userProfileTagsEnabled", result.optString("modules.userProfileTagsEnabled"));
        saveToConfig("isBucketDueRequired", result.optString("__system_bucket_list_deadline_not_required"));
        saveToConfig("isBucketPrivateEnabled", result.optString("__system_bucket_list_private_enabled"));
        saveToConfig("externalFavoritesEnabled", result.optString("module.scheduleExternalFavoritesEnable"));
        saveToConfig("personalNewsEnabled", result.optString("module.personalNewsEnabled"));
        saveToConfig("externalSkipButtonEnabled", result.optString("api.externallogin.showskipbutton"));
        saveToConfig("externalRegisterButtonEnabled", result.optString("api.externallogin.showregisterbutton"));
        saveToConfig("rateScheduleHoursLimit", result.optString("api.schedulesRatingDaysLimit"));
        saveToConfig("urlScheduleHoursLimit", result.optString("api.schedulesUrlHoursLimit"));
        saveToConfig("scoreEnabled", result.optString("api.scoreEnabled"));
        saveToConfig("exhibitorsNavigationButtonEnabled", result.optString("modules.exhibitorsNavigationButtonEnabled"));
        saveToConfig("sharingEnabled", result.optString("modules.sharingEnabled"));
        saveToConfig("chatsTabEnabled", result.optString("module.chatsEnabled"));
        saveToConfig("inBeaconClientId", result.optString("api.inBeaconClientId"));
        saveToConfig("inBeaconClientSecret", result.optString("api.inBeaconClientSecret"));
        saveToConfig("inBeaconAuthorizationToken", result.optString("api.inBeaconAuthorizationToken"));
        saveToConfig("isExhibitorsNearByTabEnabled", result.optString("api.inBeaconNearExhibitorsEnable"));
        saveToConfig("isFacilityNearByTabEnabled", result.optString("api.inBeaconNearFacilitiesEnable"));
        saveToConfig("isVisitedNoveltyFunctionalityEnabled", result.optString("api.visitedNoveltyEnable"));
        saveToConfig("isShowNextNovelty", result.optString("api.showNextNovelty"));
        saveToConfig("twitterUrl", result.optString("sn.tweetSourceURL"));
        saveToConfig("twitterOfficialUrl", result.optString("sn.officialTweetSourceURL"));
        saveToConfig("facebookKey", result.optString("sn.facebook-android-key"));
        saveToConfig("facebookSecret", result.optString("sn.facebook-android-secret"));
        saveToConfig("twitterKey", result.optString("sn.twitter-android-key"));
        saveToConfig("twitterSecret", result.optString("sn.twitter-android-secret"));
        saveToConfig("hashTag", result.optString("sn.twitterHashTag"));
        saveToConfig("linkedinKey", result.optString("sn.linkedin-android-key"));
        saveToConfig("linkedinSecret", result.optString("sn.linkedin-android-secret"));
        saveToConfig("shareUrl", result.optString("sn.default-URL-for-sharing"));
        saveToConfig("twitterSharingCallback", result.optString("sn.twitter-sharing-callback"));
        saveToConfig("facebookSharingCallback", result.optString("sn.facebook-sharing-callback"));
        saveToConfig("linkedinSharingCallback", result.optString("sn.linkedin-sharing-callback"));
        saveToConfig("twitterUpdateInterval", result.optString("sn.twitterUpdateInterval"));
        saveToConfig("sponsorSortOrder", result.optString("categories.sponsors.order"));
        saveToConfig("newsSortOrder", result.optString("categories.news.order"));
        saveToConfig("programSortOrder", result.optString("categories.schedules.order"));
        saveToConfig("exhibSortOrder", result.optString("categories.exhibitors.order"));
        saveToConfig("speakersSortOrder", result.optString("categories.speakers.order"));
        saveToConfig("noveltySortOrder", result.optString("categories.novelty.order"));
        saveToConfig("facilitySortOrder", result.optString("categories.facility.order"));
        saveToConfig("touristSortOrder", result.optString("categories.touristInfo.order"));
        saveToConfig("participantsUsersSortOrder", result.optString("categories.participantsUsers.order"));
        saveToConfig("mapLatitude", result.optString("latitude"));
        saveToConfig("mapLongitude", result.optString("longitude"));
        saveToConfig("mapLatitudeDelta", result.optString("android-latitude-delta"));
        saveToConfig("mapLongitudeDelta", result.optString("android-longitude-delta"));
        saveToConfig("routeDestLatitude", result.optString("routeplanner.latitude"));
        saveToConfig("routeDestLongitude", result.optString("routeplanner.longitude"));
        saveToConfig("defaultFloorId", result.optString("fpb.defaultFloorID"));
        saveToConfig("calendarInitialTimeScale", result.optString("calendar.timeScaleLength"));
        saveToConfig("callNumber", result.optString("module.callNumber"));
        saveToConfig("webContainer1", result.optString("module.webContainer1"));
        saveToConfig("webContainer2", result.optString("module.webContainer2"));
        saveToConfig("webContainer3", result.optString("module.webContainer3"));
        saveToConfig("floorFacilityOrder", result.optString("module.facility1.order"));
        saveToConfig("floorScheduleOrder", result.optString("module.schedules.order"));
        saveToConfig("floorExhibitorsOrder", result.optString("module.exhibitors.order"));
        saveToConfig("floorSponsorsOrder", result.optString("module.sponsor.order"));
        saveToConfig("floorNoveltiesOrder", result.optString("module.novelties.order"));
        saveToConfig("floorUsersOrder", result.optString("module.users.order"));
        saveToConfig("scheduleRatingEnabled", result.optString("module.scheduleRatingEnabled"));
        saveToConfig("networkingInvitationsEnabled", result.optString("module.networkingInvitationsEnabled"));
        saveToConfig("networkingShowAllUsersEnabled", result.optString("module.networking.showAllUsersEnabled"));
        saveToConfig("scheduleTimelineLocationEnabled", result.optString("module.scheduleTimelineEnabled"));
        saveToConfig("scheduleCalendarView", result.optString("module.scheduleCalendarView"));
        saveToConfig("myScheduleCalendarView", result.optString("module.myScheduleCalendarView"));
        saveToConfig("newsHtmlDescriptionEnabled", result.optString("module.newsHTMLEnabled"));
        saveToConfig("externalSocialLoginEnabled", result.optString("login.isShowExternalSocialLogin"));
        saveToConfig("networkingEditableFields", result.optString("modules-networking-editable-fields"));
        saveToConfig("defaultLanguage", result.optString("default-language", "nl"));
        saveToConfig("eventsTimeZone", result.optString("event.eventsTimeZone"));
        // With explicit fallbacks, a response without event dates still stores non-empty date
        // strings for both keys.
        saveToConfig("eventDateStart", result.optString("event.dateStart","01-01-2000"));
        saveToConfig("eventDateEnd", result.optString("event.dateEnd","02-01-2000"));

        // Started on every config fetch that returned a body other than 304, after all config keys
        // are written.
        getContext().startService(new Intent(getContext(), FavoritesSendService.class));

        String mapVenueIcon = result.optString("map.venueicon");
        // The icon is downloaded only when a link is present. A failed download is only logged,
        // and the config already written stays in place.
        if (!TextUtils.isEmpty(mapVenueIcon)) {
            try {
                Network.downloadImage(ImageUtils.getMapVenueIcon(),
                        new NetworkRequest(mapVenueIcon));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveToConfig(String key, String value) {
        ConfigUnits.saveToConfig(dbHelper, key, value);
    }

    /**
     * Device-side counters, such as curVersion, the per-module versions and the connect message
     * ids, are written here instead of to the server configuration that fetchConfig rewrites.
     */
    private void saveToLocalConfig(String key, String value) {
        LocalConfigUnits.saveToConfig(dbHelper, key, value);
    }

    /**
     * Walks the sections array in order and hands each section to its fetch method by title.
     * Titles it does not know are skipped. Each section holds updated and deleted arrays, and the
     * fetch methods read both with getJSONArray, so a section missing either array throws and
     * aborts the pass. Returns last-version from the response, or 0 when it is absent.
     */
    private int fetchUpdate(JSONObject result) throws Exception {
        JSONArray sections = result.getJSONArray("sections");

        // Recorded before any section is applied, so the flag is set even when a later section
        // throws.
        isDiffUpdateSectionsEmpty = sections.length() == 0;

        // Held until the loop ends. If the response listed logos twice, only the last logos
        // section would be applied.
        JSONObject logos = null;

        for (int i = 0; i < sections.length(); i++) {
            JSONObject jsonObject = sections.getJSONObject(i);
            // A section without a title gets the empty default and matches none of the branches.
            String section = jsonObject.optString("title", "");
            if ("logos".equals(section)) {
                logos = jsonObject;
            } else if ("contentpages".equals(section)) {
                fetchContentPages(jsonObject);
            } else if ("floors".equals(section)) {
                fetchFloors(jsonObject);
            } else if ("sponsors".equals(section)) {
                fetchSponsors(jsonObject);
            } else if ("buildings".equals(section)) {
                fetchBuildings(jsonObject);
            } else if ("locations".equals(section)) {
                fetchLocations(jsonObject);
            } else if ("timelines".equals(section)) {
                fetchTimeLineLocations(jsonObject);
            } else if ("tags".equals(section)) {
                fetchTags(jsonObject);
            } else if ("tagsGroups".equals(section)) {
                fetchTagsGroups(jsonObject);
            } else if ("exhibitors".equals(section)) {
                fetchExhibitors(jsonObject);
            } else if ("news".equals(section)) {
                fetchNews(jsonObject);
            } else if ("schedules".equals(section)) {
                // false keeps each program's own isPrivate value, and leaves its favorite flag to
                // the stored row and the general flag.
                fetchPrograms(jsonObject, getContext(), dbHelper, false);
            } else if ("speakers".equals(section)) {
                fetchSpeakers(jsonObject);
            } else if ("participants".equals(section)) {
                fetchParticipants(jsonObject);
            } else if ("topics".equals(section)) {
                fetchProgramThemes(jsonObject);
            } else if ("actions".equals(section)) {
                fetchAuctions(jsonObject);
            } else if ("novelties".equals(section)) {
                fetchNovelties(jsonObject);
            } else if ("ranges".equals(section)) {
                fetchRanges(jsonObject);
            } else if ("categories".equals(section)) {
                fetchCategories(jsonObject);
            } else if ("map-icons".equals(section)) {
                fetchMapIcons(jsonObject);
            } else if ("touristic-info".equals(section)) {
                fetchTouristInfo(jsonObject);
            } else if ("geolocations".equals(section)) {
                fetchGeoLocations(jsonObject);
            } else if ("albums".equals(section)) {
                fetchAlbums(jsonObject);
            } else if ("albumsImages".equals(section)) {
                fetchAlbumsImages(jsonObject);
            } else if ("videoAlbums".equals(section)) {
                fetchVideoAlbums(jsonObject);
            } else if ("videoItems".equals(section)) {
                fetchVideoItems(jsonObject);
            } else if ("notifications".equals(section)) {
                fetchNotifications(jsonObject);
            } else if ("facilities".equals(section)) {
                fetchFacility(jsonObject);
            } else if ("contentlist".equals(section)) {
                fetchContentList(jsonObject);
            } else if ("fileEntitiesPdf".equals(section)) {
                fetchFileEntities(jsonObject);
            } else if ("sections".equals(section)) {
                fetchSections(jsonObject);
            } else if ("polls".equals(section)) {
                fetchPolls(jsonObject);
            } else if ("pollAnswers".equals(section)) {
                fetchPollAnswers(jsonObject);
            } else if ("networkingUsers".equals(section)) {
                // true selects the diff form, which takes the image id from logo-id and skips the
                // token and the photo download.
                fetchNetworkingUsers(getContext(), dbHelper, jsonObject, true);
            } else if ("localizedLabels".equals(section)) {
                fetchLabels(jsonObject);
            } else if ("beacon_actions".equals(section)) {
                fetchActions(jsonObject);
            } else if ("ratingCategories".equals(section)) {
                fetchRatings(jsonObject);
            } else if ("myContent".equals(section)) {
                fetchMyContent(jsonObject);
            } else if ("interactions".equals(section)) {
                fetchInteractions(jsonObject);
            }
        }

        // Logos are processed only after all other sections
        if (logos != null) {
            // Applied after the loop, so any database query inside fetchLogos, such as the
            // gallery-image check, sees the rows written by the other sections of this response.
            fetchLogos(logos, dbHelper);
        }

        // A missing last-version yields 0, and the callers store whatever comes back as the new
        // counter.
        final int lastVersion = result.optInt("last-version");

        return lastVersion;
    }

    /**
     * Applies the event-related sections in the order they arrive and ignores all others. Unlike
     * fetchUpdate, it handles logos in place instead of deferring them, and it does not set
     * isDiffUpdateSectionsEmpty. Its callers ignore the returned version.
     */
    private int fetchEvent(JSONObject result) throws Exception {
        JSONArray sections = result.getJSONArray("sections");

        for (int i = 0; i < sections.length(); i++) {
            JSONObject jsonObject = sections.getJSONObject(i);
            // optString without a default gives an empty string for a missing title, so such a
            // section matches none of the checks below.
            String section = jsonObject.optString("title");
            if ("contentpages".equals(section)) {
                fetchContentPages(jsonObject);
            }
            if ("schedules".equals(section)) {
                fetchPrograms(jsonObject, getContext(), dbHelper, false);
            }
            if ("logos".equals(section)) {
                // Applied at its position in the list, so the gallery check inside only sees
                // sections that came earlier in the response.
                fetchLogos(jsonObject, dbHelper);
            }
            if ("speakers".equals(section)) {
                fetchSpeakers(jsonObject);
            }
            if ("exhibitors".equals(section)) {
                fetchExhibitors(jsonObject);
            }
            if ("participants".equals(section)) {
                fetchParticipants(jsonObject);
            }
            if ("notifications".equals(section)) {
                fetchNotifications(jsonObject);
            }
            if ("contentlist".equals(section)) {
                fetchContentList(jsonObject);
            }
            if ("polls".equals(section)) {
                fetchPolls(jsonObject);
            }
            if ("pollAnswers".equals(section)) {
                fetchPollAnswers(jsonObject);
            }
            if ("myContent".equals(section)) {
                fetchMyContent(jsonObject);
            }
        }

        final int lastVersion = result.optInt("last-version");

        return lastVersion;
    }

    /**
     * Deletes and then upserts albums. Like every section handler here, it applies deletions
     * before updates, so an id listed in both arrays ends up stored. Albums carry no localization.
     * A deleted id that does not exist locally is a no-op.
     */
    private void fetchAlbums(JSONObject jsonObject) throws JSONException {
        // Both arrays are required. A section missing either one throws JSONException and ends the
        // update.
        JSONArray jsonArrayUpdated = jsonObject.getJSONArray("updated");
        JSONArray jsonArrayDeleted = jsonObject.getJSONArray("deleted");

        RuntimeExceptionDao<AlbumModel, Integer> albumsDAO = dbHelper.getAlbumsDAO();

        for (int i = 0; i < jsonArrayDeleted.length(); i++) {
            int id = jsonArrayDeleted.getInt(i);
            albumsDAO.deleteById(id);
        }

        for (int i = 0; i < jsonArrayUpdated.length(); i++) {
            // Each updated entry wraps its values in a fields object. An entry without it throws
            // JSONException.
            JSONObject albumData = jsonArrayUpdated.getJSONObject(i).getJSONObject("fields");

            AlbumModel model = new AlbumModel();
            model.setId(albumData.optInt("id"));
            model.setTitle(albumData.optString("title"));
            model.setOrder(albumData.optInt("order"));
            model.setImage(albumData.optInt("logo-id"));

            albumsDAO.createOrUpdate(model);
        }
    }

    /**
     * Same delete-then-upsert flow as fetchAlbums. album-id ties each image to its album row, and
     * logo-id is stored as the image reference.
     */
    private void fetchAlbumsImages(JSONObject jsonObject) throws JSONException {
        JSONArray jsonArrayUpdated = jsonObject.getJSONArray("updated");
        JSONArray jsonArrayDeleted = jsonObject.getJSONArray("deleted");

        RuntimeExceptionDao<AlbumImageModel, Integer> albumImages = dbHelper.getAlbumImageDAO();

        for (int i = 0; i < jsonArrayDeleted.length(); i++) {
            int id = jsonArrayDeleted.getInt(i);
            albumImages.deleteById(id);
        }

        for (int i = 0; i < jsonArrayUpdated.length(); i++) {
            JSONObject albumImageData = jsonArrayUpdated.getJSONObject(i).getJSONObject("fields");

            AlbumImageModel model = new AlbumImageModel();
            model.setId(albumImageData.optInt("id"));
            model.setOrder(albumImageData.optInt("order"));
            model.setAlbum(albumImageData.optInt("album-id"));
            model.setImage(albumImageData.optInt("logo-id"));

            albumImages.createOrUpdate(model);
        }

    }

    /**
     * Deletes the listed video albums together with their localizations, then rebuilds each
     * updated album and its per-locale titles before upserting the album row.
     */
    private void fetchVideoAlbums(JSONObject jsonObject) throws JSONException {
        JSONArray jsonArrayUpdated = jsonObject.getJSONArray("updated");
        JSONArray jsonArrayDeleted = jsonObject.getJSONArray("deleted");

        RuntimeExceptionDao<VideoAlbumModel, Integer> albumsDAO = dbHelper.getVideoAlbumDAO();

        for (int i = 0; i < jsonArrayDeleted.length(); i++) {
            int id = jsonArrayDeleted.getInt(i);
            albumsDAO.deleteById(id);
            removeLocalization(VideoAlbumLocalization.class, id);
        }

        for (int i = 0; i < jsonArrayUpdated.length(); i++) {
            JSONObject albumData = jsonArrayUpdated.getJSONObject(i).getJSONObject("fields");

            VideoAlbumModel model = new VideoAlbumModel();
            model.setId(albumData.optInt("id"));
            model.setOrder(albumData.optInt("order"));
            model.setImage(albumData.optInt("logo-id"));

            // Old localization rows are cleared even when the entry has no localization array,
            // because saveLocaLization below only runs when the array exists.
            removeLocalization(VideoAlbumLocalization.class, model.getId());

            if (albumData.has("localization")) {
                // One localization object per locale collects all fields for that language. For
                // example, title entries for en and fr give two rows, and a second en title
                // overwrites the first. A locale outside Global.availableLanguages is dropped.
                HashMap<String, VideoAlbumLocalization> localizations = new HashMap<>();
                JSONArray localizationsArray = albumData.getJSONArray("localization");
                for (int k = 0; k < localizationsArray.length(); k++) {
                    JSONObject locJSON = localizationsArray.getJSONObject(k);
                    String locale = locJSON.optString("locale");

                    if (!Global.availableLanguages.contains(locale)) {
                        continue;
                    }

                    VideoAlbumLocalization loc = localizations.get(locale);

                    if (loc == null) {
                        loc = new VideoAlbumLocalization();
                        loc.setOwnerId(model.getId());
                        loc.setLanguage(locale);
                        localizations.put(locale, loc);
                    }

                    String value = locJSON.optString("value");
                    String field = locJSON.optString("field");
                    if (field.equals("title")) {
                        loc.setTitle(value);
                    }
                }
                saveLocaLization(VideoAlbumLocalization.class, localizations.values(), model.getId());
            }

            albumsDAO.createOrUpdate(model);
        }
    }



	/**
	 * Same flow as fetchVideoAlbums for single videos. The link and the identifier come from the
	 * youtubeUrlLink and youtubeId keys, and videoAlbumId ties the item to its album.
	 */
	private void fetchVideoItems(JSONObject jObjServerUpdate) throws JSONException {
		JSONArray jUpdated = jObjServerUpdate.getJSONArray("updated");
		JSONArray jDeleted = jObjServerUpdate.getJSONArray("deleted");

		RuntimeExceptionDao<VideoItemModel, Integer> videoItemsDAO = dbHelper.getVideoItemDAO();
		for (int i = 0; i < jDeleted.length(); i++) {
			int id = jDeleted.getInt(i);
			videoItemsDAO.deleteById(id);
			removeLocalization(VideoItemLocalization.class, id);
		}

		for (int i = 0; i < jUpdated.length(); i++) {
			JSONObject jDataWrapper =  jUpdated.getJSONObject(i);
			JSONObject itemData = jDataWrapper.getJSONObject("fields");

			VideoItemModel model = new VideoItemModel();
			model.setId(itemData.optInt("id"));
			model.setLink(itemData.optString("youtubeUrlLink"));
			model.setIdentifier(itemData.optString("youtubeId"));
			model.setOrder(itemData.optInt("order"));
			model.setAlbum(itemData.optInt("videoAlbumId"));
			model.setImage(itemData.optInt("logo-id"));
			
			//if already exists then delete all localization
			removeLocalization(VideoItemLocalization.class,model.getId());
			//insert new one
			if(itemData.has("localization")){

				//each localization entry is set of this format: { "field": "<title>", "locale": "<en-gb>", "value": "<value>" } 
				HashMap<String,VideoItemLocalization> localizations = new HashMap<String, VideoItemLocalization>();
				JSONArray locArray = itemData.getJSONArray("localization");
				for(int j=0;j<locArray.length();j++){
					JSONObject fieldData = locArray.getJSONObject(j);
					String locale = fieldData.optString("locale");
					// Locales the app does not offer are skipped before any object is created, so
					// no empty row is stored for them.
					if(Global.availableLanguages.contains(locale)){
						VideoItemLocalization loc = localizations.get(locale);
						//if there is no object for this locale then create it
						if(loc == null){
							loc = new VideoItemLocalization();
							loc.setOwnerId(model.getId());
							loc.setLanguage(locale);
							localizations.put(locale,loc);
						}
						String value = fieldData.optString("value");
						String field = fieldData.optString("field");

						if(field.equals("title")){
							loc.setTitle(value);
						}
					}
				}

				// Saved before the item row itself. If a later step threw, the localization rows
				// would already be in place.
				saveLocaLization(VideoItemLocalization.class, localizations.values(),model.getId());
			}

			videoItemsDAO.createOrUpdate(model);
		}
	}

	/**
	 * Applies content-list rows. It creates missing submodules and maps the numeric type to a
	 * ContentType. Any deletion, or a submodule with action type 51, raises
	 * updateNavigationContentList so that onPostExecute sends the navigation broadcast.
	 */
	private void fetchContentList(JSONObject jSection) throws JSONException, ParseException {
		JSONArray jUpdated = jSection.getJSONArray("updated");
		JSONArray jDeleted = jSection.getJSONArray("deleted");



		RuntimeExceptionDao<ContentListModel, Integer> contListDAO = dbHelper.getContentListDao();
		RuntimeExceptionDao<SubmoduleModel, Integer> subModuleDAO = dbHelper.getSubModuleDAO();
		for (int i = 0; i < jDeleted.length(); i++) {
			int id = jDeleted.getInt(i);
			contListDAO.deleteById(id);

			removeLocalization(ContentListLocalization.class, id);
			// Raised for every deleted id, even one that was never stored locally.
			updateNavigationContentList = true;
		}

		for (int i = 0; i < jUpdated.length(); i++) {
			JSONObject jDataWrapper = jUpdated.getJSONObject(i);
			JSONObject jContListItem = jDataWrapper.getJSONObject("fields");

			ContentListModel model = new ContentListModel();
			model.setId(jContListItem.optInt("id"));
			model.setImage(jContListItem.optInt("logo-id"));
			model.setOrder(jContListItem.optInt("order"));
			model.setContent(jContListItem.optString("content"));
			model.setEventId(jContListItem.optInt("accountId", 0));
			model.setParentId(jContListItem.optInt("parentId", -1));
			int typeCode = jContListItem.optInt("type", 0);
			// The submodule row is only inserted when its id is new. createIfNotExists leaves an
			// existing row unchanged, including its action type, while the flag check below still
			// uses the incoming action type.
			if (jContListItem.has("submodule")) {
				JSONObject jSubmod = jContListItem.getJSONObject("submodule");
				//create submodule
				SubmoduleModel subModule = new SubmoduleModel();
				// The submodule id is required. A submodule object without id throws
				// JSONException, unlike the optional fields around it.
				subModule.setId(jSubmod.getInt("id"));
				int actionType = jSubmod.optInt("actionType", 0);
				subModule.setActionType(actionType);
				model.setSubmodule(subModule.getId());
				subModuleDAO.createIfNotExists(subModule);
				if(actionType == 51){
					updateNavigationContentList = true;
				}
			}

			// Codes 2 and 4 both map to CONTENT_PAGE. Any code outside 1 to 7, including the
			// default 0, leaves the model's default content type.
			switch (typeCode) {
				case 1:
					model.setContentType(ContentListModel.ContentType.WEB_CONTAINER);
					break;
				case 2:
					model.setContentType(ContentListModel.ContentType.CONTENT_PAGE);
					break;
				case 3:
					model.setContentType(ContentListModel.ContentType.MODULE);
					break;
				case 4:
					model.setContentType(ContentListModel.ContentType.CONTENT_PAGE);
					break;
				case 5:
					model.setContentType(ContentListModel.ContentType.SPECIAL);
					break;
				case 6:
					model.setContentType(ContentListModel.ContentType.CATEGORY);
					break;
				case 7:
					model.setContentType(ContentListModel.ContentType.DIVIDER);
					break;
			}

			//if already exists then delete all localization
			removeLocalization(ContentListLocalization.class, model.getId());

			if (jContListItem.has("localization")) {

				//each localization entry is set of this format: { "field": "<title>", "locale": "<en-gb>", "value": "<value>" }
				HashMap<String, ContentListLocalization> localizations = new HashMap<String, ContentListLocalization>();
				JSONArray locArray = jContListItem.getJSONArray("localization");
				for (int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);
					String locale = fieldData.optString("locale");
					if(Global.availableLanguages.contains(locale)){

						ContentListLocalization localization = localizations.get(locale);
						//if there is no object for this locale then create it
						if (localization == null) {
							localization = new ContentListLocalization();
							localization.setOwnerId(model.getId());
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}
						String value = fieldData.optString("value");
						String field = fieldData.optString("field");

						// Only the title field reaches the stored localization. Other field names
						// leave the row unchanged.
						if ("title".equals(field)) {
							localization.setTitle(value);
						} else if (!"brief-description".equals(field)) {
							if ("full-description".equals(field)) {

							}
						}
					}

				}

				saveLocaLization(ContentListLocalization.class, localizations.values(), model.getId());
			}

			contListDAO.createOrUpdate(model);
		}
	}

	/**
	 * Stores push notifications. The sent time is parsed to epoch milliseconds. Title and message
	 * come from the top level only when no localization array exists. The new flag is kept for
	 * rows already stored. Every row is tagged with updateNotificationsForUser.
	 */
	private void fetchNotifications(JSONObject jsonObject) throws JSONException, ParseException  {
		JSONArray jUpdated = jsonObject.getJSONArray("updated");
		JSONArray jDeleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<PushNotificationModel, Integer> notificationsDAO = dbHelper.getPushNotificationDao();
		for (int i = 0; i < jDeleted.length(); i++) {
			int id = jDeleted.getInt(i);
			notificationsDAO.deleteById(id);
			removeLocalization(PushNotificationsLocalization.class, id);
		}

		for (int i = 0; i < jUpdated.length(); i++) {
			JSONObject jDataWrapper = jUpdated.getJSONObject(i);
			JSONObject jData = jDataWrapper.getJSONObject("fields");
			

			int id = jData.optInt("id");

			PushNotificationModel model = new PushNotificationModel();
			model.setId(id);
			model.setEventId(jData.optInt("accountId", 0));
			// sentAtUtc must parse in the DateUtils.JSON format. A missing or malformed value
			// throws ParseException and ends the update.
			model.setTimeStamp(DateUtils.JSON.parse(jData.optString("sentAtUtc")).getTime());
			model.setContentData(jData.optString("value"));

			if(!jData.has("localization")){
				model.setTitle(jData.optString("title"));
				model.setMessage(jData.optString("message"));
			}

			// -1 is stored when the notification has no action type.
			model.setContentActionType(jData.optInt("actionType", -1));
			model.setForUser(this.updateNotificationsForUser);

			// A notification seen for the first time is marked new. An existing one keeps its
			// stored flag, so a server edit does not set it new again. If the query fails, the
			// error is logged and the model keeps its default.
			try {
				List<PushNotificationModel> models = notificationsDAO.queryBuilder().where().eq("_id", id).query();
				if (models.isEmpty()) {
					model.setIsNew(true);
				} else {
					model.setIsNew(models.get(0).isNew());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			//if already exists then delete all localization from old data
			removeLocalization(PushNotificationsLocalization.class,model.getId());

			//do the same as for content lists
			if (jData.has("localization")) {

				//each localization entry is set of this format: { "field": "<title>", "locale": "<en-gb>", "value": "<value>" }
				HashMap<String, PushNotificationsLocalization> localizations = new HashMap<String, PushNotificationsLocalization>();
				JSONArray locArray = jData.getJSONArray("localization");
				for (int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);
					String locale = fieldData.optString("locale");

					if(Global.availableLanguages.contains(locale)){
						PushNotificationsLocalization localization = localizations.get(locale);
						//if there is no object for this locale then create it
						if (localization == null) {
							localization = new PushNotificationsLocalization();
							localization.setOwnerId(id);
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}
						String value = fieldData.optString("value");
						String field = fieldData.optString("field");

						if (field.equals("title")) {
							localization.setTitle(value);
						} else if (field.equals("message")) {
							localization.setMessage(value);
						}
					}
				}

				// Rows are keyed by the notification id read above, the same id used for the
				// model.
				saveLocaLization(PushNotificationsLocalization.class, localizations.values(), id);
			}

			notificationsDAO.createOrUpdate(model);

		}
	}

	/**
	 * Topics carry only an id and a colour. The id is what fetchPrograms stores on each program
	 * from topic-id. Deletions remove only the topic row.
	 */
	private void fetchProgramThemes(JSONObject jSection) throws JSONException {
		JSONArray jUpdated = jSection.getJSONArray("updated");
		JSONArray jDeleted = jSection.getJSONArray("deleted");

		RuntimeExceptionDao<ProgramTheme, Integer> programThemeDAO = dbHelper.getProgramThemeDAO();
		for (int i = 0; i < jDeleted.length(); i++) {
			int id = jDeleted.getInt(i);
			programThemeDAO.deleteById(id);
		}

		for (int i = 0; i < jUpdated.length(); i++) {
			JSONObject jDataWrapper = jUpdated.getJSONObject(i);
			JSONObject jsonData = jDataWrapper.getJSONObject("fields");

			ProgramTheme theme = new ProgramTheme();
			theme.setColor(jsonData.optString("color-hex"));
			theme.setId(jsonData.optInt("id"));

			programThemeDAO.createOrUpdate(theme);
		}
	}

	/**
	 * Downloads and records images. Deleted ids are passed to ImageUtils.deleteImage. For updated
	 * ids the file is downloaded unless the id belongs to a gallery image, and the image row is
	 * saved. It takes the helper as a parameter and uses no task state.
	 */
	public static void fetchLogos(JSONObject jArrLogos,SQLiteDataHelper dbHelper) throws JSONException {
		JSONArray jUpdated = jArrLogos.getJSONArray("updated");
		JSONArray jDeleted = jArrLogos.getJSONArray("deleted");

		RuntimeExceptionDao<ImageModel, Integer> imageDAO = dbHelper.getImageDAO();
		for (int i = 0; i < jDeleted.length(); i++) {
			final int id = jDeleted.getInt(i);
			ImageUtils.deleteImage(id);
		}

		for (int i = 0; i < jUpdated.length(); i++) { 
			JSONObject jDataWrapper = jUpdated.getJSONObject(i);
			JSONObject jsonData = jDataWrapper.getJSONObject("fields"); 
			String imageUrl = jsonData.optString("link");
			// The id is required. A logo without it throws JSONException and ends the section,
			// whereas a failed download only skips that logo.
			int imageId = jsonData.getInt("id");
			ImageModel model = new ImageModel();
			model.setId(imageId);
			model.setUrl(imageUrl);
			model.setOriginalUrlColumn(jsonData.optString("originalLink"));
			// The download and the save share one try block. If the download throws, the row is
			// not written, and the loop goes on with the next image.
			try {
				//gallery images are not downloaded here, the model is saved either way
				if(!dbHelper.getPreparedQueries().isGalleryImage(imageId)){
					NetworkRequest req = new NetworkRequest(imageUrl);
					Network.downloadImage(ImageUtils.getImageFile(imageId), req);
				}//if

				imageDAO.createOrUpdate(model);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} // end for
	}

	/**
	 * Stores content pages with their tag links, formatted address and localized title and
	 * content. It also sets hasContentPageForEvent from the size of the updated array, and leaves
	 * this.eventId at the account id of the last page processed. Both values are read by the event
	 * branches.
	 */
	private void fetchContentPages(JSONObject jArrContentPages) throws JSONException, ParseException {
		JSONArray jUpdated = jArrContentPages.getJSONArray("updated");
		JSONArray jDeleted = jArrContentPages.getJSONArray("deleted");
		// Content-page tag links are stored and cleared under action type 1003, which separates
		// them from other modules' tag rows that have the same item id.
		int actionType = 1003;

		RuntimeExceptionDao<ContentPageModel, Integer> articlesDAO = dbHelper.getContentPagesDAO();
		RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();
		// Assigned from this call alone, so an empty updated array reports false even if pages
		// were stored earlier in the same pass.
		hasContentPageForEvent = jUpdated.length() != 0;

		for (int i = 0; i < jDeleted.length(); i++) {
			int id = jDeleted.getInt(i);
			articlesDAO.deleteById(id);
			removeLocalization(ContentPageLocalization.class, id);
			deleteTagsRelations(actionType, id, tagsRelationsDAO);
		}

		for (int i = 0; i < jUpdated.length(); i++) {
			JSONObject jDataWrapper = jUpdated.getJSONObject(i);
			JSONObject jsonData = jDataWrapper.getJSONObject("fields");

			ContentPageModel model = new ContentPageModel();
			final int eventId = jsonData.optInt("accountId", 0);
			// The page id is required (getInt), so an entry without it throws JSONException.
			int id = jsonData.getInt("id");
			model.setId(id);
			model.setCode(jsonData.optString("code"));
			model.setLinkedIn(jsonData.optString("linkedinUrl"));
			model.setTwitter(jsonData.optString("twitterUrl"));
			model.setFacebook(jsonData.optString("facebookUrl"));
			model.setPhone(jsonData.optString("phone"));
			model.setEmail(jsonData.optString("email"));
			model.setWebSite(jsonData.optString("websiteUrl"));
			model.setPdfUrl(jsonData.optString("pdfUrl"));
			model.setYoutube(jsonData.optString("youtube"));
			model.setImage(jsonData.optInt("logo-id", -1));
			model.setLocation(jsonData.optInt("locationId"));

			// address is required. An entry without an address object throws JSONException and
			// stops the section.
			JSONObject locData = jsonData.getJSONObject("address");

			model.setLongitude((float) locData.optDouble("longitude", 0));
			model.setLatitude((float) locData.optDouble("latitude", 0));

			// A missing order becomes Integer.MAX_VALUE.
			model.setOrder(jsonData.optInt("order", Integer.MAX_VALUE));
			model.setActionType(jsonData.optInt("actionType", 0));
			model.setEventId(eventId);
			model.setPrice(jsonData.optString("price"));
			model.setContactPerson(jsonData.optString("contactPerson"));
			model.setActionBarColor(jsonData.optString("actionBarColor"));
			model.setButtonsColor(jsonData.optString("buttonColor"));

			// Start and end times are parsed only when present. A value that does not parse throws
			// ParseException and ends the update.
			if (!jsonData.optString("startTimeUtc").isEmpty()) {
				model.setStartTime(DateUtils.getContentPagesUTC().parse(jsonData.optString("startTimeUtc")));
			}
			if (!jsonData.optString("endTimeUtc").isEmpty()) {
				model.setEndTime(DateUtils.getContentPagesUTC().parse(jsonData.optString("endTimeUtc")));
			}

			// Overwritten for every page, so after the loop it holds the last page's account id,
			// or 0 when that page had none.
			this.eventId = eventId;

			String street = locData.optString("street");
			String postalCode = locData.optString("postalCode");
			String city = locData.optString("city");
			String country = locData.optString("country");
			// Builds one address line from the non-empty parts. Street, postal code, city and
			// country give "Street 1 - 1000 - City, Country". Postal code and country alone give
			// "1000 , Country", which the replaceAll below turns into "1000, Country".
			String addressText = "";
			if (!street.isEmpty()) {
				addressText += street;
			}
			if (!postalCode.isEmpty()) {
				addressText += String.format(street.isEmpty() ? "%s " : " - %s ", postalCode);
			}
			if (!city.isEmpty()) {
				addressText += String.format((street.isEmpty() && postalCode.isEmpty()) ? "%s" : (postalCode.isEmpty() ? " - %s" : "- %s"), city);
			}
			if (!country.isEmpty()) {
				addressText += String.format((street.isEmpty() && postalCode.isEmpty() && city.isEmpty()) ? "%s" : ", %s", country);
			}

			model.setAddress(addressText.replaceAll(" ,", ","));

			// if already exists then delete all localization
			removeLocalization(ContentPageLocalization.class, model.getId());
			// Tag links are cleared and rebuilt for every updated page, so tags removed on the
			// server disappear locally.
			deleteTagsRelations(actionType, id, tagsRelationsDAO);
			fetchTagsRelations(actionType, id, jsonData, tagsRelationsDAO);

			if (jsonData.has("localization")) {

				// each localization entry is set of this format: { "field":
				// "<title>", "locale": "<en-gb>", "value": "<value>" }
				HashMap<String, ContentPageLocalization> localizations = new HashMap<String, ContentPageLocalization>();
				JSONArray locArray = jsonData.getJSONArray("localization");
				for (int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);
					String locale = fieldData.optString("locale");
					if(Global.availableLanguages.contains(locale)){
						ContentPageLocalization localization = localizations.get(locale);
						// if there is no object for this locale then create it
						if (localization == null) {
							localization = new ContentPageLocalization();
							localization.setOwnerId(model.getId());
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}
						String value = fieldData.optString("value");
						String field = fieldData.optString("field");

						if (field.equals("title")) {
							localization.setTitle(value);
						} else if (field.equals("description")) {
							localization.setContent(value); // description
						}
					}
				}
				saveLocaLization(ContentPageLocalization.class, localizations.values(), model.getId());
			}

			articlesDAO.createOrUpdate(model);
		} // end for
	}

	

	/**
	 * Stores floors and their map shapes. For each floor with a map link, the map page is
	 * downloaded and parsed: the image it names is saved to the floor's image file, and the parsed
	 * shapes replace the floor's old ones. Any failure in that step is logged and the floor is
	 * still saved, without new shapes.
	 */
	private void fetchFloors(JSONObject jSection) throws JSONException {
		JSONArray jUpdated = jSection.getJSONArray("updated");
		JSONArray jDeleted = jSection.getJSONArray("deleted");

		RuntimeExceptionDao<FloorModel, Integer> floorsDAO = dbHelper.getFloorsDAO();
		RuntimeExceptionDao<LocationMapShape, Integer> locationsMapShapesDAO = dbHelper.getLocationMapShapeDAO();

		for (int i = 0; i < jDeleted.length(); i++) {
			int id = jDeleted.getInt(i);
			floorsDAO.deleteById(id);
			removeLocalization(FloorLocalization.class, id);
			// Shapes are tied to floors through the floor column, so a deleted floor also loses
			// all its shapes.
			locationsMapShapesDAO.delete(locationsMapShapesDAO.queryForEq("floor", id));
		}

		for (int i = 0; i < jUpdated.length(); i++) {
			FloorModel model = new FloorModel();
			JSONObject jFloor = jUpdated.getJSONObject(i).getJSONObject("fields");
			model.setId(jFloor.optInt("id"));
			model.setBuilding(jFloor.optInt("building"));
			model.setOrder(jFloor.optInt("order", Integer.MAX_VALUE));
			model.setCode(jFloor.optString("code"));
			model.setMap(jFloor.optString("map"));
			model.setOverview(jFloor.optBoolean("isOverview", false));
			model.setMapScale((float) jFloor.optDouble("mapScale", 1));

			// delete all LocationMapShapes from current floor
			locationsMapShapesDAO.delete(locationsMapShapesDAO.queryForEq("floor", model.getId()));

			removeLocalization(FloorLocalization.class, model.getId());

			// A floor without a map keeps no shapes, since they were deleted just above.
			if (!TextUtils.isEmpty(model.getMap())) {
				try {
					NetworkRequest request = new NetworkRequest(model.getMap());
					// The map link is fetched as a page. FloorMapParser reads both the image link
					// and the shapes out of that page.
					String html = Network.doRequest(request).readResponse();
					FloorMapParser parser = new FloorMapParser(html);
					String imageUrl = parser.getImageLink();
					if (!TextUtils.isEmpty(imageUrl)) {
						File imageFile = ImageUtils.getImageFileForFloor(model.getId());
						Network.downloadImage(true, imageFile, new NetworkRequest(imageUrl));
					}

					// Shapes are built for this floor's id and written one by one, after the old
					// ones were removed.
					List<LocationMapShape> locationMapShapes = parser.getShapes(model.getId());
					for (LocationMapShape s : locationMapShapes) {						
						locationsMapShapesDAO.createOrUpdate(s);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// insert new localizations, if exists
			if (jFloor.has("localization")) {

				// each localization entry is set of this format: { "field": "<title>", "locale": "<en-gb>", "value": "<value>" }
				HashMap<String, FloorLocalization> localizations = new HashMap<String, FloorLocalization>();
				JSONArray locArray = jFloor.getJSONArray("localization");
				for (int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);
					String locale = fieldData.optString("locale");

					if(Global.availableLanguages.contains(locale)){

						FloorLocalization localization = localizations.get(locale);
						// if there is no object for this locale then create it
						if (localization == null) {
							localization = new FloorLocalization();
							localization.setOwnerId(model.getId());
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}
						String localizationValue = fieldData.optString("value");
						String field = fieldData.optString("field");

						if (field.equals("title")) {
							localization.setTitle(localizationValue);
						}
					}
				}

				saveLocaLization(FloorLocalization.class,localizations.values(), model.getId());
			}

			// create model in db
			floorsDAO.createOrUpdate(model);

		}
	}

    /**
     * Stores sponsors with their tag links, location links and localized title and descriptions.
     * For deleted and updated ids alike, the old links are removed before any new ones are added.
     */
    private void fetchSponsors(JSONObject jObject) throws JSONException {
        JSONArray       updatedItems    = jObject.getJSONArray("updated");
        JSONArray       deletedItems    = jObject.getJSONArray("deleted");
        int             i               = 0;
        JSONObject      fieldData;
        JSONObject      data;
        SponsorModel    fetchedItem;
        String          value;
        String          field;
        int itemId;

        RuntimeExceptionDao<TagsRelations, Integer>     tagsRelationsDao    = dbHelper.getTagsRelationsDAO();
        RuntimeExceptionDao<SponsorModel, Integer>      itemsDao            = dbHelper.getSponsorsDAO();
        RuntimeExceptionDao<ItemRelations, Integer>     itemRelationsDao    = dbHelper.getItemRelationsDAO();

        for (i = 0; i < deletedItems.length(); i ++) {
            itemId  = deletedItems.getInt(i);

            itemsDao.deleteById(itemId);
            removeLocalization(SponsorLocalization.class, itemId);
            deleteTagsRelations(6, itemId, tagsRelationsDao);
            // Item links are cleared with left type 6 and right type 3, the same pair under which
            // the locations array is stored below. A different pair here would leave the old links
            // in place.
            deleteItemRelations(6, 3, itemId, true, itemRelationsDao);
        }

        for (i = 0; i < updatedItems.length(); i ++) {
            data = updatedItems.getJSONObject(i);
            data = data.getJSONObject("fields");

            fetchedItem     = new SponsorModel();
            itemId          = data.optInt("id");

            fetchedItem.setId(itemId);
            fetchedItem.setPostAddress(data.optString("post-address"));
            fetchedItem.setShowOnHome(data.optBoolean("is-on-homescreen"));
            fetchedItem.setPhone(data.optString("phone"));
            fetchedItem.setEmail(data.optString("email"));
            fetchedItem.setSqNumber(data.optInt("homescreen-order"));
            fetchedItem.setWebsite(data.optString("web-site"));
            fetchedItem.setWebsite2(data.optString("web-site2"));
            fetchedItem.setWebsite3(data.optString("web-site3"));
            fetchedItem.setBillingAddress(data.optString("billing-address"));
            fetchedItem.setImage(data.optInt("logo-id"));
            fetchedItem.setIsOnList(data.optBoolean("is-on-list"));
            fetchedItem.setLinkedToDetails(data.optBoolean("isLinkToDetails"));
            fetchedItem.setCellPhone(data.optString("cellPhone"));
            fetchedItem.setFacebook(data.optString("facebookUrl"));
            fetchedItem.setTwitter(data.optString("twitterUrl"));
            fetchedItem.setLinkedInUrl(data.optString("linkedinUrl"));
            fetchedItem.setYoutube(data.optString("youtubeUrlLink"));
            fetchedItem.setBrochureLink(data.optString("broshureUrl"));
            fetchedItem.setContactPerson(data.optString("contactPerson"));

            deleteTagsRelations(6, itemId, tagsRelationsDao);
            removeLocalization(SponsorLocalization.class, itemId);
            deleteItemRelations(6, 3, itemId, true, itemRelationsDao);
            fetchTagsRelations(6, itemId, data, tagsRelationsDao);
            fetchItemRelationsFromArray("locations", 6, 3, itemId, data, true, itemRelationsDao);

            if (data.has("localization")) {
                HashMap<String, SponsorLocalization>    localizationMap = new HashMap<>();
                SponsorLocalization                     itemLocalization;
                JSONArray                               localizationArray;
                localizationArray   = data.getJSONArray("localization");

                for (int l = 0; l < localizationArray.length(); l ++) {
                    fieldData   = localizationArray.getJSONObject(l);
                    // value holds the locale here and is reused for the field value below, so the
                    // locale must be used before it is overwritten.
                    value       = fieldData.optString("locale");

                    if (Global.availableLanguages.contains(value)) {
                        itemLocalization    = localizationMap.get(value);

                        if (itemLocalization == null) {
                            itemLocalization = new SponsorLocalization();
                            itemLocalization.setOwnerId(itemId);
                            itemLocalization.setLanguage(value);
                            localizationMap.put(value, itemLocalization);
                        }

                        value   = fieldData.optString("value");
                        field   = fieldData.optString("field");

                        if (field.equals("title")) {
                            itemLocalization.setTitle(value);
                        } else if (field.equals("brief-description")) {
                            itemLocalization.setBriefDescription(value);
                        } else if (field.equals("full-description")) {
                            itemLocalization.setFullDescription(value);
                        }
                    }
                }

                saveLocaLization(SponsorLocalization.class, localizationMap.values(), itemId);
            }

            itemsDao.createOrUpdate(fetchedItem);
        }
    }

    /**
     * Stores buildings with order and coordinates, plus localized titles. Deleting a building also
     * removes its localization rows.
     */
    private void fetchBuildings(JSONObject jObject) throws JSONException {
        JSONArray updatedItems  = jObject.getJSONArray("updated");
        JSONArray deletedItems  = jObject.getJSONArray("deleted");
        int         i           = 0;
        JSONObject  data;
        JSONObject  fieldData;
        BuildingModel fetchedItem;
        BuildingLocalization itemLocalisation;
        String      value;
        String      field;
        int itemId;

        RuntimeExceptionDao<BuildingModel, Integer>   itemsDao        = dbHelper.getBuildingsDAO();

        for (i = 0; i < deletedItems.length(); i ++ ) {
            itemId  = deletedItems.getInt(i);

            itemsDao.deleteById(itemId);
            removeLocalization(BuildingLocalization.class, itemId);
        }

        for (i = 0; i < updatedItems.length(); i ++) {
            fetchedItem     = new BuildingModel();
            data            = updatedItems.getJSONObject(i);
            data            = data.getJSONObject("fields");

            fetchedItem.setId(data.optInt("id"));
            fetchedItem.setLongitude(data.optInt("longitude"));
            fetchedItem.setLatitude(data.optInt("latitude"));
            fetchedItem.setOrder(data.optInt("order"));

            removeLocalization(BuildingLocalization.class, fetchedItem.getId());

            if (data.has("localization")) {
                HashMap<String, BuildingLocalization>    localizationMap = new HashMap<>();
                JSONArray                                localizationArray;
                localizationArray   = data.getJSONArray("localization");

                for (int l = 0; l < localizationArray.length(); l ++) {
                    fieldData   = localizationArray.getJSONObject(l);
                    value       = fieldData.optString("locale");

                    if (Global.availableLanguages.contains(value)) {
                        itemLocalisation   = localizationMap.get(value);

                        if (itemLocalisation == null) {
                            itemLocalisation = new BuildingLocalization();
                            itemLocalisation.setOwnerId(fetchedItem.getId());
                            itemLocalisation.setLanguage(value);
                            localizationMap.put(value, itemLocalisation);
                        }

                        value   = fieldData.optString("value");
                        field   = fieldData.optString("field");

                        if (field.equals("title")) {
                            itemLocalisation.setTitle(value);
                        }
                    }
                }
                saveLocaLization(BuildingLocalization.class, localizationMap.values(), fetchedItem.getId());
            }
            itemsDao.createOrUpdate(fetchedItem);
        }
    }

    /**
     * Stores locations and their localized titles. The field name is read with getString, so an
     * entry without a field name throws JSONException and ends the section, whereas most other
     * handlers use optString there.
     */
    private void fetchLocations(JSONObject jObject) throws JSONException {
        JSONArray           updatedItems    = jObject.getJSONArray("updated");
        JSONArray           deletedItems    = jObject.getJSONArray("deleted");
        int                 i               = 0;
        JSONObject          fieldData;
        JSONObject          data;
        LocationModel       fetchedItem;
        LocationLocalization        itemLocalisation;
        String              value;
        String              field;
        int itemId;

        RuntimeExceptionDao<LocationModel, Integer>   itemsDao   = dbHelper.getLocationModelDAO();

        for (i = 0; i < deletedItems.length(); i ++) {
            itemId  = deletedItems.getInt(i);

            itemsDao.deleteById(itemId);
            removeLocalization(LocationLocalization.class, itemId);
        }

        for (i = 0; i < updatedItems.length(); i ++) {
            fetchedItem = new LocationModel();
            data        = updatedItems.getJSONObject(i);
            data        = data.getJSONObject("fields");

            fetchedItem.setFloor(data.optInt("floor"));
            fetchedItem.setId(data.optInt("id"));
            fetchedItem.setCode(data.optString("code"));
            // A missing order becomes Integer.MAX_VALUE. fictive and usedForMeetings are false
            // unless sent.
            fetchedItem.setOrder(data.optInt("order", Integer.MAX_VALUE));
            fetchedItem.setFictive(data.optBoolean("fictive", false));
            fetchedItem.setUsedForMeetings(data.optBoolean("usedForMeetings", false));

            removeLocalization(LocationLocalization.class, fetchedItem.getId());

            if (data.has("localization")) {
                HashMap<String, LocationLocalization>       localizationMap = new HashMap<>();
                JSONArray                                   localizationArray;
                localizationArray = data.getJSONArray("localization");

                for (int l = 0; l < localizationArray.length(); l ++) {
                    fieldData = localizationArray.getJSONObject(l);
                    value     = fieldData.optString("locale");

                    if (Global.availableLanguages.contains(value)) {
                        itemLocalisation = localizationMap.get(value);

                        if (itemLocalisation == null) {
                            itemLocalisation = new LocationLocalization();
                            itemLocalisation.setOwnerId(fetchedItem.getId());
                            itemLocalisation.setLanguage(value);
                            localizationMap.put(value, itemLocalisation);
                        }

                        value = fieldData.optString("value");
                        field = fieldData.getString("field");
                        if (field.equals("title")) {
                            itemLocalisation.setTitle(value);
                        }
                    }
                }

                saveLocaLization(LocationLocalization.class, localizationMap.values(), fetchedItem.getId());
            }

            itemsDao.createOrUpdate(fetchedItem);
        }
    }

    /**
     * Same flow as fetchLocations for timeline locations, with only id, order and localized
     * titles. Here too, an entry without a field name throws.
     */
    private void fetchTimeLineLocations(JSONObject jObject) throws JSONException {
        JSONArray                   updatedItems    = jObject.getJSONArray("updated");
        JSONArray                   deletedItems    = jObject.getJSONArray("deleted");
        TimeLineLocationModel       fetchedItem;
        TimeLineLocationLocalization        itemLocalization;
        JSONObject                      fieldData;
        JSONObject                      data;
        String                          value;
        String                          field;
        int                             i           = 0;
        int itemId;

        RuntimeExceptionDao<TimeLineLocationModel, Integer> itemsDao   = dbHelper.getTimeLineLocationsDAO();

        for (i = 0; i < deletedItems.length(); i ++) {
            itemId  = deletedItems.getInt(i);

            itemsDao.deleteById(itemId);
            removeLocalization(TimeLineLocationLocalization.class, itemId);
        }

        for (i = 0; i < updatedItems.length(); i ++) {
            fetchedItem = new TimeLineLocationModel();
            data        = updatedItems.getJSONObject(i);
            data        = data.getJSONObject("fields");

            fetchedItem.setId(data.optInt("id"));
            fetchedItem.setOrder(data.optInt("order", Integer.MAX_VALUE));

            removeLocalization(TimeLineLocationLocalization.class, fetchedItem.getId());

            if (data.has("localization")) {
                HashMap<String, TimeLineLocationLocalization>           localizationMap = new HashMap<>();
                JSONArray                                               localizationArray;
                localizationArray = data.getJSONArray("localization");

                for (int l = 0; l < localizationArray.length(); l ++) {
                    fieldData = localizationArray.getJSONObject(l);
                    value     = fieldData.optString("locale");

                    if (Global.availableLanguages.contains(value)) {
                        itemLocalization = localizationMap.get(value);

                        if (itemLocalization == null) {
                            itemLocalization = new TimeLineLocationLocalization();
                            itemLocalization.setOwnerId(fetchedItem.getId());
                            itemLocalization.setLanguage(value);
                            localizationMap.put(value, itemLocalization);
                        }

                        value = fieldData.optString("value");
                        field = fieldData.getString("field");
                        if (field.equals("title")) {
                            itemLocalization.setTitle(value);
                        }
                    }
                }

                saveLocaLization(TimeLineLocationLocalization.class, localizationMap.values(), fetchedItem.getId());
            }

            itemsDao.createOrUpdate(fetchedItem);
        }
    }

    /**
     * Stores tags with group, order and the andCondition flag, plus localized titles. The links
     * from items to tags are written separately, by fetchTagsRelations.
     */
    private void fetchTags(JSONObject jObject) throws JSONException {
        JSONArray           updatedItems    = jObject.getJSONArray("updated");
        JSONArray           deletedItems    = jObject.getJSONArray("deleted");
        int                 i               = 0;
        JSONObject          fieldData;
        JSONObject          data;
        String              value;
        String              field;
        TagModel            fetchedItem;
        TagsLocalization    itemLocalization;
        int itemId;

        RuntimeExceptionDao<TagModel, Integer> itemsDAO = dbHelper.getTagsDAO();

        for (i = 0; i < deletedItems.length(); i ++) {
            itemId  = deletedItems.getInt(i);

            itemsDAO.deleteById(itemId);
            removeLocalization(TagsLocalization.class, itemId);
        }

        for (i = 0; i < updatedItems.length(); i ++) {
            fetchedItem = new TagModel();
            data        = updatedItems.getJSONObject(i);
            data        = data.getJSONObject("fields");

            fetchedItem.setId(data.optInt("id"));
            fetchedItem.setSequenceNumber(data.optInt("order", Integer.MAX_VALUE));
            fetchedItem.setAndConditional(data.optBoolean("andCondition", false));
            fetchedItem.setGroupId(data.optInt("groupId"));

            removeLocalization(TagsLocalization.class, fetchedItem.getId());

            if (data.has("localization")) {
                HashMap<String, TagsLocalization>   localizationMap = new HashMap<>();
                JSONArray                           localizationArray;
                localizationArray = data.getJSONArray("localization");

                for (int l = 0; l < localizationArray.length(); l ++) {
                    fieldData       = localizationArray.getJSONObject(l);
                    value           = fieldData.optString("locale");

                    if (Global.availableLanguages.contains(value)) {
                        itemLocalization = localizationMap.get(value);

                        if (itemLocalization == null) {
                            itemLocalization = new TagsLocalization();
                            itemLocalization.setOwnerId(fetchedItem.getId());
                            itemLocalization.setLanguage(value);
                            localizationMap.put(value, itemLocalization);
                        }

                        value = fieldData.optString("value");
                        field = fieldData.getString("field");
                        if (field.equals("title")) {
                            itemLocalization.setTitle(value);
                        }
                    }
                }

                saveLocaLization(TagsLocalization.class, localizationMap.values(), fetchedItem.getId());
            }

            itemsDAO.createOrUpdate(fetchedItem);
        }
    }

    /**
     * Stores tag groups, their order and whether they apply to users or to the timeline, plus
     * localized titles.
     */
    private void fetchTagsGroups(JSONObject jObject) throws JSONException {
        JSONArray               updatedItems    = jObject.getJSONArray("updated");
        JSONArray               deletedItems    = jObject.getJSONArray("deleted");
        int                     i               = 0;
        JSONObject              fieldData;
        JSONObject              data;
        String                  value;
        String                  field;
        TagGroupModel            fetchedItem;
        TagGroupsLocalization    itemLocalization;
        int itemId;

        RuntimeExceptionDao<TagGroupModel, Integer> itemsDAO = dbHelper.getTagGroupsDAO();

        for (i = 0; i < deletedItems.length(); i ++) {
            itemId  = deletedItems.getInt(i);

            itemsDAO.deleteById(itemId);
            removeLocalization(TagGroupsLocalization.class, itemId);
        }


        for (i = 0; i < updatedItems.length(); i ++) {
            fetchedItem = new TagGroupModel();
            data        = updatedItems.getJSONObject(i);
            data        = data.getJSONObject("fields");

            fetchedItem.setId(data.optInt("id"));
            fetchedItem.setSequenceNumber(data.optInt("order", Integer.MAX_VALUE));
            fetchedItem.setForUser(data.optBoolean("userGroup", false));
            fetchedItem.setForTimeline(data.optBoolean("timelineGroup", false));

            removeLocalization(TagGroupsLocalization.class, fetchedItem.getId());

            if (data.has("localization")) {
                HashMap<String, TagGroupsLocalization>  localizationMap     = new HashMap<>();
                JSONArray                               localizationArray;
                localizationArray = data.getJSONArray("localization");

                for (int l = 0; l < localizationArray.length(); l ++) {
                    fieldData = localizationArray.getJSONObject(l);
                    value     = fieldData.optString("locale");

                    if (Global.availableLanguages.contains(value)) {
                        itemLocalization = localizationMap.get(value);

                        if (itemLocalization == null) {
                            itemLocalization = new TagGroupsLocalization();
                            itemLocalization.setOwnerId(fetchedItem.getId());
                            itemLocalization.setLanguage(value);
                            localizationMap.put(value, itemLocalization);
                        }

                        value = fieldData.optString("value");
                        field = fieldData.getString("field");
                        if (field.equals("title")) {
                            itemLocalization.setTitle(value);
                        }
                    }
                }

                saveLocaLization(TagGroupsLocalization.class, localizationMap.values(), fetchedItem.getId());
            }

            itemsDAO.createOrUpdate(fetchedItem);
        }
    }

    /**
     * Stores exhibitors with tags, four kinds of item links and localized texts, keeping the
     * locally set favorite flag. The four relation pairs cleared for a deleted or updated
     * exhibitor are exactly the pairs rebuilt from the speakers, users, facilities and locations
     * arrays.
     */
    private void fetchExhibitors(JSONObject jObject) throws JSONException {
        JSONArray           updatedItems    = jObject.getJSONArray("updated");
        JSONArray           deletedItems    = jObject.getJSONArray("deleted");
        int                 i               = 0;
        JSONObject          fieldData;
        JSONObject          data;
        String              value;
        String              field;
        ExhibitorModel      fetchedItem;
        ExhibitorLocalization itemLocalization;
        int itemId;

        RuntimeExceptionDao<ExhibitorModel, Integer>    itemsDAO            = dbHelper.getExhibitorsDAO();
        RuntimeExceptionDao<TagsRelations, Integer>     tagsRelationsDao    = dbHelper.getTagsRelationsDAO();
        RuntimeExceptionDao<ItemRelations, Integer>     itemRelationsDao    = dbHelper.getItemRelationsDAO();

        for (i = 0; i < deletedItems.length(); i ++) {
            itemId  = deletedItems.getInt(i);

            itemsDAO.deleteById(itemId);
            removeLocalization(ExhibitorLocalization.class, itemId);
            deleteTagsRelations(2, itemId, tagsRelationsDao);
            // Every right type used in the rebuild below is cleared here, so links removed on the
            // server do not remain.
            deleteItemRelations(2, 3, itemId, true, itemRelationsDao);
            deleteItemRelations(2, 4, itemId, true, itemRelationsDao);
            deleteItemRelations(2, 62, itemId, true, itemRelationsDao);
            deleteItemRelations(2, 29, itemId, true, itemRelationsDao);
        }

        for (i = 0; i < updatedItems.length(); i ++) {
            data        = updatedItems.getJSONObject(i);
            data        = data.getJSONObject("fields");

            fetchedItem = new ExhibitorModel();
            itemId      = data.optInt("id");

            fetchedItem.setId(itemId);
            fetchedItem.setAddress(data.optString("post-address"));
            fetchedItem.setPhone(data.optString("phone"));
            fetchedItem.setCellPhone(data.optString("cell_phone"));
            fetchedItem.setEmail(data.optString("email"));
            fetchedItem.setWebsite(data.optString("web-site"));
            fetchedItem.setWebsite2(data.optString("web-site2"));
            fetchedItem.setWebsite3(data.optString("web-site3"));
            fetchedItem.setImage(data.optInt("logo-id", -1));
            fetchedItem.setFacebook(data.optString("facebook_url"));
            fetchedItem.setTwitter(data.optString("twitter_url"));
            fetchedItem.setLinkedInUrl(data.optString("linkedinUrl"));
            fetchedItem.setYoutube(data.optString("youtubeUrlLink"));
            fetchedItem.setBrochureLink(data.optString("broshureUrl"));
            fetchedItem.setFaxNumber(data.optString("fax"));
            fetchedItem.setContactPerson(data.optString("contact_person"));
            fetchedItem.setLatitude((float)data.optDouble("latitude", 0));
            fetchedItem.setLongitude((float)data.optDouble("longitude", 0));
            fetchedItem.setIsInEvent(data.optBoolean("hasAccount"));
            fetchedItem.setEventId(data.optInt("accountId", 0));

            removeLocalization(ExhibitorLocalization.class, itemId);
            deleteTagsRelations(2, itemId, tagsRelationsDao);
            deleteItemRelations(2, 3, itemId, true, itemRelationsDao);
            deleteItemRelations(2, 4, itemId, true, itemRelationsDao);
            deleteItemRelations(2, 62, itemId, true, itemRelationsDao);
            deleteItemRelations(2, 29, itemId, true, itemRelationsDao);

            fetchTagsRelations(2, fetchedItem.getId(), data, tagsRelationsDao);
            // speakers, users and facilities arrive as objects but go through the plain-id helper
            // here. Each array element is read with getInt.
            fetchItemRelationsFromArray("speakers", 2, 4, itemId, data, true, itemRelationsDao);
            fetchItemRelationsFromArray("users", 2, 62, itemId, data, true, itemRelationsDao);
            fetchItemRelationsFromArray("facilities", 2, 29, itemId, data, true, itemRelationsDao);
            fetchItemRelationsFromArray("locations", 2, 3, itemId, data, true, itemRelationsDao);

            if (data.has("localization")) {
                HashMap<String, ExhibitorLocalization>  localisationMap = new HashMap<>();
                JSONArray                               localizationArray;
                localizationArray = data.getJSONArray("localization");

                for (int l = 0; l < localizationArray.length(); l ++) {
                    fieldData = localizationArray.getJSONObject(l);
                    value     = fieldData.optString("locale");

                    if (Global.availableLanguages.contains(value)) {
                        itemLocalization = localisationMap.get(value);

                        if (itemLocalization == null) {
                            itemLocalization = new ExhibitorLocalization();
                            itemLocalization.setOwnerId(itemId);
                            itemLocalization.setLanguage(value);
                            localisationMap.put(value, itemLocalization);
                        }

                        value     = fieldData.optString("value");
                        field     = fieldData.optString("field");

                        if (field.equals("title")) {
                            itemLocalization.setTitle(value);
                        } else if (field.equals("brief-description")) {
                            itemLocalization.setBriefDescription(value);
                        } else if (field.equals("full-description")) {
                            itemLocalization.setFullDescription(value);
                        }
                    }
                }

                saveLocaLization(ExhibitorLocalization.class, localisationMap.values(), itemId);
            }

            // Keep the favorite flag of the stored exhibitor
            fetchedItem.setFavorite(false);
            // The stored row is read before createOrUpdate replaces it. A new exhibitor starts as
            // not favorite.
            ExhibitorModel tmpItem = itemsDAO.queryForId(itemId);
            if (tmpItem != null)
                fetchedItem.setFavorite(tmpItem.isFavorite());

            itemsDAO.createOrUpdate(fetchedItem);
        }
    }

    /**
     * Stores news items with tags, submodule, PDFs and localized texts. The PDF ids linked before
     * the update are collected so that the files of PDFs that are no longer linked can be removed.
     * Both favorite flags are copied from the stored row.
     */
    private void fetchNews(JSONObject newsObject) throws JSONException, ParseException{
        JSONArray updated = newsObject.getJSONArray("updated");
        JSONArray deleted = newsObject.getJSONArray("deleted");

        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();
        RuntimeExceptionDao<NewsModel, Integer> newsDAO = dbHelper.getNewsDAO();
        RuntimeExceptionDao<SubmoduleModel, Integer> subModuleDAO = dbHelper.getSubModuleDAO();
        RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDAO = dbHelper.getPdfRelationsDao();

        // Shared by the whole section. fetchPdfRelations strikes out ids that are linked again and
        // deletes the files of the ids left over.
        List<Integer> pdfToDelete = new ArrayList<>();

        for(int i = 0; i < deleted.length(); i++){
            int value = deleted.getInt(i);

            newsDAO.deleteById(value);
            deleteTagsRelations(5, value, tagsRelationsDAO);
            removeLocalization(NewsLocalization.class,value);
            pdfToDelete.addAll(deletePdfRelations(5, value, pdfRelationsDAO));
        }

        for(int i = 0; i < updated.length(); i++){
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
            int newsId = data.optInt("id");

            // create a new news model
            NewsModel model = new NewsModel();
            model.setId(newsId);
            model.setImage(data.optInt("logo-id",-1));
            model.setTwitterLink(data.optString("link_for_twitter"));
            model.setYoutube(data.optString("youtubeUrlLink"));
            // date is required in the NEWS_FROM format. A missing or malformed date throws
            // ParseException and ends the update.
            model.setDate(DateUtils.NEWS_FROM.parse(data.optString("date")).getTime());

            // save pdf-relations
            pdfToDelete.addAll(deletePdfRelations(5, newsId, pdfRelationsDAO));
            fetchPdfRelations(getContext(), dbHelper,
                    5, newsId,
                    data, pdfRelationsDAO, pdfToDelete);

            // remove the tags for this news-item
            deleteTagsRelations(5, newsId, tagsRelationsDAO);

            removeLocalization(NewsLocalization.class, newsId);

            // The submodule row is only created when its id is new, as in fetchContentList.
            if(data.has("submodule")){
                JSONObject object = data.getJSONObject("submodule");
                SubmoduleModel subModule = new SubmoduleModel();
                subModule.setId(object.getInt("id"));
                subModule.setActionType(object.optInt("actionType", 0));
                model.setSubmodule(subModule.getId());
                subModuleDAO.createIfNotExists(subModule);
            }

            // fetch the tags
            fetchTagsRelations(5, newsId, data, tagsRelationsDAO);

            //localization
            if(data.has("localization")){
                HashMap<String, NewsLocalization> localizations = new HashMap<>();

                JSONArray locArray = data.getJSONArray("localization");
                for(int j = 0; j < locArray.length(); j++){
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if(Global.availableLanguages.contains(locale)){
                        // update the localization if it exists
                        NewsLocalization localization = localizations.get(locale);
                        // create it if it doesn't exist
                        if(localization == null){
                            localization = new NewsLocalization();
                            localization.setOwnerId(newsId);
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }

                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if(field.equals("title")){
                            localization.setTitle(value);
                        }else if(field.equals("brief-description")){
                            localization.setBriefDescription(value);
                        }else if(field.equals("full-description")){
                            localization.setFullDescription(value);
                        }
                    }
                }

                saveLocaLization(NewsLocalization.class, localizations.values(), newsId);
            }

            // make the model a favorite if it is one
            NewsModel favoriteModel = newsDAO.queryForId(newsId);
            // The favorite flag is copied together with whether the backend set it. A news item
            // that is not stored yet gets false for both.
            model.setFavorite(favoriteModel != null && favoriteModel.isFavorite(),
                    favoriteModel != null && favoriteModel.isFavoriteSetFromBackEnd());

            // finally update/create the model
            newsDAO.createOrUpdate(model);
        }
    }

    /**
     * Stores schedule entries with tags, PDFs, links to speakers, exhibitors and users, touristic
     * infos, sessions and localized texts. It is static and takes its context and helper as
     * parameters. isMeetings marks every entry as private, used for meetings and favorite.
     * Otherwise the favorite flag is carried from the stored row, or set for general entries that
     * were already stored.
     */
    public static void fetchPrograms(JSONObject programsObject, Context context, SQLiteDataHelper dbHelper, boolean isMeetings) throws JSONException, ParseException{
        JSONArray updated = programsObject.getJSONArray("updated");
        JSONArray deleted = programsObject.getJSONArray("deleted");

        RuntimeExceptionDao<ProgramModel, Integer> programsDAO = dbHelper.getProgramsDAO();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();
        RuntimeExceptionDao<ProgramSession, Integer> programSessionsDAO = dbHelper.getProgramSessionsDAO();
        RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDAO = dbHelper.getPdfRelationsDao();
        RuntimeExceptionDao<ProgramsTourists, Integer> programTouristsDAO = dbHelper.getProgramsTouristsDAO();
        RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = dbHelper.getItemRelationsDAO();

        List<Integer> pdfToDelete = new ArrayList<>();

        // delete the programs that needed to be deleted
        for(int i = 0; i < deleted.length(); i++){
            int value = deleted.getInt(i);

            programsDAO.deleteById(value);
            deleteTagsRelations(1, value, tagsRelationsDAO);
            deleteItemRelations(1, 4, value, true, itemRelationsDAO);
            deleteItemRelations(1, 2, value,true, itemRelationsDAO);
            deleteItemRelations(1, 62, value, true, itemRelationsDAO);
            // Program-tourist links are cleared here by the program column and in fetchTouristInfo
            // by the tourist column, so the table can be cleared from either side.
            programTouristsDAO.delete(programTouristsDAO.queryForEq("program", value));
            pdfToDelete.addAll(deletePdfRelations(1, value, pdfRelationsDAO));
            staticRemoveLocalization(dbHelper, ProgramLocalization.class, value);
        }

        for(int i = 0; i < updated.length(); i++){
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
            int id = data.optInt("id");

            ProgramModel model = new ProgramModel();
            model.setId(id);
            model.setOrganization(data.optString("organization"));
            model.setLocation(data.optInt("location-id"));
            model.setTimeLineLocation(data.optInt("timelineId"));
            model.setImage(data.optInt("logo-id", -1));
            model.setParticipants(data.optString("participants"));
            model.setSessionsEnabled(data.optBoolean("sessionsEnabled"));
            model.setGeneral(data.optBoolean("general"));
            model.setPrivate(isMeetings || data.optBoolean("isPrivate"));
            model.setIsUsedForMeetings(isMeetings);
            model.setRatingEnabled(data.optBoolean("ratingEnabled"));
            model.setTheme(data.optInt("topic-id", -1));
            // start-time and end-time must parse in the PROGRAMS format. A failure throws
            // ParseException and ends the update.
            model.setStartTime(DateUtils.PROGRAMS.parse(data.optString("start-time")));
            model.setEndTime(DateUtils.PROGRAMS.parse(data.optString("end-time")));
            model.setIsInEvent(data.optBoolean("hasAccount"));
            model.setEventId(data.optInt("accountId", 0));
            model.setVirtualUser(data.optInt("virtualUserId", 0));
            model.setUrl(data.optString("url"));
            model.setMoreInfoOption(data.optBoolean("moreInfoOption"));

            // State codes 0 to 2 map to the invitation states. Any other value leaves the model's
            // default state.
            switch (data.optInt("state", 0)){
                case 0:
                    model.setState(InvitationModel.State.UNKNOWN);
                    break;
                case 1:
                    model.setState(InvitationModel.State.ACCEPTED);
                    break;
                case 2:
                    model.setState(InvitationModel.State.DECLINED);
                    break;
            }

            // Every link table of this program is cleared before the rebuild, so the stored links
            // match the arrays of this entry.
            deleteTagsRelations(1, id, tagsRelationsDAO);
            deleteItemRelations(1, 4, id, true, itemRelationsDAO);
            deleteItemRelations(1, 2, id, true, itemRelationsDAO);
            deleteItemRelations(1, 62, id, true, itemRelationsDAO);
            programTouristsDAO.delete(programTouristsDAO.queryForEq("program", id));
            programSessionsDAO.delete(programSessionsDAO.queryForEq("program", id));
            staticRemoveLocalization(dbHelper, ProgramLocalization.class, id);
            pdfToDelete.addAll(deletePdfRelations(1, id, pdfRelationsDAO));

            // save pdf-relations
            fetchPdfRelations(context, dbHelper,
                    1, id,
                    data, pdfRelationsDAO, pdfToDelete);

            // tags
            fetchTagsRelations(1, id, data, tagsRelationsDAO);

            // speakers
            fetchItemRelations("speakers", 1, 4, id, data, true, itemRelationsDAO);

            // exhibitors
            fetchItemRelations("exhibitors", 1, 2, id, data, true, itemRelationsDAO);

            // participants
            fetchItemRelations("users", 1, 62, id, data, true, itemRelationsDAO);

            // fill in tourists
            if(data.has("touristicInfosA")) {
                // Each touristic-info entry gives the linked id and its order within this program.
                JSONArray tempArray = data.optJSONArray("touristicInfosA");
                for(int j = 0; j < tempArray.length(); j++){
                    ProgramsTourists pt = new ProgramsTourists();
                    JSONObject tempData = tempArray.getJSONObject(j);

                    pt.setProgram(id);
                    pt.setPerson(tempData.optInt("id"));
                    pt.setSequenceNumber(tempData.optInt("order"));

                    programTouristsDAO.createOrUpdate(pt);
                }
            }

            // sessions
            if(data.has("sessions")) {
                JSONArray tempArray = data.optJSONArray("sessions");
                for(int j = 0; j < tempArray.length(); j++){
                    ProgramSession ps = new ProgramSession();
                    ps.setProgram(id);
                    // sessions is a plain array of ids, unlike the object arrays above. Each id
                    // becomes one session row of this program.
                    ps.setSession(tempArray.getInt(j));

                    programSessionsDAO.createOrUpdate(ps);
                }
            }

            // localization
            if(data.has("localization")){
                HashMap<String, ProgramLocalization> localizations = new HashMap<>();

                JSONArray locArray = data.getJSONArray("localization");
                for(int j = 0; j < locArray.length(); j++){
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if(Global.availableLanguages.contains(locale)){
                        // update the localization if it exists
                        ProgramLocalization localization = localizations.get(locale);
                        // create it if it doesn't exist
                        if(localization == null){
                            localization = new ProgramLocalization();
                            localization.setOwnerId(id);
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }

                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if(field.equals("title")){
                            localization.setTitle(value);
                        }else if(field.equals("brief-description")){
                            localization.setBriefDescription(value);
                        }else if(field.equals("full-description")){
                            localization.setFullDescription(value);
                        }
                    }
                }

                staticSaveLocaLization(dbHelper, ProgramLocalization.class, localizations.values(), id);
            }

            // Local state is read before createOrUpdate replaces the row. A stored favorite with
            // rating 4 keeps both, while a stored rating of 0 is not copied and the model's
            // default stays.
            ProgramModel oldModel = programsDAO.queryForId(id);
            if(oldModel != null){
                // For a program already stored, meetings and general entries become favorites and
                // all others keep the stored flag. A general entry seen for the first time is not
                // made favorite here.
                model.setFavorite(isMeetings || model.isGeneral()|| oldModel.isFavorite());
                model.setMoreInfoOptionOn(oldModel.isMoreInfoOptionOn());

                if(oldModel.getRating() > 0){
                    model.setRating(oldModel.getRating());
                }
            }

            // Meetings become favorites whether or not they were stored before.
            if(isMeetings){
                model.setFavorite(true);
            }

            programsDAO.createOrUpdate(model);
        }
    }

    /**
     * Stores speakers with tags and localized names and descriptions, carrying over the favorite
     * flag. First and last names arrive only as firstname and lastname localization fields.
     */
    private void fetchSpeakers(JSONObject rootObject) throws JSONException{
        JSONArray updated = rootObject.getJSONArray("updated");
        JSONArray deleted = rootObject.getJSONArray("deleted");

        RuntimeExceptionDao<SpeakerModel, Integer> speakersDAO = dbHelper.getSpeakersDAO();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();

        // first delete the items with the specified id's
        for(int i = 0; i < deleted.length(); i++){
            int speakerId = deleted.getInt(i);
            speakersDAO.deleteById(speakerId);
            deleteTagsRelations(4, speakerId, tagsRelationsDAO);
            removeLocalization(SpeakerLocalization.class, speakerId);
        }

        for(int i = 0;i <  updated.length(); i++){
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");

            SpeakerModel model = new SpeakerModel();
            model.setPosition(data.optString("position"));
            model.setId(data.optInt("id"));
            // insertion falls back to an empty string when it is missing.
            model.setInsertion(data.optString("insertion", ""));
            model.setPhoneNumber(data.optString("phone"));
            model.setAddress(data.optString("address"));
            model.setEmail(data.optString("email"));
            model.setCompanyName(data.optString("company"));
            model.setWebsite(data.optString("web-site"));
            model.setTwitterUrl(data.optString("twitterUrl"));
            model.setLinkedinUrl(data.optString("linkedinUrl"));
            model.setImage(data.optInt("logo-id", -1));
            model.setNameTitle(data.optString("title"));
            model.setIsInEvent(data.optBoolean("hasAccount"));
            model.setEventId(data.optInt("accountId", 0));

            // remove & delete all possible localization-instances
            removeLocalization(SpeakerLocalization.class, model.getId());

            // delete the tags-relations for this speaker
            deleteTagsRelations(4, model.getId(), tagsRelationsDAO);

            //fetch the tags
            fetchTagsRelations(4, model.getId(), data, tagsRelationsDAO);

            // localization
            if(data.has("localization")){
                HashMap<String, SpeakerLocalization> localizations = new HashMap<>();

                JSONArray locArray = data.getJSONArray("localization");
                for(int j = 0; j < locArray.length(); j++){
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if(Global.availableLanguages.contains(locale)){
                        // update the localization if it exists
                        SpeakerLocalization localization = localizations.get(locale);
                        // create it if it doesn't exist
                        if(localization == null){
                            localization = new SpeakerLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }

                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if(field.equals("firstname")){
                            localization.setFirstName(value);
                        }else if(field.equals("lastname")){
                            localization.setLastName(value);
                        }else if(field.equals("brief-description")){
                            localization.setBriefDescription(value);
                        }else if(field.equals("full-description")){
                            localization.setFullDescription(value);
                        }
                    }
                }

                saveLocaLization(SpeakerLocalization.class, localizations.values(), model.getId());
            }

            // make the speaker a favorite speaker
            SpeakerModel favoriteModel = speakersDAO.queryForId(model.getId());
            // A speaker that is not stored yet starts as not favorite.
            model.setFavorite(favoriteModel != null && favoriteModel.isFavorite());

            // update or create the row-entry
            speakersDAO.createOrUpdate(model);
        }
    }


    /**
     * Same flow as fetchSpeakers for participants, but without tag links. The model also stores a
     * Facebook URL.
     */
    private void fetchParticipants(JSONObject rootObject) throws JSONException{
        JSONArray updated = rootObject.getJSONArray("updated");
        JSONArray deleted = rootObject.getJSONArray("deleted");

        RuntimeExceptionDao<ParticipantModel, Integer> participantsDAO = dbHelper.getParticipantsDAO();
        // first delete the items with the specified id's
        for(int i = 0; i < deleted.length(); i++){
            int participantId = deleted.getInt(i);
            participantsDAO.deleteById(participantId);
            removeLocalization(ParticipantLocalization.class, participantId);
        }

        for(int i = 0;i <  updated.length(); i++){
            JSONObject participantsData = updated.getJSONObject(i).getJSONObject("fields");
            ParticipantModel model = new ParticipantModel();

            model.setNameTitle(participantsData.optString("title"));
            model.setPosition(participantsData.optString("position"));
            model.setId(participantsData.optInt("id"));
            model.setInsertion(participantsData.optString("insertion", ""));
            model.setPhoneNumber(participantsData.optString("phone"));
            model.setAddress(participantsData.optString("address"));
            model.setEmail(participantsData.optString("email"));
            model.setCompanyName(participantsData.optString("company"));
            model.setWebsite(participantsData.optString("web-site"));
            model.setImage(participantsData.optInt("logo-id", -1));
            model.setTwitterUrl(participantsData.optString("twitterUrl"));
            model.setLinkedinUrl(participantsData.optString("linkedinUrl"));
            model.setFacebook(participantsData.optString("facebookUrl"));
            model.setIsInEvent(participantsData.optBoolean("hasAccount"));
            model.setEventId(participantsData.optInt("accountId", 0));

            // remove & delete all possible localization-instances
            removeLocalization(ParticipantLocalization.class, model.getId());

            if(participantsData.has("localization")){
                HashMap<String, ParticipantLocalization> localizations = new HashMap<>();

                JSONArray locArray = participantsData.getJSONArray("localization");
                for(int j = 0; j < locArray.length(); j++){
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if(Global.availableLanguages.contains(locale)){
                        // update the localization if it exists
                        ParticipantLocalization localization = localizations.get(locale);
                        // create it if it doesn't exist
                        if(localization == null){
                            localization = new ParticipantLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }

                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if(field.equals("firstname")){
                            localization.setFirstName(value);
                        }else if(field.equals("lastname")){
                            localization.setLastName(value);
                        }else if(field.equals("brief-description")){
                            localization.setBriefDescription(value);
                        }else if(field.equals("full-description")){
                            localization.setFullDescription(value);
                        }
                    }
                }

                saveLocaLization(ParticipantLocalization.class, localizations.values(), model.getId());
            }

            // make the participant a favorite participant
            ParticipantModel favoriteModel = participantsDAO.queryForId(model.getId());
            // A participant that is not stored yet starts as not favorite.
            model.setFavorite(favoriteModel != null && favoriteModel.isFavorite());

            participantsDAO.createOrUpdate(model);
        }
    }

    /**
     * Stores the items of the actions section with their exhibitor, facility and localized title
     * and description. The id is required (getInt), so an entry without it throws.
     */
    public void fetchAuctions(JSONObject rootObject) throws Exception{
        JSONArray updated = rootObject.getJSONArray("updated");
        JSONArray deleted = rootObject.getJSONArray("deleted");

        RuntimeExceptionDao<AuctionModel, Integer> auctionsDAO = dbHelper.getAuctionDAO();
        // first delete the items with the specified id's
        for(int i = 0; i < deleted.length(); i++){
            int auctionId = deleted.getInt(i);
            auctionsDAO.deleteById(auctionId);
            removeLocalization(AuctionLocalization.class, auctionId);
        }

        for(int i = 0; i < updated.length(); i++){
            AuctionModel model = new AuctionModel();

            JSONObject auctionData = updated.getJSONObject(i).getJSONObject("fields");
            model.setId(auctionData.getInt("id"));
            model.setImage(auctionData.optInt("logo-id"));
            model.setExhibitor(auctionData.optInt("exhibitorId"));
            model.setFacility(auctionData.optInt("facilityId"));

            // remove & delete all possible localization-instances
            removeLocalization(AuctionLocalization.class, model.getId());

            //localization
            if(auctionData.has("localization")){
                HashMap<String, AuctionLocalization> localizations = new HashMap<>();

                JSONArray locArray = auctionData.getJSONArray("localization");
                for(int j = 0; j < locArray.length(); j++){
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if(Global.availableLanguages.contains(locale)){
                        // update the localization if it exists
                        AuctionLocalization localization = localizations.get(locale);
                        // create it if it doesn't exist
                        if(localization == null){
                            localization = new AuctionLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }

                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if(field.equals("title")){
                            localization.setTitle(value);
                        }else if(field.equals("description")){
                            localization.setDescription(value);
                        }
                    }
                }

                saveLocaLization(AuctionLocalization.class, localizations.values(), model.getId());
            }


            auctionsDAO.createOrUpdate(model);
        }
    }

    /**
     * Stores novelties with tags, links to exhibitors, speakers, schedules and locations, and
     * localized texts, keeping the favorite and visited flags. The localization field names here
     * are briefDescription and fullDescription, not the hyphenated names used by sponsors and
     * news.
     */
    public void fetchNovelties(JSONObject jsonObject) throws Exception {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        int actionType = 13; // novelties module
        JSONObject data;
        RuntimeExceptionDao<NoveltiesModel, Integer> noveltiesDAO = dbHelper.getNoveltiesDAO();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();
        RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = dbHelper.getItemRelationsDAO();
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            noveltiesDAO.deleteById(id);
            removeLocalization(NoveltiesLocalization.class, id);
            deleteTagsRelations(actionType, id, tagsRelationsDAO);
            deleteItemRelations(actionType, 3, id, true, itemRelationsDAO);
            deleteItemRelations(actionType, 2, id, true, itemRelationsDAO);
            deleteItemRelations(actionType, 4, id, true, itemRelationsDAO);
            deleteItemRelations(actionType, 1, id, true, itemRelationsDAO);
        }
        for (int i = 0; i < updated.length(); i++) {
            data = updated.getJSONObject(i).getJSONObject("fields");
            NoveltiesModel model = new NoveltiesModel();
            int id = data.getInt("id");
            model.setId(id);
            model.setImage(data.optInt("logo-id"));
            model.setLink(data.optString("linkToJuryReport"));
            // ratingId ties the novelty to a range row. -1 is stored when there is none.
            model.setRange(data.optInt("ratingId", -1));
            model.setOrder(data.optInt("order"));
            model.setYoutube(data.optString("youtubeUrlLink"));

            removeLocalization(NoveltiesLocalization.class, id);
            deleteTagsRelations(actionType, id, tagsRelationsDAO);
            deleteItemRelations(actionType, 3, id, true, itemRelationsDAO);
            deleteItemRelations(actionType, 2, id, true, itemRelationsDAO);
            deleteItemRelations(actionType, 4, id, true, itemRelationsDAO);
            deleteItemRelations(actionType, 1, id, true, itemRelationsDAO);

            fetchTagsRelations(actionType, id, data, tagsRelationsDAO);
            fetchItemRelations("exhibitors", actionType, 2, id, data, true, itemRelationsDAO);
            fetchItemRelations("speakers", actionType, 4, id, data, true, itemRelationsDAO);
            fetchItemRelations("schedules", actionType, 1, id, data, true, itemRelationsDAO);
            // Locations come as a plain id array, while the other links come as objects with id
            // and order.
            fetchItemRelationsFromArray("locations", actionType, 3, id, data, true, itemRelationsDAO);

            if (data.has("localization")) {
                Map<String, NoveltiesLocalization> localizations = new HashMap<>();

                JSONArray locArray = data.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        NoveltiesLocalization nol = localizations.get(locale);
                        if (nol == null) {
                            nol = new NoveltiesLocalization();
                            nol.setOwnerId(id);
                            nol.setLanguage(locale);
                            localizations.put(locale, nol);
                        }

                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if (field.equals("title")) {
                            nol.setTitle(value);
                        } else if (field.equals("briefDescription")) {
                            nol.setBriefDescription(value);
                        } else if (field.equals("fullDescription")) {
                            nol.setFullDescription(value);
                        }
                    }
                }

                saveLocaLization(NoveltiesLocalization.class, localizations.values(), id);
            }

            // Visited is local state too and survives the update. A new novelty starts neither
            // favorite nor visited.
            NoveltiesModel favoriteModel = noveltiesDAO.queryForId(id);
            model.setFavorite(favoriteModel != null && favoriteModel.isFavorite());
            model.setVisited(favoriteModel != null && favoriteModel.isVisited());
            noveltiesDAO.createOrUpdate(model);
        }
    }

    /**
     * Stores ranges with their value and image, plus a localized alias that is read from the alias
     * field.
     */
    public void fetchRanges(JSONObject jsonObject) throws Exception {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<RangeModel, Integer> rangesDAO = dbHelper.getRangesDAO();
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            rangesDAO.deleteById(id);
            removeLocalization(RangeLocalization.class, id);
        }
        for (int i = 0; i < updated.length(); i++) {
            JSONObject rangesData = updated.getJSONObject(i).getJSONObject("fields");
            RangeModel model = new RangeModel();
            model.setId(rangesData.getInt("id"));
            model.setImage(rangesData.optInt("logo-id"));
            model.setValue(rangesData.optInt("value"));

            removeLocalization(RangeLocalization.class, model.getId());
            if (rangesData.has("localization")) {
                Map<String, RangeLocalization> localizations = new HashMap<>();
                JSONArray locArray = rangesData.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        RangeLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new RangeLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }

                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if (field.equals("alias")) {
                            localization.setAlias(value);
                        }
                    }
                }

                saveLocaLization(RangeLocalization.class, localizations.values(), model.getId());
            }

            rangesDAO.createOrUpdate(model);
        }
    }

    /**
     * Stores touristic info items with tags, PDFs, links to other touristic infos, links to
     * schedules and localized texts, keeping the favorite flag.
     */
    private void fetchTouristInfo(JSONObject jsonObject) throws JSONException {
        int actionType = 15; // touristic info module
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<TouristInfoModel, Integer> touristInfoDAO = dbHelper.getTouristDAO();
        RuntimeExceptionDao<ProgramsTourists, Integer> programTouristsDAO = dbHelper.getProgramsTouristsDAO();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();
        RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = dbHelper.getItemRelationsDAO();
        RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDAO = dbHelper.getPdfRelationsDao();
        List<Integer> pdfToDelete = new ArrayList<>();
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            touristInfoDAO.deleteById(id);
            removeLocalization(TouristicInfoLocalization.class, id);
            programTouristsDAO.delete(programTouristsDAO.queryForEq("tourist", id));
            deleteTagsRelations(actionType, id, tagsRelationsDAO);
            // The left and right types are equal, so deleteItemRelations removes the links where
            // this item sits on either side.
            deleteItemRelations(actionType, actionType, id, true, itemRelationsDAO);
            pdfToDelete.addAll(deletePdfRelations(15, id, pdfRelationsDAO));
        }
        for (int i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
            int id = data.optInt("id");
            TouristInfoModel model = new TouristInfoModel();
            model.setId(id);
            model.setOrder(data.optInt("order"));
            model.setImage(data.optInt("logo-id", -1));
            model.setMapIcon(data.optInt("mapIconId"));
            model.setWebSite(data.optString("website"));
            model.setEMail(data.optString("email"));
            model.setPhone(data.optString("phone"));
            model.setAddress(data.optString("address"));
            model.setLatitude((float) data.optDouble("latitude", 0));
            model.setLongitude((float) data.optDouble("longitude", 0));
            model.setYoutube(data.optString("youtubeUrlLink"));
            model.setPdfUrl(data.optString("pdfUrl"));
            model.setCategory(data.optInt("categoryId"));
            model.setAltitude(data.optInt("altitude", 0));
            // An item appears in the info list unless the flag says otherwise, and in the POI list
            // only when the flag is sent as true.
            model.setDisplayInInfoList(data.optBoolean("displayInInfoList", true));
            model.setDisplayInPoiList(data.optBoolean("displayInPoiList", false));
            model.setStatus(data.optInt("crowdStatus", 0));

            deleteTagsRelations(actionType, id, tagsRelationsDAO);
            deleteItemRelations(actionType, actionType, id, true, itemRelationsDAO);
            removeLocalization(TouristicInfoLocalization.class, model.getId());
            programTouristsDAO.delete(programTouristsDAO.queryForEq("tourist", model.getId()));
            pdfToDelete.addAll(deletePdfRelations(15, id, pdfRelationsDAO));

            fetchPdfRelations(getContext(), dbHelper, 15, id, data, pdfRelationsDAO, pdfToDelete);
            fetchTagsRelations(actionType, model.getId(), data, tagsRelationsDAO);
            // Links between touristic infos come from touristicInfosA, with this item on the left.
            fetchItemRelations("touristicInfosA", actionType, actionType, id, data, true, itemRelationsDAO);


            // The schedules linked here go into the same program-tourist table that fetchPrograms
            // fills from the program side. The order comes from each schedule entry.
            if (data.has("schedules")) {
                JSONArray tempArray = data.optJSONArray("schedules");
                ProgramsTourists pt;
                JSONObject object;
                for (int j = 0; j < tempArray.length(); j++) {
                    pt = new ProgramsTourists();
                    object = tempArray.getJSONObject(j);
                    pt.setProgram(object.optInt("id"));
                    pt.setPerson(model.getId());
                    pt.setSequenceNumber(object.optInt("order"));
                    programTouristsDAO.createOrUpdate(pt);
                }
            }

            if (data.has("localization")) {
                Map<String, TouristicInfoLocalization> localizations = new HashMap<>();

                JSONArray locArray = data.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        TouristicInfoLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new TouristicInfoLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }

                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if (field.equals("title")) {
                            localization.setTitle(value);
                        } else if (field.equals("briefDescription")) {
                            localization.setBriefDescription(value);
                        } else if (field.equals("fullDescription")) {
                            localization.setFullDescription(value);
                        }
                    }
                }
                saveLocaLization(TouristicInfoLocalization.class, localizations.values(), model.getId());
            }


            TouristInfoModel favoriteModel = touristInfoDAO.queryForId(model.getId());
            model.setFavorite(favoriteModel != null && favoriteModel.isFavorite());
            touristInfoDAO.createOrUpdate(model);

        }
    }

    /**
     * Stores categories with order, image and localized titles.
     */
    private void fetchCategories(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<CategoryModel, Integer> categoriesDAO = dbHelper.getCategoriesDAO();
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            categoriesDAO.deleteById(id);
            removeLocalization(CategoryLocalization.class, id);
        }
        for (int i = 0; i < updated.length(); i++) {
            JSONObject categoryData = updated.getJSONObject(i).getJSONObject("fields");
            CategoryModel model = new CategoryModel();
            model.setId(categoryData.optInt("id"));
            model.setOrder(categoryData.optInt("order"));
            model.setImage(categoryData.optInt("logo-id", -1));

            removeLocalization(CategoryLocalization.class, model.getId());
            if (categoryData.has("localization")) {
                Map<String, CategoryLocalization> localizations = new HashMap<>();
                JSONArray locArray = categoryData.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        CategoryLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new CategoryLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }

                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if (field.equals("title")) {
                            localization.setTitle(value);
                        }
                    }
                }

                saveLocaLization(CategoryLocalization.class, localizations.values(), model.getId());
            }

            categoriesDAO.createOrUpdate(model);
        }
    }

    /**
     * Stores map icons, which reference only an image. Deletions remove just the icon row.
     */
    private void fetchMapIcons(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<MapIconModel, Integer> mapIconsDAO = dbHelper.getMapIconsDAO();
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            mapIconsDAO.deleteById(id);
        }
        for (int i = 0; i < updated.length(); i++) {
            JSONObject mapIconData = updated.getJSONObject(i).getJSONObject("fields");
            MapIconModel model = new MapIconModel();
            model.setId(mapIconData.optInt("id"));
            model.setImage(mapIconData.optInt("logo-id"));
            mapIconsDAO.createOrUpdate(model);
        }
    }

    /**
     * Stores geolocations with coordinates, radius and the action id they refer to. Missing
     * numbers become 0.
     */
    private void fetchGeoLocations(JSONObject jObject) throws JSONException {
        JSONArray updated = jObject.getJSONArray("updated");
        JSONArray deleted = jObject.getJSONArray("deleted");
        RuntimeExceptionDao<GeoLocationModel, Integer> geoLocationsDAO = dbHelper.getGeoLocationsDAO();
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            geoLocationsDAO.deleteById(id);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
            GeoLocationModel model = new GeoLocationModel();
            int id = data.optInt("id");
            model.setId(id);
            model.setLongitude((float) data.optDouble("longitude", 0));
            model.setLatitude((float) data.optDouble("latitude", 0));
            model.setRadius(data.optInt("radius", 0));
            model.setActionId(data.optInt("action_id", 0));
            geoLocationsDAO.createOrUpdate(model);
        }
    }

    /**
     * Stores beacon actions and rebuilds their near-by links. For each module entry, every item id
     * becomes one ActionNearBy row carrying the module's action type.
     */
    private void fetchActions(JSONObject jObject) throws JSONException, SQLException {
        JSONArray updated = jObject.getJSONArray("updated");
        JSONArray deleted = jObject.getJSONArray("deleted");
        RuntimeExceptionDao<ActionModel, Integer> dao = dbHelper.getActionsDAO();
        RuntimeExceptionDao<ActionNearBy, Integer> nearBy = dbHelper.getActionNearByDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            dao.deleteById(id);
            DeleteBuilder<ActionNearBy, Integer> delete = nearBy.deleteBuilder();
            // The near-by rows of a deleted action are removed together with it.
            delete.where().in("actionId", id);
            delete.delete();
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
            ActionModel model = new ActionModel();
            int actionId = data.optInt("id");
            model.setId(actionId);
            model.setActionMessage(data.optString("actionMessage", ""));
            model.setActionTitle(data.optString("actionTitle", ""));
            // A missing actionUrl is stored as null, not as an empty string.
            model.setLink(data.optString("actionUrl", null));
            model.setContentPageId(data.optInt("contentPageId", -1));
            model.setRepeatable(data.optBoolean("isRepeatable"));
            model.setRepeatInterval(data.optInt("repeatInterval"));
            model.setNeedSaveNotificationToDb(data.optBoolean("displayInList"));
            model.setModuleActionType(data.optInt("moduleActionType", 0));
            model.setModuleItemId(data.optString("moduleItemId"));
            model.setActionType(ActionModel.ActionType.getActionTypeByIntValue(data.optInt("actionType", -1)));

            // Cleared for every updated action, so an action without a modules array ends up with
            // no near-by rows.
            DeleteBuilder<ActionNearBy, Integer> delete = nearBy.deleteBuilder();
            delete.where().in("actionId", actionId);
            delete.delete();

            if (data.has("modules")) {
                JSONArray modules = data.getJSONArray("modules");
                for (int j = 0; j < modules.length(); j++) {
                    JSONObject jsonObject = modules.getJSONObject(j);
                    // Each module entry gives one action type shared by all its item ids. For
                    // action 9, modules [{actionType 2, items [5, 6]}] give the rows (9, 2, 5) and
                    // (9, 2, 6).
                    int actionType = jsonObject.optInt("actionType");
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int k = 0; k < items.length(); k++) {
                        ActionNearBy actionNearBy = new ActionNearBy();
                        actionNearBy.setActionType(actionType);
                        actionNearBy.setActionId(actionId);
                        actionNearBy.setItemId(items.getInt(k));
                        nearBy.createOrUpdate(actionNearBy);
                    }

                }
            }
            dao.createOrUpdate(model);
        }
    }

    /**
     * Stores facilities with tags and localized texts. Facility tag links are kept under action
     * type 29.
     */
    private void fetchFacility(JSONObject jsonObj) throws JSONException {
        JSONArray updated = jsonObj.getJSONArray("updated");
        JSONArray deleted = jsonObj.getJSONArray("deleted");

        RuntimeExceptionDao<FacilityModel, Integer> facilitiesDAO = dbHelper.getFacilitiesDao();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            facilitiesDAO.deleteById(id);
            removeLocalization(FacilityLocalization.class, id);
            deleteTagsRelations(29, id, tagsRelationsDAO);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
            FacilityModel model = new FacilityModel();
            int id = data.optInt("id");
            model.setId(id);
            model.setImage(data.optInt("logo-id", -1));
            model.setCategory(data.optInt("categoryId"));
            model.setLocation(data.optInt("locationId"));
            model.setOrder(data.optInt("order"));
            model.setUrl(data.optString("url"));

            deleteTagsRelations(29, id, tagsRelationsDAO);
            removeLocalization(FacilityLocalization.class, model.getId());

            fetchTagsRelations(29, model.getId(), data, tagsRelationsDAO);

            if (data.has("localization")) {
                HashMap<String, FacilityLocalization> localizations = new HashMap<>();
                JSONArray localizationArray = data.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject fieldData = localizationArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        FacilityLocalization loc = localizations.get(locale);
                        if (loc == null) {
                            loc = new FacilityLocalization();
                            loc.setOwnerId(model.getId());
                            loc.setLanguage(locale);
                            localizations.put(locale, loc);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if ("title".equals(field)) {
                            loc.setTitle(value);
                        } else if ("briefDescription".equals(field)) {
                            loc.setBriefDescription(value);
                        } else if ("fullDescription".equals(field)) {
                            loc.setFullDescription(value);
                        }
                    }
                }
                saveLocaLization(FacilityLocalization.class, localizations.values(), model.getId());
            }
            facilitiesDAO.createOrUpdate(model);
        }
    }

    /**
     * Stores file entities and decides whether an already downloaded PDF has to be fetched again.
     * A deleted entity also loses its local PDF file.
     */
    private void fetchFileEntities(JSONObject jsonObj) throws JSONException {
        JSONArray updated = jsonObj.getJSONArray("updated");
        JSONArray deleted = jsonObj.getJSONArray("deleted");

        RuntimeExceptionDao<FileEntityModel, Integer> fileEntityDao = dbHelper.getFileEntityDao();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            fileEntityDao.deleteById(id);
            removeLocalization(FileEntityLocalization.class, id);
            FilesUtils.deletePdfFile(getContext(), id);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
            FileEntityModel model = new FileEntityModel();
            model.setId(data.optInt("id"));
            model.setLink(data.optString("link"));
            model.setCategory(data.optInt("categoryId"));
            removeLocalization(FileEntityLocalization.class, model.getId());

            if (data.has("localization")) {
                HashMap<String, FileEntityLocalization> localizations = new HashMap<>();
                JSONArray localizationArray = data.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject fieldData = localizationArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        FileEntityLocalization loc = localizations.get(locale);
                        if (loc == null) {
                            loc = new FileEntityLocalization();
                            loc.setOwnerId(model.getId());
                            loc.setLanguage(locale);
                            localizations.put(locale, loc);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if (field.equals("title")) {
                            loc.setTitle(value);
                        }
                    }
                }
                saveLocaLization(FileEntityLocalization.class, localizations.values(), model.getId());
            }
            // Only entities with a local PDF file get the flag from here. A stored link a.pdf and
            // a new link A.PDF compare equal, so the flag keeps its old value, while b.pdf sets it
            // to true. A flag that is already true stays true.
            FileEntityModel oldModel = fileEntityDao.queryForId(model.getId());
            if (oldModel != null && FilesUtils.isPdfFileExists(getContext(), model.getId())) {
                model.setIsNeedUpdate(oldModel.isNeedUpdate() ||
                        !oldModel.getLink().equalsIgnoreCase(model.getLink()));
            }
            fileEntityDao.createOrUpdate(model);
        }
    }

    /**
     * Stores sections with category, order and localized title and description.
     */
    private void fetchSections(JSONObject jsonObj) throws JSONException {
        JSONArray updated = jsonObj.getJSONArray("updated");
        JSONArray deleted = jsonObj.getJSONArray("deleted");

        RuntimeExceptionDao<SectionModel, Integer> sectionsDAO = dbHelper.getSectionsDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            sectionsDAO.deleteById(id);
            removeLocalization(SectionLocalization.class, id);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject object = updated.getJSONObject(i).getJSONObject("fields");
            SectionModel model = new SectionModel();
            model.setId(object.optInt("id"));
            model.setCategory(object.optInt("category"));
            model.setOrder(object.optInt("order", Integer.MAX_VALUE));

            removeLocalization(SectionLocalization.class, model.getId());

            if (object.has("localization")) {
                HashMap<String, SectionLocalization> localizations = new HashMap<>();
                JSONArray localizationArray = object.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject fieldData = localizationArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        SectionLocalization loc = localizations.get(locale);
                        if (loc == null) {
                            loc = new SectionLocalization();
                            loc.setOwnerId(model.getId());
                            loc.setLanguage(locale);
                            localizations.put(locale, loc);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if ("title".equals(field)) {
                            loc.setTitle(value);
                        } else if ("description".equals(field)) {
                            loc.setDescription(value);
                        }
                    }
                }
                saveLocaLization(SectionLocalization.class, localizations.values(), model.getId());
            }
            sectionsDAO.createOrUpdate(model);
        }
    }

    /**
     * Stores polls with their UTC start and end dates. Both must parse, or ParseException ends the
     * update.
     */
    private void fetchPolls(JSONObject jsonObject) throws JSONException, ParseException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");

        RuntimeExceptionDao<PollModel, Integer> pollsDAO = dbHelper.getPollDao();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            pollsDAO.deleteById(id);
            removeLocalization(PollLocalization.class, id);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject object = updated.getJSONObject(i).getJSONObject("fields");
            PollModel model = new PollModel();
            model.setId(object.optInt("id"));
            model.setStartDate(DateUtils.getUTCFormJSON().parse(object.optString("startUtc")));
            model.setEndDate(DateUtils.getUTCFormJSON().parse(object.optString("endUtc")));
            model.setOrder(object.optInt("order"));
            model.setIsInEvent(object.optBoolean("hasAccount"));
            model.setEventId(object.optInt("accountId", 0));
            // A missing seriesId or accountId is stored as 0.
            model.setSeriesId(object.optInt("seriesId", 0));

            removeLocalization(PollLocalization.class, model.getId());

            if (object.has("localization")) {
                HashMap<String, PollLocalization> localizations = new HashMap<>();
                JSONArray localizationArray = object.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject fieldData = localizationArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        PollLocalization loc = localizations.get(locale);
                        if (loc == null) {
                            loc = new PollLocalization();
                            loc.setOwnerId(model.getId());
                            loc.setLanguage(locale);
                            localizations.put(locale, loc);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if ("title".equals(field)) {
                            loc.setTitle(value);
                        } else if ("description".equals(field)) {
                            loc.setDescription(value);
                        } else if ("thankYouTitle".equals(field)) {
                            loc.setThanksTitle(value);
                        } else if ("thankYouDescription".equals(field)) {
                            loc.setThanksDescription(value);
                        }
                    }
                }
                saveLocaLization(PollLocalization.class, localizations.values(), model.getId());
            }
            pollsDAO.createOrUpdate(model);
        }
    }

    /**
     * Stores poll answers. The answer field becomes the localization title and detailedAnswer its
     * description.
     */
    private void fetchPollAnswers(JSONObject jsonObj) throws JSONException {
        JSONArray updated = jsonObj.getJSONArray("updated");
        JSONArray deleted = jsonObj.getJSONArray("deleted");

        RuntimeExceptionDao<PollAnswerModel, Integer> pollAnswersDAO = dbHelper.getPollAnswerDao();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            pollAnswersDAO.deleteById(id);
            removeLocalization(PollAnswerLocalization.class, id);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject object = updated.getJSONObject(i).getJSONObject("fields");
            PollAnswerModel model = new PollAnswerModel();
            model.setId(object.optInt("id"));
            model.setImage(object.optInt("logo-id", -1));
            model.setPoll(object.optInt("pollId"));
            model.setOrder(object.optInt("order"));

            removeLocalization(PollAnswerLocalization.class, model.getId());

            if (object.has("localization")) {
                HashMap<String, PollAnswerLocalization> localizations = new HashMap<>();
                JSONArray localizationArray = object.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject fieldData = localizationArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        PollAnswerLocalization loc = localizations.get(locale);
                        if (loc == null) {
                            loc = new PollAnswerLocalization();
                            loc.setOwnerId(model.getId());
                            loc.setLanguage(locale);
                            localizations.put(locale, loc);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if ("answer".equals(field)) {
                            loc.setTitle(value);
                        } else if ("detailedAnswer".equals(field)) {
                            loc.setDescription(value);
                        }
                    }
                }
                saveLocaLization(PollAnswerLocalization.class, localizations.values(), model.getId());
            }
            pollAnswersDAO.createOrUpdate(model);
        }
    }

    /**
     * Stores networking users with raw SQL inside one transaction, so a failure anywhere in the
     * section rolls all of it back. fromDiffUpdate chooses the form: the diff form takes logo-id
     * as the image id, and the other form also stores the token and downloads the photo. Rows are
     * written with CONFLICT_REPLACE, and the favorite flag is copied from the stored row.
     */
    public static void fetchNetworkingUsers(Context context, SQLiteDataHelper dbHelper, JSONObject jsonObj,
            boolean fromDiffUpdate) throws JSONException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Everything up to setTransactionSuccessful commits together. An exception skips that
        // call, and endTransaction then rolls the changes back.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            JSONArray updated = jsonObj.getJSONArray("updated");
            JSONArray deleted = jsonObj.getJSONArray("deleted");

            RuntimeExceptionDao<MMUserModel, Integer> dao = dbHelper.getMMUserDAO();

            // Resolved once before the loop and compared with every incoming user id.
            int currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);

            //delete old values
            if (deleted.length() > 0) {
                HashSet<Integer> userIds = new HashSet<>();
                for (int i = 0; i < deleted.length(); i++) {
                    userIds.add(deleted.getInt(i));
                }
                // Ids go through a set first, so each one is sent once. Deleted [4, 9, 4] is
                // joined to the two ids 4 and 9, in the set's order.
                String usersToDelete = TextUtils.join(", ", userIds);
                // The user rows, their localizations, their tag links under type 62 and their item
                // links with left type 2 and right type 62 (matched on the right side) are all
                // deleted by the joined list.
                dbHelper.deleteItems(usersToDelete, "MMUsers", "_id");
                dbHelper.deleteItems(usersToDelete, "MMUserLocalization", "owner");
                dbHelper.deleteTagsRelations(usersToDelete, 62);
                dbHelper.deleteItemRelations(2, 62, usersToDelete, false);
            }

            //clear localizations and relations of users that will be updated
            if (updated.length() > 0) {
                // Localizations and links of updated users are cleared in one batch before any row
                // is written, so links dropped on the server do not remain.
                HashSet<Integer> userIds = new HashSet<>();
                for (int i = 0; i < updated.length(); i++) {
                    JSONObject fields = updated.getJSONObject(i).getJSONObject("fields");
                    userIds.add(fields.optInt("id"));
                }
                String usersToDelete = TextUtils.join(", ", userIds);
                dbHelper.deleteItems(usersToDelete, "MMUserLocalization", "owner");
                dbHelper.deleteTagsRelations(usersToDelete, 62);
                dbHelper.deleteItemRelations(2, 62, usersToDelete, false);
            }

            for (int i = 0; i < updated.length(); i++) {
                JSONObject fields = updated.getJSONObject(i).getJSONObject("fields");
                int id = fields.optInt("id");
                // values is reused for every user. Each column is put again on every pass, so no
                // value carries over from the previous user.
                values.put("_id", id);
                values.put("full_name", fields.optString("name"));
                values.put("first_name", fields.optString("first-name"));
                values.put("last_name", fields.optString("last-name"));
                values.put("name_insertion", fields.optString("insertion"));
                values.put("title", fields.optString("title"));
                values.put("address", fields.optString("address"));
                values.put("sector", fields.optString("sector"));
                values.put("expertise", fields.optString("expertise"));
                values.put("expertiseShort", fields.optString("expertiseShort"));
                values.put("phone", fields.optString("phone"));
                values.put("web_site", fields.optString("web-site"));
                values.put("position", fields.optString("position"));
                values.put("company", fields.optString("company"));
                if (fromDiffUpdate) {
                    values.put("image", fields.optInt("logo-id"));
                } else {
                    // In this form jwt and photo-id are required. A missing one throws
                    // JSONException and rolls back the transaction.
                    Settings.get().putString("jwt", fields.getString("jwt"));
                    int imageId = fields.getInt("photo-id");
                    values.put("image", imageId);
                    String imageUrl = fields.optString("photo-url");
                    ContentValues irValues = new ContentValues();
                    irValues.put("_id", imageId);
                    irValues.put("url", imageUrl);
                    irValues.put("originalUrl", fields.optString("originalLogoLink"));
                    // A failed photo download is logged and the image row is skipped, but the user
                    // row is still written.
                    try {
                        NetworkRequest imageRequest = new NetworkRequest(imageUrl);
                        Network.downloadImage(ImageUtils.getImageFile(imageId), imageRequest);
                        db.insertWithOnConflict("images", null, irValues, SQLiteDatabase.CONFLICT_REPLACE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                values.put("location_id", fields.optInt("location-id"));
                values.put("hidden", fields.optBoolean("hidden", false));
                values.put("about", fields.optString("about"));
                values.put("industry", fields.optString("industry"));
                values.put("hasEmail", fields.optBoolean("hasEmail"));
                values.put("linkedInUrl", fields.optString("linkedin-url"));
                values.put("linkedInFullName", fields.optString("linkedinFullname"));
                values.put("linkedInId", fields.optString("linkedinId"));
                values.put("location", fields.optString("location"));
                values.put("twitterUrl", fields.optString("twitter-url"));
                values.put("facebookUrl", fields.optString("facebook-url"));
                values.put("googlePlusUrl", fields.optString("googleplusUrl"));
                values.put("description", fields.optString("description"));
                values.put("twitterScreenName", fields.optString("twitter-screen-name"));

                // These helper overloads write through the same database and open a nested
                // transaction, which commits only together with this outer one.
                fetchTagsRelations(62, id, fields, dbHelper);
                fetchItemRelationsFromArray("exhibitors",
                        2, 62, id, fields, false, dbHelper);
                // The flag that onPostExecute reads is set once the signed-in user's own row
                // arrives.
                if (currentUserId == id) {
                    Settings.get().putBoolean("networkingCurrentUserDownloaded", true);
                }
                MMUserModel oldModel = dao.queryForId(id);
                // Read through the DAO before the replace. A user who is not stored yet starts as
                // not favorite.
                values.put("favorite", oldModel != null && oldModel.isFavorite());
                db.insertWithOnConflict("MMUsers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores rating categories. Their titles go to the shared Localizations table under action
     * type 1004 instead of a per-type localization class.
     */
    private void fetchRatings(JSONObject jsonObj) throws JSONException {
        JSONArray updated = jsonObj.getJSONArray("updated");
        JSONArray deleted = jsonObj.getJSONArray("deleted");

        RuntimeExceptionDao<Ratings, Integer> dao = dbHelper.getRatingsDAO();
        RuntimeExceptionDao<Localizations, Integer> localizationsDao = dbHelper.getLocalizationsDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            dao.deleteById(id);
            deleteLocalizations(1004, id, localizationsDao);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
            int id = data.optInt("id");
            Ratings ratingsModel = new Ratings();
            ratingsModel.setOrder(data.optInt("order", Integer.MAX_VALUE));
            ratingsModel.setId(id);
            ratingsModel.setStarsCount(data.optInt("starsCount", 1));

            // Old rows are cleared first, because fetchLocalizations only writes rows and never
            // deletes any.
            deleteLocalizations(1004, id, localizationsDao);
            fetchLocalizations(1004, id, data, "title", null, localizationsDao);

            dao.createOrUpdate(ratingsModel);
        }
    }

    /**
     * Stores label texts. Deletions run as two bulk deletes over all listed ids, one for labels
     * and one for their localizations. For each updated label, the old localization rows are
     * deleted by owner, and the text field is stored per locale.
     */
    private void fetchLabels(JSONObject jObj) throws JSONException, SQLException {

        JSONArray updated = jObj.getJSONArray("updated");
        JSONArray deleted = jObj.getJSONArray("deleted");

        RuntimeExceptionDao<LabelsModel, Integer> labelsDAO = dbHelper.getLabelsDao();
        RuntimeExceptionDao<LabelsModelLocalization, Integer> localizationDao = dbHelper.getRuntimeExceptionDao(LabelsModelLocalization.class);
        if (deleted.length() > 0) {
            // The ids are boxed into an Integer array so they can be passed as the value list of
            // the IN clause.
            Integer[] toDel = new Integer[deleted.length()];
            for (int i = 0; i < toDel.length; i++) {
                toDel[i] = deleted.getInt(i);
            }

            DeleteBuilder<LabelsModel, Integer> delModel = labelsDAO.deleteBuilder();
            delModel.where().in("_id", (Object[]) toDel);
            delModel.delete();

            DeleteBuilder<LabelsModelLocalization, Integer> delLocalizations = localizationDao.deleteBuilder();
            delLocalizations.where().in("owner", (Object[]) toDel);
            delLocalizations.delete();
        }
        // loop over all labels that were updated
        for (int i = 0; i < updated.length(); i++) {
            JSONObject object = updated.getJSONObject(i).getJSONObject("fields");

            LabelsModel model = new LabelsModel();
            model.setId(object.optInt("id"));
            model.setImage(object.optInt("logo-id", -1));
            model.setKey(object.optString("key", ""));

            DeleteBuilder<LabelsModelLocalization, Integer> delLocalizations = localizationDao.deleteBuilder();
            // Cleared for every updated label, so a label without a localization array keeps no
            // texts.
            delLocalizations.where().eq("owner", model.getId());
            delLocalizations.delete();

            // localizations

            if (object.has("localization")) {
                HashMap<String, LabelsModelLocalization> localizations = new HashMap<>();
                JSONArray locArray = object.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) { // loop over localizations
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    // load the localization if we support the language
                    if (Global.availableLanguages.contains(locale)) {
                        // get or create the stored localization
                        LabelsModelLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new LabelsModelLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        // load the language specific field into the model
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if ("text".equals(field)) {
                            localization.setText(value);
                        }
                    }
                }
                for (LabelsModelLocalization loc : localizations.values()) {
                    localizationDao.createOrUpdate(loc);
                }
            }


            labelsDAO.createOrUpdate(model);
        }

    }

    /**
     * Stores my-content items, their localized titles, their links to other my-content items and
     * one optional link into a related module. It removes a downloaded PDF when the item's file
     * link is gone or has changed. The local isMy flag is carried over from the stored row.
     */
    private void fetchMyContent(JSONObject jsonObject) throws JSONException {
        int actionType = 71;
        // The module types that a my-content item can link into through its actionType and value
        // fields.
        int[] RELATED_MODULES = {4, 1, 2};
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");

        RuntimeExceptionDao<MyContent, Integer> dao = dbHelper.getMyContentDAO();
        RuntimeExceptionDao<Localizations, Integer> localizationsDao = dbHelper.getLocalizationsDAO();
        RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = dbHelper.getItemRelationsDAO();

        // my-content files are stored under their id offset by 1000000
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            // delete the item
            dao.deleteById(id);
            // delete the localizations
            deleteLocalizations(actionType, id, localizationsDao);
            // delete the item relations
            deleteItemRelations(actionType, actionType, id, true, itemRelationsDAO);
            // Links to all three related module types are cleared, so a link from a former
            // actionType does not remain.
            for (int type : RELATED_MODULES) {
                deleteItemRelations(actionType, type, id, true, itemRelationsDAO);
            }
            if (FilesUtils.isPdfFileExists(getContext(), 1000000 + id)) {
                // delete the pdf
                FilesUtils.deletePdfFile(getContext(), 1000000 + id);
            }
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
            int id = data.optInt("id");
            String url = data.optString("url");
            String fileUrl = data.optString("file");
            MyContent model = new MyContent();
            model.setId(id);
            model.setUrl(url);
            model.setFileUrl(fileUrl);
            model.setQrCode(data.optString("qrCode"));
            model.setInEvent(data.optBoolean("hasAccount"));
            model.setEventId(data.optInt("accountId", 0));
            model.setOrder(data.optInt("order", Integer.MAX_VALUE));
            // A stored file a.pdf with a new file b.pdf deletes the local copy, and so does an
            // empty new file link. With no stored row and a non-empty link, the copy is kept.
            if (FilesUtils.isPdfFileExists(getContext(), 1000000 + id)) {
                // check if the url matches
                MyContent oldModel = dao.queryForId(id);
                if (TextUtils.isEmpty(fileUrl)
                        || (oldModel != null
                        && !fileUrl.equals(oldModel.getFileUrl()))) {
                    FilesUtils.deletePdfFile(getContext(), 1000000 + id);
                }
            }
            deleteLocalizations(actionType, id, localizationsDao);
            deleteItemRelations(actionType, actionType, id, true, itemRelationsDAO);
            for (int type : RELATED_MODULES) {
                deleteItemRelations(actionType, type, id, true, itemRelationsDAO);
            }
            // localizations
            fetchLocalizations(actionType, id, data, "title", null, localizationsDao);

            // Links between my-content items are stored with this item on the left and the same
            // action type on both sides.
            fetchItemRelations("myContent", actionType, actionType, id, data, true, itemRelationsDAO);
            //read the item relations to the drawer sections
            if (data.has("actionType")) {
                // actionType is read as a string and parsed. A non-numeric actionType, or a
                // non-numeric value when a link is made, throws NumberFormatException, which ends
                // the update.
                int rightActionType = Integer.valueOf(data.getString("actionType"));
                for (int type : RELATED_MODULES) {
                    // Only a type listed in RELATED_MODULES creates a link. Any other action type
                    // is ignored.
                    if (type == rightActionType) {
                        ItemRelations ir = new ItemRelations();
                        ir.setLeftItemId(id);
                        ir.setRightItemId(Integer.valueOf(data.optString("value")));
                        ir.setLeftActionType(actionType);
                        ir.setRightActionType(type);
                        itemRelationsDAO.createOrUpdate(ir);
                        break;
                    }
                }
            }

            MyContent oldModel = dao.queryForId(id);
            // isMy is local state. A new item starts without it.
            model.setMy(oldModel != null && oldModel.isMy());

            dao.createOrUpdate(model);
        }


    }

    /**
     * Stores interactions with url and code, plus localized titles in the shared Localizations
     * table under action type 73.
     */
    private void fetchInteractions(JSONObject jsonObject) throws JSONException {
        int actionType = 73;
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");

        RuntimeExceptionDao<InteractionModel, Integer> dao = dbHelper.getInteractionsDAO();
        RuntimeExceptionDao<Localizations, Integer> localizationsDao = dbHelper.getLocalizationsDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            // delete the item
            dao.deleteById(id);
            // delete the localizations
            deleteLocalizations(actionType, id, localizationsDao);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
            int id = data.optInt("id");
            InteractionModel model = new InteractionModel();
            model.setId(id);
            model.setUrl(data.optString("url"));
            model.setCode(data.optString("code"));
            deleteLocalizations(actionType, id, localizationsDao);
            fetchLocalizations(actionType, id, data, "title", null, localizationsDao);

            dao.createOrUpdate(model);
        }

    }


    /**
     * Adds one TagsRelations row per entry of the tags array, keyed by action type and item id. It
     * only adds rows, so callers clear the old ones first with deleteTagsRelations. Data without
     * tags adds nothing.
     */
    public static void fetchTagsRelations(int actionType, int itemId, JSONObject data, RuntimeExceptionDao<TagsRelations, Integer> relationsDAO) throws JSONException {
        if (data.has("tags")) {
            JSONArray tags = data.getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tagData = tags.getJSONObject(i);

                TagsRelations tg = new TagsRelations();
                tg.setOrder(tagData.optInt("order", 0));
                tg.setItemId(itemId);
                tg.setTagId(tagData.optInt("id"));
                tg.setActionType(actionType);
                relationsDAO.createOrUpdate(tg);
            }
        }
    }

    /**
     * Raw SQL variant of the DAO method, used by fetchNetworkingUsers inside its transaction. Rows
     * go in with CONFLICT_REPLACE, and the ContentValues object is reused because every column is
     * put again on each pass.
     */
    public static void fetchTagsRelations(int actionType, int itemId, JSONObject data, SQLiteDataHelper helper) throws JSONException {
        if (data.has("tags")) {
            JSONArray tags = data.getJSONArray("tags");
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues contentValues = new ContentValues();
                for (int i = 0; i < tags.length(); i++) {
                    JSONObject tagData = tags.getJSONObject(i);
                    contentValues.put("ord", tagData.optInt("order", 0));
                    contentValues.put("itemId", itemId);
                    contentValues.put("tagId", tagData.optInt("id"));
                    contentValues.put("actionType", actionType);

                    db.insertWithOnConflict("TagsRelations", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Removes every tag link of one item for one action type. A failing delete is only logged.
     */
    public static void deleteTagsRelations(int actionType, int itemId, RuntimeExceptionDao<TagsRelations, Integer> relationsDAO) {
        try {
            DeleteBuilder<TagsRelations, Integer> builder = relationsDAO.deleteBuilder();
            // in with a single value acts as an equality test on itemId.
            builder.where().in("itemId", itemId).and().eq("actionType", actionType);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates or updates the item relations listed in a section of the item data.
     *
     * @param sectionName     the key of the relations array in the data
     * @param actionType      the left action type of the relations
     * @param rightActionType the right action type of the relations
     * @param itemId          the identifier of the item we are working on
     * @param data            the item we pull the relations from
     * @param leftToRight     whether the item is the left side of the relations
     */
    private static void fetchItemRelations(String sectionName, int actionType, int rightActionType,
                                           int itemId, JSONObject data, boolean leftToRight,
                                           RuntimeExceptionDao<ItemRelations, Integer> dao) throws JSONException {
        // A missing section adds nothing. The entries are objects whose id and order fill the
        // link, and leftToRight chooses which side the item takes.
        if (data.has(sectionName)) {
            JSONArray relations = data.getJSONArray(sectionName);
            for (int i = 0; i < relations.length(); i++) {
                JSONObject relationData = relations.getJSONObject(i);

                ItemRelations ir = new ItemRelations();
                ir.setOrder(relationData.optInt("order", 0));
                if (leftToRight) {
                    ir.setLeftItemId(itemId);
                    ir.setRightItemId(relationData.optInt("id"));
                } else {
                    ir.setLeftItemId(relationData.optInt("id"));
                    ir.setRightItemId(itemId);
                }
                ir.setLeftActionType(actionType);
                ir.setRightActionType(rightActionType);
                dao.createOrUpdate(ir);
            }
        }
    }

    /**
     * Variant for arrays of plain ids, so no order is stored. With leftToRight the item goes on
     * the left and each array id on the right; otherwise the sides are swapped.
     */
    private static void fetchItemRelationsFromArray(String sectionName, int actionType, int rightActionType,
                                                    int itemId, JSONObject data, boolean leftToRight,
                                                    RuntimeExceptionDao<ItemRelations, Integer> relationsDAO) throws JSONException {
        if (data.has(sectionName)) {
            JSONArray relations = data.getJSONArray(sectionName);
            for (int i = 0; i < relations.length(); i++) {
                ItemRelations ir = new ItemRelations();
                if (leftToRight) {
                    ir.setLeftItemId(itemId);
                    ir.setRightItemId(relations.getInt(i));
                } else {
                    ir.setLeftItemId(relations.getInt(i));
                    ir.setRightItemId(itemId);
                }
                ir.setLeftActionType(actionType);
                ir.setRightActionType(rightActionType);
                relationsDAO.createOrUpdate(ir);
            }
        }
    }

    /**
     * Raw SQL variant used inside fetchNetworkingUsers' transaction. exhibitors [5, 8] with
     * leftToRight false and user 7 give the rows (5, 7) and (8, 7), with left type 2 and right
     * type 62.
     */
    private static void fetchItemRelationsFromArray(String sectionName, int leftActionType, int rightActionType, int leftItemId, JSONObject data, boolean leftToRight, SQLiteDataHelper helper) throws JSONException {
        if (data.has(sectionName)) {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues contentValues = new ContentValues();
                JSONArray relations = data.getJSONArray(sectionName);
                for (int i = 0; i < relations.length(); i++) {
                    contentValues.put("left_item_id", leftToRight ? leftItemId : relations.getInt(i));
                    contentValues.put("right_item_id", leftToRight ? relations.getInt(i) : leftItemId);
                    contentValues.put("left_action_type", leftActionType);
                    contentValues.put("right_action_type", rightActionType);
                    db.insertWithOnConflict("ItemRelations", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Removes the item links of one item between two action types. When both types are equal, the
     * item can sit on either side, so rows with it on the left and rows with it on the right are
     * deleted and leftToRight is ignored. Otherwise leftToRight picks the column that holds the
     * item. SQL errors are only logged.
     */
    public static void deleteItemRelations(int actionType, int rightActionType,
                                           int itemId, boolean leftToRight, RuntimeExceptionDao<ItemRelations, Integer> dao) {
        if (actionType == rightActionType) {
            try {
                DeleteBuilder<ItemRelations, Integer> db = dao.deleteBuilder();
                db.where().in("left_action_type", actionType).and()
                        .eq("right_action_type", rightActionType).and().eq("left_item_id", itemId);
                db.delete();
                db = dao.deleteBuilder();
                db.where().in("left_action_type", actionType).and()
                        .eq("right_action_type", rightActionType).and().eq("right_item_id", itemId);
                db.delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {

            try {
                DeleteBuilder<ItemRelations, Integer> builder = dao.deleteBuilder();
                builder.where().in("left_action_type", actionType)
                        .and().eq("right_action_type", rightActionType).and().
                        eq(leftToRight ? "left_item_id" : "right_item_id", itemId);
                builder.delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Stores the item's PDFs and their links, then deletes the local files of the PDF ids still in
     * deletedItemsIds. That list comes from deletePdfRelations and can hold ids from earlier items
     * of the same section. An id linked again here is struck from it once. With old links 10 and
     * 11 and new pdfs [11], the list [10, 11] becomes [10], and file 10 is deleted.
     */
    private static void fetchPdfRelations(Context context, SQLiteDataHelper dbHelper, int actionType, int itemId, JSONObject data, RuntimeExceptionDao<PdfRelations, Integer> relationsDAO, List<Integer> deletedItemsIds) throws JSONException {
        if (data.has("pdfs")) {
            JSONArray pdfArray = data.getJSONArray("pdfs");
            for (int j = 0; j < pdfArray.length(); j++) {
                JSONObject pdfObject = pdfArray.getJSONObject(j);
                PdfModel pdf = new PdfModel();
                pdf.setId(pdfObject.getInt("id"));
                // id, title and link are required. A missing one throws JSONException and ends the
                // update.
                pdf.setTitle(pdfObject.getString("title"));
                pdf.setLink(pdfObject.getString("link"));

                PdfRelations pdfRelation = new PdfRelations();
                pdfRelation.setPdfId(pdf.getId());
                pdfRelation.setItemId(itemId);
                pdfRelation.setActionType(actionType);
                RuntimeExceptionDao<PdfModel, Integer> pdfModelDAO = dbHelper.getPdfModelDao();
                pdfModelDAO.createOrUpdate(pdf);
                relationsDAO.createOrUpdate(pdfRelation);

                if (deletedItemsIds.indexOf(pdf.getId()) != -1) {
                    // remove is called with an index, so exactly one occurrence of the id is taken
                    // out.
                    deletedItemsIds.remove(deletedItemsIds.indexOf(pdf.getId()));
                }
            }
        }

        // Runs even when the item has no pdfs array, so in that case every collected file is
        // deleted.
        for (int pdfId : deletedItemsIds) {
            File file = FilesUtils.getPdfFile(context, pdfId);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Returns the PDF ids linked to the item under this action type, then deletes those links, so
     * the caller can decide which files to remove. On a SQL error it logs the error and returns
     * the ids collected so far.
     */
    private static List<Integer> deletePdfRelations(int actionType, int itemId, RuntimeExceptionDao<PdfRelations, Integer> relationsDAO) {
        List<Integer> ret = new ArrayList<>();
        try {
            for (PdfRelations model : relationsDAO.queryBuilder().where().in("itemId", itemId).and().eq("actionType", actionType).query()) {
                ret.add(model.getPdfId());
            }
            DeleteBuilder<PdfRelations, Integer> builder = relationsDAO.deleteBuilder();
            builder.where().in("itemId", itemId).and().eq("actionType", actionType);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Builds one Localizations row per supported locale for an item in the shared table.
     * titleField and descriptionField name the JSON fields copied into title and description. A
     * null name skips that column, as every caller in this class does for description. Rows are
     * only written, so callers delete the old ones first.
     */
    public static void fetchLocalizations(int actionType, int itemId, JSONObject data, String titleField,
                                          String descriptionField, RuntimeExceptionDao<Localizations, Integer> dao) throws JSONException {
        if (data.has("localization")) {
            HashMap<String, Localizations> localizations = new HashMap<>();
            JSONArray localizationsData = data.getJSONArray("localization");
            for (int j = 0; j < localizationsData.length(); j++) { // loop over localizations
                JSONObject object = localizationsData.getJSONObject(j);
                String locale = object.optString("locale");
                // load the localization if we support the language
                if (Global.availableLanguages.contains(locale)) {
                    String value = object.optString("value");
                    String field = object.optString("field");
                    // get or create the stored localization
                    Localizations localization = localizations.get(locale);
                    if (localization == null) {
                        localization = new Localizations();
                        localization.setItemId(itemId);
                        localization.setActionType(actionType);
                        localization.setLanguage(locale);
                        localizations.put(locale, localization);
                    }
                    // load the language specific fields into the model
                    if (!TextUtils.isEmpty(titleField) && titleField.equals(field)) {
                        localization.setTitle(value);
                    }
                    if (!TextUtils.isEmpty(descriptionField) && descriptionField.equals(field)) {
                        localization.setDescription(value);
                    }
                }
            }
            for (Localizations localization : localizations.values()) {
                dao.createOrUpdate(localization);
            }
        }
    }

    /**
     * Deletes the item's rows for one action type from the shared Localizations table. A failure
     * is only logged.
     */
    public static void deleteLocalizations(int actionType, int itemId, RuntimeExceptionDao<Localizations, Integer> dao) {
        try {
            // delete the localizations
            DeleteBuilder<Localizations, Integer> builder = dao.deleteBuilder();
            builder.where().in("itemId", itemId).and().eq("actionType", actionType);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces all localization rows of an owner. The rows with that owner are deleted first, then
     * each given object is written. With an empty collection the owner ends up with no
     * localizations.
     */
    private <T extends BaseLocalization> void saveLocaLization(final Class<T> cls, final Collection<T> localizations,
                                                               final int owner_id) {
        final RuntimeExceptionDao<T, Integer> dao = dbHelper.getRuntimeExceptionDao(cls);
        dao.delete(dao.queryForEq("owner", owner_id));
        for (T bl : localizations) {
            dao.createOrUpdate(bl);
        }
    }

    /**
     * Deletes every localization row of the owner for the given class. It is used both for deleted
     * ids and before rebuilding updated ones.
     */
    private <T extends BaseLocalization> void removeLocalization(final Class<T> cls, final int ownerId) {
        final RuntimeExceptionDao<T, Integer> dao = dbHelper.getRuntimeExceptionDao(cls);
        dao.delete(dao.queryForEq("owner", ownerId));
    }


    /**
     * Same as saveLocaLization, with an explicit helper, for use from static methods such as
     * fetchPrograms.
     */
    public static <T extends BaseLocalization> void staticSaveLocaLization(final SQLiteDataHelper helper,
                                                                           final Class<T> cls, final Collection<T> localizations,
                                                                           final int owner_id) {
        final RuntimeExceptionDao<T, Integer> dao = helper.getRuntimeExceptionDao(cls);
        dao.delete(dao.queryForEq("owner", owner_id));
        for (T bl : localizations) {
            dao.createOrUpdate(bl);
        }
    }

    /**
     * Same as removeLocalization, with an explicit helper, for use from static methods such as
     * fetchPrograms.
     */
    public static <T extends BaseLocalization> void staticRemoveLocalization(SQLiteDataHelper helper, Class<T> cls,
                                                                             int ownerId) {
        final RuntimeExceptionDao<T, Integer> dao = helper.getRuntimeExceptionDao(cls);
        dao.delete(dao.queryForEq("owner", ownerId));
    }
}
