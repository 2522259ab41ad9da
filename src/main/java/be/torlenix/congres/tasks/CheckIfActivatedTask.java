/*
 * In the background, runs the server's coupon check for the coupon id given to the constructor,
 * sending the current user's id. It yields true for any 2xx status, false for any other status,
 * and null when any step throws.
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

public class CheckIfActivatedTask extends BaseAsyncTask<Boolean> {
	
	private final HashMap<String, String> httpHeaders = new HashMap<>();
	
	private int id;
	
	public CheckIfActivatedTask(Context ctx, int id) {
		super(ctx, true);
		this.id = id;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// The headers go into the field map on every run, so later puts overwrite earlier values
		// for the same key.
		httpHeaders.put("Accept", "json");
		httpHeaders.put("EO-Event-Code", "394");

		SQLiteDataHelper down = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {
			int current = NetworkingUtils.ensureSelfUserExist(down);
			httpHeaders.put("User-Id", String.valueOf(current));

			String url = ApiUrls.get(down, "meetandmatch.svc/users/coupon/{couponId}/check");
			url = url.replace("{couponId}", String.valueOf(id));

			NetworkRequest req = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
			NetworkResponse response = Network.doRequest(req);

			// Integer division keeps the status class: 204/100 = 2 gives true, while 404/100 = 4
			// gives false.
			return (response.getResponseCode() / 100 == 2); // Return true unless we got a HTTP Error
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(down != null) OpenHelperManager.releaseHelper();
		}
		// Reached only through the catch, so null means the check could not be made, not that it
		// failed.
		return null;
	}
}
