/*
 * Attaches content to the current user with a POST, or detaches it with a DELETE, and on a 2xx
 * reply mirrors the new state in the local MyContent row. Other replies are passed to the shared
 * error display, and the task returns true only when the local update also succeeds.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.MyContent;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class AttachOrDeleteMyContentTask extends BaseAsyncTask<Boolean> {

    private int id;
    private boolean attach;

    public AttachOrDeleteMyContentTask(Context context, int id, boolean attach) {
        // True asks BaseAsyncTask for a progress dialog while the request runs.
        super(context, true);
        this.id = id;
        this.attach = attach;
    }

    @Override
    protected Boolean doInBackground(Void... data) {
        final boolean[] ret = new boolean[]{false};
        final HashMap<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", "394");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // Placeholders are filled before ApiUrls.get resolves the path; for user 7 and id 42
            // the path becomes meetandmatch.svc/users/7/mycontent/42.
            final NetworkRequest r = new NetworkRequest(
                ApiUrls.get(dbHelper, "meetandmatch.svc/users/{userId}/mycontent/{id}"
                        .replace("{userId}", String.valueOf(NetworkingUtils.ensureSelfUserExist(dbHelper)))
                        .replace("{id}", String.valueOf(id))),
                null, attach ? NetworkRequest.Method.POST : NetworkRequest.Method.DELETE, httpHeaders);
            final NetworkResponse response = Network.doRequest(r);
            final int status = response.getResponseCode();
            if (status >= 200 && status < 300) {
                // If the row is absent locally, setMy throws, the exception is caught, and the
                // task returns false even though the server call succeeded.
                final MyContent model = dbHelper.getMyContentDAO().queryForId(id);
                model.setMy(attach);
                dbHelper.getMyContentDAO().createOrUpdate(model);
                ret[0] = true;
            } else {
                // The error body must be JSON; any other body throws here and is only logged.
                Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return ret[0];
    }

}
