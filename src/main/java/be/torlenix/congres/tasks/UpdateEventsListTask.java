/*
 * Sends the codes of locally stored events whose isDownload flag is true to the accounts endpoint
 * in a background task, and reports whether the server answered with a 2xx status. The ORMLite
 * helper is taken at the start and released in the finally block, so it is handed back on the
 * success, failure and exception paths alike.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.EventModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateEventsListTask extends BaseAsyncTask<Boolean> {
	public UpdateEventsListTask(Context context, boolean needLoading) {
		super(context, needLoading);
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		HashMap<String, String> httpHeaders = new HashMap<>();
		httpHeaders.put("Accept", "json");
		httpHeaders.put("EO-Event-Code", "394");

		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

		try {
			// Only a user id above zero leads to a request; otherwise nothing is sent and control
			// falls through to the final return.
			int currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
			if (currentUserId > 0) {
				httpHeaders.put("User-Id", String.valueOf(currentUserId));

				JSONObject data = new JSONObject();
				JSONArray array = new JSONArray();
				// Selects events whose isDownload column equals true; their codes become the
				// accountCodes array.
				List<EventModel> models = dbHelper.getEventsDAO().queryBuilder().where().in("isDownload", true).query();
				if (models.size() > 0) {
					for (int i = 0; i < models.size(); i++) {
						array.put(models.get(i).getCode());
					}
					data.put("accountCodes", array);
				} else {
					// With no such events the field is sent as an empty string instead of an empty
					// array.
					data.put("accountCodes", "");
				}
				String url = ApiUrls.get(dbHelper, "meetandmatch.svc/users/accounts");

				NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
				request.setData(data.toString());
				NetworkResponse response = Network.doRequest(request);

				int code = response.getResponseCode();
				// For example, 204 gives true and 304 gives false.
				return code >= 200 && code < 300;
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
