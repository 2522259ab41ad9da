/*
 * Syncs the local favorite flag on program items with the schedule ids the server lists for the
 * current user. The user is the row with id 0, and its getUserID string fills the URL. The
 * "schedules" array becomes a set of ids. Unlike the news sync, this compares isFavorite directly,
 * favoriting listed programs and unfavoriting unlisted ones. Returns true if any row was saved.
 * Any exception, including a missing user row, ends in false.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.ProgramModel;
import be.torlenix.congres.models.mainmodels.UserModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchFavoriteSchedulesTask extends BaseAsyncTask<Boolean> {

    /**
     * Instance map that doInBackground fills on each run.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<>();

    public FetchFavoriteSchedulesTask(Context context, boolean showDialog) {
        super(context, showDialog);
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", "394");

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try {
            // If no user row with id 0 exists, the next line's call on null throws. The catch then
            // prints the exception and the method returns false.
            UserModel currentUser = dbHelper.getUsersDAO().queryForId(0);

            String url = ApiUrls.get(dbHelper, "meetandmatch.svc/users/{id}/schedules").replace("{id}", currentUser.getUserID());
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
            NetworkResponse response = Network.doRequest(request);

            String jsonResponse = response.readResponse();
            JSONObject jsonObject = new JSONObject(jsonResponse);

            JSONArray jsonArray = jsonObject.getJSONArray("schedules");

            RuntimeExceptionDao<ProgramModel, Integer> programModelDAO = dbHelper.getProgramsDAO();
            Set<Integer> serverIds = new HashSet<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                serverIds.add(jsonArray.getInt(i));
            }

            boolean changesMade = false;
            for (ProgramModel programModel : programModelDAO.queryForAll()) {
                // For example, a program with id 12 that is not a favorite becomes one if the
                // server lists 12. If it is already a favorite and 12 is absent, the branch below
                // clears it.
                if (!programModel.isFavorite() && serverIds.contains(programModel.getId())) {
                    programModel.setFavorite(true);
                    programModelDAO.createOrUpdate(programModel);
                    changesMade = true;
                } else if (programModel.isFavorite() && !serverIds.contains(programModel.getId())) {
                    programModel.setFavorite(false);
                    programModelDAO.createOrUpdate(programModel);
                    changesMade = true;
                }
            }
            return changesMade;
        } catch (Exception e) {
            // After the exception is printed, control falls through to the final return false.
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return false;
    }
}
