/*
 * Accepts or declines an invitation on the server and mirrors the decision in the local database.
 * It POSTs the invited id and a state, 1 for accept and 2 for decline, to the review endpoint for
 * the invitation. On a 2xx reply, an acceptance also stores the returned program through
 * DiffUpdateTask, and the local invitation row is then marked ACCEPTED or DECLINED. A non-2xx
 * reply goes to Network.handleAndShowError and yields false, as does any exception.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.InvitationModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class ReviewInviteTask extends BaseAsyncTask<Boolean> {
    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private int invitationId;
    private int invitedId;
    private boolean isAccepted;

    public ReviewInviteTask(Context context, int invitationId, int invitedId, boolean isAccepted) {
        super(context, true);
        this.invitationId = invitationId;
        this.invitedId = invitedId;
        this.isAccepted = isAccepted;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", "394");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            JSONObject object = new JSONObject();
            object.put("invitedId", invitedId);
            object.put("state", isAccepted ? 1 : 2);
            // Fills the {id} placeholder with the invitation id, e.g. 15 gives
            // .../invitations/15/review.
            String url = ApiUrls.get(dbHelper, "mobile.svc/ey/invitations/{id}/review").replace("{id}", String.valueOf(invitationId));
            NetworkRequest networkRequest = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
            networkRequest.setData(object.toString());
            NetworkResponse networkResponse = Network.doRequest(networkRequest);
            int responseCode = networkResponse.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                if (isAccepted) {
                    // Wraps the reply in diff-update form so fetchPrograms can store it like a
                    // regular update.
                    String resp = String.format("{\"updated\": [{\"fields\": %s}], \"deleted\": []}", networkResponse.readResponse());
                    DiffUpdateTask.fetchPrograms(new JSONObject(resp), getContext(), dbHelper, true);
                }
                // The local row changes only after the server accepted the decision, so a failed
                // request leaves it as it was.
                InvitationModel invitationModel = dbHelper.getInvitationsDao().queryForId(invitationId);
                invitationModel.setState(isAccepted ? InvitationModel.State.ACCEPTED : InvitationModel.State.DECLINED);
                dbHelper.getInvitationsDao().createOrUpdate(invitationModel);
            } else {
                // The error body is parsed as JSON; if it is not JSON, the exception is caught
                // below and the result is still false.
                Network.handleAndShowError(getContext(), new JSONObject(networkResponse.readResponse()));
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return true;
    }
}
