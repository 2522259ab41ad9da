package be.torlenix.congres.tasks;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.activities.SplashActivity;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.EventModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LocalConfigUnits;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.util.HashMap;
import org.json.JSONObject;

/**
 * Downloads the configuration, diff updates and event data in the background
 * and starts the follow-up work once the update has finished.
 */
public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {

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

    public enum Mode {
        DIFF_UPDATE, PRIVATE_EVENT, PUBLIC_EVENT
    }

    private SQLiteDataHelper dbHelper;
    private Mode mode;
    private String eventCode; //for events updates
    private String selection; //if empty then update all
    private int eventId;
    private int updateVersion = 0;
    private boolean updateSingleModule = false;
    private boolean updateOnlyConfig = false;
    public static boolean isUpdateRun = false;
    private boolean updateNotificationsForUser = false;
    private boolean hasContentPageForEvent;
    private boolean updateNavigationContentList = false;
    private boolean isDiffUpdateSectionsEmpty = false;

	/*Match&Meet users's modules for update*/
    public static final String PARTICIPANTS = "participants";
    public static final String NETWORKING_USERS = "networkingUsers";
    public static final String NOTIFICATIONS = "notifications";
    public static final String HM = "contentlist";
    public static final String EXCLUDE = "?exclude=%s";
    public static final String SECTION = "?section=%s";
    public static final String UPDATE_PARTICIPANTS = String.format(SECTION, PARTICIPANTS);
    public static final String UPDATE_NETWORKING_USERS = String.format(SECTION, NETWORKING_USERS);
    public static final String UPDATE_NOTIFICATIONS = String.format(SECTION, NOTIFICATIONS);
    public static final String UPDATE_HM = String.format(SECTION, HM);
    public static long lastUpdateTime = 0;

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
                || selection.equals(HM));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        isUpdateRun = true;
    }

    @Override
    protected void onPostExecute(UpdateResult updateResult) {
        super.onPostExecute(updateResult);

        isUpdateRun = false;

        if((mode == Mode.PRIVATE_EVENT || mode == Mode.PUBLIC_EVENT) && updateResult.isSuccess()) {
            new UpdateEventsForInBeaconUserTask(getContext()).execute();
        }

        if (!updateOnlyConfig) {
            lastUpdateTime = System.currentTimeMillis();
            if (mode == Mode.DIFF_UPDATE) {
                if (!isDiffUpdateSectionsEmpty) {
                    if (updateResult.isSuccess()) {
                        // if user were downloaded
                        // but currently user doesn't exist on server
                        // then delete all his data and all related entities

                        final int currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
                        if (currentUserId != -1
                                && Settings.get().getBoolean("networkingCurrentUserDownloaded")
                                && !NetworkingUtils.checkUserExist(getContext(), currentUserId)) {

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

                        if (updateNavigationContentList) {
                            getContext().sendBroadcast(new Intent(
                                    ActivityUnits.buildCustomIntentAction(getContext(),
                                            "action_update_navigation_menu")));
                        }
                    }
                }
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                try {
                    String meetAndMatchLogin = ApiUrls.get(this.dbHelper, "meetandmatchsecure.svc/login");
                    if (!TextUtils.isEmpty(meetAndMatchLogin)
                            && Settings.get().getBoolean("externallyLoggedIn")) {
                        if (ConfigUnits.getBoolean(this.dbHelper, "externalFavoritesEnabled")) {
                            new FetchFavoriteSchedulesTask(getContext(), false) {
                                @Override
                                protected void onPostExecute(Boolean aBoolean) {
                                    super.onPostExecute(aBoolean);
                                    DiffUpdateTask.this.onComplete(false);
                                }
                            }.execute();
                        }
                        if (ConfigUnits.getBoolean(this.dbHelper, "personalNewsEnabled")) {
                            new FetchFavoriteNewsTask(getContext(), false) {
                                @Override
                                protected void onPostExecute(Boolean aBoolean) {
                                    super.onPostExecute(aBoolean);
                                    DiffUpdateTask.this.onComplete(false);
                                }
                            }.execute();
                        }
                        if (dbHelper.getMyContentDAO().queryForAll().size() > 0) {
                            new GetMyContentTask(getContext(), false) {

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    DiffUpdateTask.this.onComplete(false);
                                }
                            }.execute();
                        }
                    }
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            } else {
                onComplete(false);
            }
            getContext().sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(getContext(), "notifications_broadcast")));

        }

        try {
            dbHelper.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void onComplete(boolean isCancelled) { }

    @Override
    protected void onCancelled(UpdateResult updateResult) {
        super.onCancelled(updateResult);
        onComplete(true);
    }

    @Override
    protected UpdateResult doInBackground(Void... params) {
        dbHelper = new SQLiteDataHelper(getContext());
        try {
            updateVersion = LocalConfigUnits.getInt(dbHelper, "curVersion");

            //create update requests
            String updateUrl;
            String diffUpdateUrl;
            String diffUpdateInfoUrl;
            String httpDiffUpdate;
            HashMap<String, String> httpHeaders = new HashMap<String, String>();

            httpHeaders.put("Accept", "json");
            httpHeaders.put("EO-Event-Code", "394");


            //updating config
            if (updateOnlyConfig || Global.isDBInitialization) { //if config from splash activity
                updateUrl = "https://api.congress-host.example/mobile.svc/v3/configurations";
                String configLoadedTimestamp;
                if (Global.isDBInitialization) {
                    configLoadedTimestamp = null;
                } else {
                    configLoadedTimestamp = Settings.get().getString("config_timestamp");
                }
                NetworkRequest request = new NetworkRequest(String.format("%s%s", updateUrl, (configLoadedTimestamp == null) ? "" : "?t=" + configLoadedTimestamp), null, NetworkRequest.Method.GET, httpHeaders);
                NetworkResponse response = Network.doRequest(request);
                if (response.getResponseCode() != 304) { //304 means not modified
                    String httpConfig = response.readResponse();
                    JSONObject configs = new JSONObject(httpConfig);
                    fetchConfig(configs);
                    //save new config timestamp into settings store
                    Settings.get().putString("config_timestamp", response.connection.getHeaderField("EO-Timestamp"));
                }
            }
            updateUrl = ApiUrls.get(dbHelper, "mobile.svc/v3/update/");

            //updating other information
            if (!updateOnlyConfig) {
                if (updateSingleModule) {
                    int currentUpdateVersion = 0;
                    if (selection.equalsIgnoreCase(UPDATE_NETWORKING_USERS)) {
                        currentUpdateVersion = LocalConfigUnits.getInt(dbHelper, "currentVersionNetworkingUsers");
                    } else if (selection.equalsIgnoreCase(UPDATE_PARTICIPANTS)) {
                        currentUpdateVersion = LocalConfigUnits.getInt(dbHelper, "currentVersionParticipants");
                    } else if (selection.equalsIgnoreCase(UPDATE_NOTIFICATIONS)) {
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
                    diffUpdateUrl = String.format("%s%d%s", updateUrl, currentUpdateVersion, (TextUtils.isEmpty(selection) || updateNotificationsForUser) ? "" : selection);

                    if (updateNotificationsForUser) {
                        final int currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
                        if (currentUserId != -1) {
                            diffUpdateUrl = String.format("%s/%s?userId=%d", diffUpdateUrl, NOTIFICATIONS, currentUserId);
                        }
                    }

                    NetworkRequest request = new NetworkRequest(diffUpdateUrl, null, NetworkRequest.Method.GET, httpHeaders);
                    httpDiffUpdate = Network.doRequest(request).readResponse();

                    //fetch data
                    int newDiffUpdateVersion = fetchUpdate(new JSONObject(httpDiffUpdate));

                    //save new config data into local database
                    if (selection.equalsIgnoreCase(UPDATE_NETWORKING_USERS)) {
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
                            httpHeaders.put("Connect-Last-Private-Message-Id", String.valueOf(LocalConfigUnits.getInt(dbHelper, "connectLastPrivateMessageId")));

                            //get update info
                            diffUpdateInfoUrl = ApiUrls.get(dbHelper, "mobile.svc/v3/update-info/") + updateVersion;
                            {
                                NetworkRequest request = new NetworkRequest(diffUpdateInfoUrl, null, NetworkRequest.Method.GET, httpHeaders);
                                httpDiffUpdate = Network.doRequest(request).readResponse();
                            }

                            JSONObject diffUpdateInfo = new JSONObject(httpDiffUpdate);

                            //update connect messages counter
                            int connectUnreadMsgCountFromServer = diffUpdateInfo.optInt("connect-messages-amount");
                            saveToLocalConfig("connectUnreadMessages",
                                    String.valueOf(LocalConfigUnits.getInt(dbHelper, "connectUnreadMessages") + connectUnreadMsgCountFromServer));
                            saveToLocalConfig("connectLastMessageId", String.valueOf(diffUpdateInfo.optInt("connect-last-message-id")));

                            int connectUnreadPrivateMsgCountFromServer = diffUpdateInfo.optInt("connect-private-messages-amount");
                            saveToLocalConfig("connectUnreadPrivateMessages",
                                    String.valueOf(LocalConfigUnits.getInt(dbHelper, "connectUnreadPrivateMessages") + connectUnreadPrivateMsgCountFromServer));
                            saveToLocalConfig("connectLastPrivateMessageId", String.valueOf(diffUpdateInfo.optInt("connect-last-private-message-id")));



                            //if update not needed then stop update
                            if (diffUpdateInfo.getInt("server-data-version") <= updateVersion) {
                                return new UpdateResult(false, 0);
                            }

                            //need update, request for update info
                            String allEventsCodes = dbHelper.getPreparedQueries().getAllDownloadedEventsCodes(getContext());
                            if (!TextUtils.isEmpty(allEventsCodes)) {
                                httpHeaders.put("Account-Code", allEventsCodes);
                            }
                            diffUpdateUrl = String.format("%s%d%s", updateUrl, updateVersion, (TextUtils.isEmpty(selection)) ? "" : selection);
                            {
                                NetworkRequest request = new NetworkRequest(diffUpdateUrl, null, NetworkRequest.Method.GET, httpHeaders);
                                httpDiffUpdate = Network.doRequest(request).readResponse();
                            }

                            int newDiffUpdateVersion = fetchUpdate(new JSONObject(httpDiffUpdate));

                            //save new config data into local database
                            if (updateVersion == 0) { //if all data
                                saveToLocalConfig("currentVersionNetworkingUsers", String.valueOf(newDiffUpdateVersion));
                                saveToLocalConfig("currentVersionParticipants", String.valueOf(newDiffUpdateVersion));
                                saveToLocalConfig("currentVersionNotifications", String.valueOf(newDiffUpdateVersion));
                                saveToLocalConfig("currentVersionNotificationsForUser", String.valueOf(0));
                            } else {
                                saveToLocalConfig("currentVersionNetworkingUsers", String.valueOf(newDiffUpdateVersion));
                                saveToLocalConfig("currentVersionParticipants", String.valueOf(newDiffUpdateVersion));
                                saveToLocalConfig("currentVersionNotifications", String.valueOf(newDiffUpdateVersion));
                            }
                            saveToLocalConfig("curVersion", String.valueOf(newDiffUpdateVersion));
                            break;
                        /*
                         add/update event to local database, download content pages for event
                         */
                        case PRIVATE_EVENT:

                            httpHeaders.put("Account-Code", eventCode);
                            try {
                                diffUpdateUrl = String.format("%s%d%s", updateUrl, 0, "/account?onlyPrivate=true");
                                NetworkRequest request = new NetworkRequest(diffUpdateUrl, null, NetworkRequest.Method.GET, httpHeaders);
                                httpDiffUpdate = Network.doRequest(request).readResponse();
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
                                    return new UpdateResult(hasContentPageForEvent, 0);
                                }

                                //mark this event as downloaded
                                EventModel selectedEvent = new EventModel();
                                selectedEvent.setId(eventId);
                                selectedEvent.setCode(eventCode);
                                selectedEvent.setIsDownload(true);
                                selectedEvent.setFavorite(true);
                                selectedEvent.setIsPublic(false);
                                dbHelper.getEventsDAO().createOrUpdate(selectedEvent);
                            }

                            return new UpdateResult(hasContentPageForEvent, eventId);
                        /*
                         add updates info for public event
                         */
                        case PUBLIC_EVENT:

                            httpHeaders.put("Account-Code", eventCode);
                            try {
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
                                    return new UpdateResult(hasContentPageForEvent, 0);
                                }

                                //mark this event as downloaded
                                RuntimeExceptionDao<EventModel, Integer> eventsDAO = dbHelper.getEventsDAO();
                                EventModel selectedEvent = eventsDAO.queryForId(eventId);
                                selectedEvent.setIsDownload(true);
                                eventsDAO.createOrUpdate(selectedEvent);
                            }

                            return new UpdateResult(hasContentPageForEvent, 0);
                    } //switch
                } //else
            } //updateOnlyConfig


        } catch (Exception e) {
            Log.e(DiffUpdateTask.class.getSimpleName(), "diff update error - " + e.getMessage());
            e.printStackTrace();
            return new UpdateResult(false, 0);
        }

        return new UpdateResult(true, 0);
    }
}
