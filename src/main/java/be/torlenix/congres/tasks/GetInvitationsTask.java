/*
 * Syncs one user's meeting invitations from the server into the local database. doInBackground
 * builds the user-specific URL and passes the parsed array to fetchInvitations. fetchInvitations
 * upserts each invitation and its embedded meeting, then deletes every stored invitation whose id
 * was not in the response. The isNew flag is carried over from existing rows, so only ids not seen
 * before are marked new. Errors are logged and the task returns null.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.text.TextUtils;

import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.InvitationModel;
import be.torlenix.congres.models.relations.MeetingModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.DateUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInvitationsTask extends BaseAsyncTask<Void> {

    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private int userId;

    public GetInvitationsTask(Context context, int userId) {
        super(context, false);
        this.userId = userId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", "394");

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {

            // fetch the invitations of this user.
            String url = ApiUrls.get(dbHelper, "mobile.svc/ey/users/{id}/invitations").replace("{id}", String.valueOf(userId));

            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
            String data = Network.doRequest(request).readResponse();
            fetchInvitations(new JSONArray(data));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return null;
    }

    private void fetchInvitations(JSONArray jsonArray) throws JSONException, ParseException, SQLException {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            RuntimeExceptionDao<InvitationModel, Integer> invitationsDao = dbHelper.getInvitationsDao();
            RuntimeExceptionDao<MeetingModel, Integer> meetingsDao = dbHelper.getMeetingsDao();
            // Collects every id in the response so that the final delete keeps exactly these
            // invitations.
            Set<Integer> ids = new HashSet<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                InvitationModel invite = new InvitationModel();
                // A missing id becomes 0.
                int id = object.optInt("id");
                invite.setId(id);
                ids.add(id);
                invite.setAuthorId(object.optInt("authorId"));
                invite.setMeetingId(object.optInt("meetingId"));

                int state = object.optInt("state");
                // State values other than 0, 1 and 2 leave setState uncalled.
                switch (state) {
                    case 0:
                        invite.setState(InvitationModel.State.UNKNOWN);
                        break;
                    case 1:
                        // accepted invitation
                        invite.setState(InvitationModel.State.ACCEPTED);
                        break;
                    case 2:
                        // declined
                        invite.setState(InvitationModel.State.DECLINED);
                        break;
                }

                // An id with no stored row is marked new; a known id keeps its stored flag. If the
                // lookup fails, the error is logged, isNew is left unset and the sync continues.
                try {
                    List<InvitationModel> models = invitationsDao.queryBuilder().where().eq("_id", id).query();
                    if (models.isEmpty()) {
                        invite.setIsNew(true);
                    } else {
                        invite.setIsNew(models.get(0).isNew());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (object.has("meeting")) {
                    // The meeting row takes its key from the nested meetingId, which is read apart
                    // from the invitation's own meetingId.
                    JSONObject tempObject = object.optJSONObject("meeting");
                    MeetingModel meeting = new MeetingModel();
                    meeting.setId(tempObject.optInt("meetingId"));
                    meeting.setLocationID(tempObject.optInt("location-id"));
                    meeting.setTitle(tempObject.optString("title"));
                    // The meeting's description is stored on the invitation, not on the meeting.
                    invite.setDescription(tempObject.optString("description"));

                    String startTime = tempObject.optString("from");
                    // A missing time is left unset. A malformed time throws ParseException, which
                    // stops the loop and skips the delete step below.
                    if (!TextUtils.isEmpty(startTime)) {
                        meeting.setStartTime(DateUtils.PROGRAMS.parse(startTime));
                    }
                    String endTime = tempObject.optString("till");
                    if (!TextUtils.isEmpty(endTime)) {
                        meeting.setEndTime(DateUtils.PROGRAMS.parse(endTime));
                    }

                    meetingsDao.createOrUpdate(meeting);
                }

                invitationsDao.createOrUpdate(invite);
            }
            // delete all other entries.
            DeleteBuilder<InvitationModel, Integer> builder = invitationsDao.deleteBuilder();
            builder.where().notIn("_id", ids);
            builder.delete();

        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
