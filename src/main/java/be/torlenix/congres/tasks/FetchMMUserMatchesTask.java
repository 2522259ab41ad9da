/*
 * Background task that syncs the current user's match list with the server and returns the matched
 * user ids read back from the local database. It takes the user id from the first parameter or
 * from NetworkingUtils.ensureSelfUserExist. When the network is up, it fetches an array of ids,
 * upserts one MMUserMatchesModel row per id, then deletes this user's local rows that the server
 * did not list. Whether or not a request was made or succeeded, the result comes from the
 * selectMatchedUsers query, so callers offline still get the stored matches. Any exception yields
 * an empty list, and the helper taken at the start is released in the finally block.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.database.Cursor;

import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.MMUserMatchesModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Task which fetches model of matched user with which current user has opportunity to chat and updates database
 *
 */
@SuppressWarnings("unchecked")
public class FetchMMUserMatchesTask extends be.torlenix.congres.tasks.AsyncTaskCompat<Integer, Void,
		List<Integer>> {

	private Context context;

	/**
	 * Constructor
	 * @param context Context (most likely - activity)
	 */
	public FetchMMUserMatchesTask(Context context) {
		this.context = context;
	}

	public Context getContext() { return context; }

	@Override
	final protected List<Integer> doInBackground(Integer... params) {
		// A missing or non-positive first parameter falls back to the stored self user; ids of
		// zero or less count as unknown on both checks.
		int currentUserId = params.length > 0 ? params[0] : -1;
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			if (currentUserId <= 0) {
				currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
			}
			// With no valid user, the task returns an empty list before any network call or
			// database query.
			if (currentUserId <= 0) return new ArrayList<>();

			if (Network.isNetworkAvailable(context)) {
				String requestUrl = ApiUrls.get(dbHelper, "mobile.svc/ey/swipe/users/{id}/matches")
						.replace("{id}", Integer.toString(currentUserId));

				HashMap<String, String> httpHeaders = new HashMap<>();
				httpHeaders.put("Accept", "json");
				httpHeaders.put("EO-Event-Code", "394");

				NetworkResponse nResp =
						Network.doRequest(new NetworkRequest(requestUrl, null, NetworkRequest.Method.GET, httpHeaders));
				int respCode = nResp.getResponseCode();
				// A non-2xx status skips the sync but still falls through to return the locally
				// stored matches.
				if (respCode >= 200 && respCode < 300) {
					String response = nResp.readResponse();
					JSONArray respObj = new JSONArray(response);
					Integer[] mmIds = new Integer[respObj.length()];
					for (int i = 0; i < mmIds.length; i++) {
						mmIds[i] = respObj.getInt(i);
					}
					for (int otherId : mmIds) {
						List<MMUserMatchesModel> matchesModels = dbHelper.getMMUserMatchesDAO().queryBuilder()
								.where()
								.eq("this_user", currentUserId).and()
								.eq("other_user", otherId)
								.query();
						// The third argument is true for a pair not stored yet, otherwise copied
						// from the first existing row, so an existing row's new flag survives the
						// upsert.
						MMUserMatchesModel model = new MMUserMatchesModel(currentUserId, otherId,
								matchesModels.isEmpty() || matchesModels.get(0).isNew());
						dbHelper.getMMUserMatchesDAO().createOrUpdate(model);
					}
					// drop local matches that the server no longer reports
					DeleteBuilder<MMUserMatchesModel, String> delBuilder = dbHelper.getMMUserMatchesDAO().deleteBuilder();
					// With an empty server list, notIn is not used; every match row of this user
					// is deleted instead.
					if (mmIds.length != 0) {
						delBuilder.where()
								.eq("this_user", currentUserId).and()
								.notIn("other_user", mmIds);
					} else {
						delBuilder.where().eq("this_user", currentUserId);
					}
					delBuilder.delete();
				}
			}
			List<Integer> ret = new ArrayList<>(3);
			// Only column 0 of each row is read, which is the "M.other_user" column requested
			// here.
			Cursor c = dbHelper.getPreparedQueries().selectMatchedUsers(currentUserId, "M.other_user");
			try {
				if (c.moveToFirst()) {
					do {
						ret.add(c.getInt(0));
					} while (c.moveToNext());
				}
			} finally {
				// Closing in finally releases the cursor even if reading a row throws.
				c.close();
			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<>();
		} finally {
			if (dbHelper != null) {
				// Pairs with the getHelper call at the start of doInBackground.
				OpenHelperManager.releaseHelper();
			}
		}
	}
}
