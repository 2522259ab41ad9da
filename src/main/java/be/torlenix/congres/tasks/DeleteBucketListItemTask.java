/*
 * Deletes a bucket list goal with a bodyless POST that carries the user and goal ids in headers,
 * with the user id also in the URL. A 2xx status returns true. Any other status passes the JSON
 * error body to Network.handleAndShowError and returns false. An exception also returns false.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class DeleteBucketListItemTask extends BaseAsyncTask<Boolean> {

	private final HashMap<String, String> httpHeaders = new HashMap<>();
	
	private int goalId;
	private int userId;
	
	public DeleteBucketListItemTask(Context ctx, int goalId, int userId) {
		super(ctx, true);
		this.goalId = goalId;
		this.userId = userId;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Mapping -1 to 0 first means the User-Id header, the URL and the token check below all
		// use 0.
		if(userId == -1) userId = 0;

		httpHeaders.put("Accept", "json");
		httpHeaders.put("Content-Type", "application/json");
		httpHeaders.put("EO-Event-Code", "394");
		httpHeaders.put("User-Id", String.valueOf(userId));
		// The goal id travels only in this header, because the request body is null.
		httpHeaders.put("Goal-Id", String.valueOf(goalId));

		// Add AppAuth if needed
		if(userId == 0) {
			httpHeaders.put("User-Token", NetworkingUtils.getUserToken());
		}

		// Add Accept Language header
		httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

		SQLiteDataHelper down = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {
			String url = ApiUrls.get(down, "mobile.svc/v3.2/bucketlist/{id}/goal/delete");
			url = url.replace("{id}", String.valueOf(userId));

			NetworkRequest req = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
			NetworkResponse response = Network.doRequest(req);
			int statusCode = response.getResponseCode();

			// Any status from 200 to 299 counts as a successful delete.
			if (statusCode >= 200 && statusCode < 300) {

				return true;

			} else {

				// An error body that is not JSON makes this throw, so the method returns false
				// without showing any error.
				String str = response.readResponse();
				JSONObject model = new JSONObject(str);
				Network.handleAndShowError(getContext(), model);
				return false;

			}
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(down != null) OpenHelperManager.releaseHelper();
		}
		// Reached only after an exception, which returns false like a server error, so callers
		// cannot tell the two apart.
		return false;
	}
}
