/*
 * Fetches the ids of the content the current user has selected from the server and mirrors them
 * onto the local MyContent table as a per-row flag. The user id comes from
 * NetworkingUtils.ensureSelfUserExist and fills the {id} slot of the endpoint. Every stored row is
 * then rewritten, with the flag set when its id is in the returned list and cleared otherwise.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.MyContent;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMyContentTask extends BaseAsyncTask<Void> {
    public GetMyContentTask(Context context, boolean showDialog) {
        super(context, showDialog);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "json");
        headers.put("EO-Event-Code", "394");
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            int userId = NetworkingUtils.ensureSelfUserExist(dbHelper);
            String url = ApiUrls.get(dbHelper, "meetandmatch.svc/users/{id}/mycontent").replace("{id}", String.valueOf(userId));
            NetworkResponse networkResponse = Network.doRequest(new NetworkRequest(url, null, NetworkRequest.Method.GET, headers));
            String s = networkResponse.readResponse();
            JSONObject jsonObject = new JSONObject(s);
            JSONArray allIds = jsonObject.getJSONArray("myContent");
            RuntimeExceptionDao<MyContent, Integer> dao = dbHelper.getMyContentDAO();
            // A set makes the membership test for each row constant-time; server ids with no
            // matching local row are never used.
            Set<Integer> selected = new HashSet<>();
            for (int i = 0; i < allIds.length(); i++) {
                selected.add(allIds.getInt(i));
            }
            // Every row is written back, not only the changed ones, so a row dropped from the
            // server list is reset to false.
            List<MyContent> all = dao.queryForAll();
            for (MyContent c : all) {
                c.setMy(selected.contains(c.getId()));
                dao.createOrUpdate(c);
            }
        } catch (Exception e) {
            // Any failure, such as a missing myContent array, is only logged; a failure before the
            // loop leaves all rows as they were.
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                // OpenHelperManager counts helper references, so each getHelper needs exactly one
                // matching releaseHelper.
                OpenHelperManager.releaseHelper();
            }
        }
        return null;
    }
}
