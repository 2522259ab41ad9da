/*
 * Syncs the backend-favorite flag on local news items with the list of ids the server reports for
 * the current user. The current user's id comes from NetworkingUtils.ensureSelfUserExist. That id
 * is placed in the GET URL, and the "news" array is read into a set. A local row is rewritten only
 * when its backend flag differs from whether its id is in that set. Returns true if any row was
 * saved, and false otherwise or on any exception.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.NewsModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchFavoriteNewsTask extends BaseAsyncTask<Boolean> {

    /**
     * Static and filled once by the static block, so every instance sends the same two headers.
     */
    private static final HashMap<String, String> httpHeaders = new HashMap<>();

    static {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", "394");
    }

    public FetchFavoriteNewsTask(Context context, boolean showDialog) {
        super(context, showDialog);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            int currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);

            String url = ApiUrls.get(dbHelper, "meetandmatch.svc/users/{id}/news").replace("{id}", String.valueOf(currentUserId));
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
            NetworkResponse response = Network.doRequest(request);

            String jsonResponse = response.readResponse();
            JSONObject jsonObject = new JSONObject(jsonResponse);
            JSONArray jsonArray = jsonObject.getJSONArray("news");

            RuntimeExceptionDao<NewsModel, Integer> newsModelDAO = dbHelper.getNewsDAO();
            Set<Integer> serverIds = new HashSet<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each entry must be an integer. Any other value throws a JSONException, and the
                // task returns false.
                serverIds.add(jsonArray.getInt(i));
            }

            boolean changesMade = false;
            for (NewsModel newsModel : newsModelDAO.queryForAll()) {
                // Rows already in agreement are skipped. For example, a flag of true with the id
                // in the set, or false with the id absent, causes no write.
                if (newsModel.isFavoriteSetFromBackEnd() == serverIds.contains(newsModel.getId())) {
                    continue;
                }
                if (serverIds.contains(newsModel.getId())) {
                    // The current favorite value is passed back unchanged, and only the second
                    // argument follows the server. Server ids with no local row are ignored.
                    newsModel.setFavorite(newsModel.isFavorite(), true);
                    newsModelDAO.createOrUpdate(newsModel);
                    changesMade = true;
                } else {
                    newsModel.setFavorite(newsModel.isFavorite(), false);
                    newsModelDAO.createOrUpdate(newsModel);
                    changesMade = true;
                }
            }
            return changesMade;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
