/*
 * Asks the server whether a user has voted in a poll and returns the boolean "voted" field of the
 * JSON reply. It returns null whenever the request, the read or the parse throws.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class CheckIfVotedTask extends BaseAsyncTask<Boolean> {
	
	private final HashMap<String, String> httpHeaders = new HashMap<>();
	
	private int userId;
	private int pollId;
	
	public CheckIfVotedTask(Context ctx, int userId, int pollId) {
		super(ctx, true);
		this.pollId = pollId;
		this.userId = userId;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		// -1 is treated like 0. For example, userId -1 builds the URL with 0 and also sends the
		// User-Token header below.
		if(userId == -1) userId = 0;

		httpHeaders.put("Accept", "json");
		httpHeaders.put("EO-Event-Code", "394");

		// Add AppAuth if needed
		if(userId == 0) {
			httpHeaders.put("User-Token", NetworkingUtils.getUserToken());
		}

		SQLiteDataHelper down = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {
			String url = ApiUrls.get(down, "meetandmatch.svc/users/{id}/polls/{pollId}/voted");
			// Both placeholders are filled before the request; the URL still carries the
			// placeholder text if ApiUrls returns a template without it.
			url = url.replace("{id}", String.valueOf(userId));
			url = url.replace("{pollId}", String.valueOf(pollId));

			NetworkRequest req = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
			NetworkResponse response = Network.doRequest(req);
			String str = response.readResponse();

			JSONObject json = new JSONObject(str);
			// getBoolean throws if "voted" is missing or not a boolean, which lands in the catch
			// and yields null.
			boolean voted = json.getBoolean("voted");
			return voted;
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(down != null) OpenHelperManager.releaseHelper();
		}
		return null;
	}
}
