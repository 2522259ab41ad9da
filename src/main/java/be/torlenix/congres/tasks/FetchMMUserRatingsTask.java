/*
 * Background task that pulls the current user's ratings of other users from the server, merges
 * them into the local ratings table and can build a sorted list of suggestions. doInBackground
 * returns a map keyed by RESULT_SUGGESTIONS, RESULT_N_COMMIT_READY and RESULT_SUCCESS. The
 * suggestions key is set only on failure or when returnSuggestions is true. Requests are
 * incremental: the server timestamp stored in Settings under "load_ratings_timestamp" is sent as
 * the t query parameter and replaced after each successful response, and
 * resetUpdateRatingsTimestamp clears it. An optional progress dialog is shown in onPreExecute and
 * dismissed on completion or cancellation; cancelling the dialog cancels the task.
 */
package be.torlenix.congres.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.MMUserModel;
import be.torlenix.congres.models.mainmodels.MMUserRatingsModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task which fetches model of ratings on the other users and updates database
 *
 */
@SuppressWarnings("unchecked")
public class FetchMMUserRatingsTask extends be.torlenix.congres.tasks.AsyncTaskCompat<Void, Void,
		Map<String, Object>> {

	/**
	 * Used for the database helper, the network check and the progress dialog's construction.
	 */
	private Context mContext;
	/**
	 * Non-null only while a dialog is open; both dismissProgress and the cancel listener reset it
	 * to null.
	 */
	private ProgressDialog mProgress;
	private boolean showProgress;
	/**
	 * Passed to getValidSuggestionsUserIds and also used as the limit of each per-user ratings
	 * query.
	 */
	private long maxItemsToShow;
	private boolean returnSuggestions;

	/**
	 * Keys of the map returned by doInBackground and handed to onPostExecute.
	 */
	public static final String RESULT_SUGGESTIONS = "suggestions";
	public static final String RESULT_N_COMMIT_READY = "n_commit_ready";
	public static final String RESULT_SUCCESS = "success";

	/**
	 * Constructor
	 * @param context Context (most likely - activity)
	 * @param returnSuggestions whether to select and return N suggestions
	 */
	public FetchMMUserRatingsTask(Context context, int maxItemsToShow, boolean showProgress, boolean returnSuggestions) {
		this.mContext = context;
		this.showProgress = showProgress;
		this.maxItemsToShow = maxItemsToShow;
		this.returnSuggestions = returnSuggestions;
	}

	@Override
	protected void onPreExecute() {
		if (showProgress) showProgress();
	}

	@Override
	final protected Map<String, Object> doInBackground(Void... p) {
		Map<String, Object> ret = new HashMap<>(2);
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);
		try {
			int currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
			// Only -1 is treated as "no self user"; the task then returns an empty list, zero
			// ready suggestions and false.
			if (currentUserId == -1) {
				ret.put(RESULT_SUGGESTIONS, new ArrayList<>());
				ret.put(RESULT_N_COMMIT_READY, 0);
				ret.put(RESULT_SUCCESS, false);
				return ret;
			}
			// Counted before any server data is merged, so it reflects the table as it was when
			// the task started.
			ret.put(RESULT_N_COMMIT_READY, dbHelper.getPreparedQueries().getNReadyForCommitSuggestions(currentUserId));
			if (Network.isNetworkAvailable(mContext)) {
				String requestUrl = ApiUrls.get(dbHelper, "mobile.svc/ey/swipe/users/{id}/userslist")
						.replace("{id}", Integer.toString(currentUserId));

				HashMap<String, String> httpHeaders = new HashMap<>();
				httpHeaders.put("Accept", "json");
				httpHeaders.put("EO-Event-Code", "394");

				String lastTime = Settings.get().getString("load_ratings_timestamp");
				if (!TextUtils.isEmpty(lastTime)) {
					// For example, a stored value of "12345" turns ".../userslist" into
					// ".../userslist?t=12345"; an empty value sends the request without t.
					requestUrl = String.format("%s?t=%s", requestUrl, lastTime);
				}

				NetworkResponse nResp =
						Network.doRequest(new NetworkRequest(requestUrl, null, NetworkRequest.Method.GET, httpHeaders));
				int respCode = nResp.getResponseCode();
				if (respCode >= 200 && respCode < 300) {
					String timeStamp = nResp.connection.getHeaderField("EO-Timestamp");
					// keep only the integral part of the server timestamp
					if (!TextUtils.isEmpty(timeStamp)) {
						// A dot is looked for first and a comma only when there is no dot, e.g.
						// "12345.67" and "12345,67" both become "12345"; a missing header stays
						// empty.
						int index = timeStamp.indexOf(".");
						if (index != -1) {
							timeStamp = timeStamp.substring(0, index);
						} else {
							index = timeStamp.indexOf(",");
							if (index != -1) timeStamp = timeStamp.substring(0, index);
						}
					}
					String response = nResp.readResponse();
					JSONArray respObj = new JSONArray(response);
					List<MMUserRatingsModel> updRatings = new ArrayList<>(respObj.length());
					for (int i = 0; i < respObj.length(); i++) {
						JSONObject jRating = respObj.getJSONObject(i);
						// An entry without an integer id or mark is skipped on its own; the
						// remaining entries are still applied.
						try {
							MMUserRatingsModel rating = new MMUserRatingsModel(currentUserId,
									jRating.getInt("id"), jRating.getInt("mark"));
							updRatings.add(rating);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					for (MMUserRatingsModel rating : updRatings) {
						// When a row with the same id exists, only its rating is overwritten, so
						// its other stored fields are kept by the upsert.
						MMUserRatingsModel local = dbHelper.getMMUserRatingsDAO().queryForId(rating.getId());
						if (local != null) {
							local.setRating(rating.getRating());
							rating = local;
						}
						dbHelper.getMMUserRatingsDAO().createOrUpdate(rating);
					}
					// Saved only after every rating is written; if anything earlier throws, the
					// old timestamp stays and the next run requests the same range again.
					Settings.get().putString("load_ratings_timestamp", timeStamp);
				}
			}
			if (returnSuggestions) {
				// For each valid user id, the top-rated uncommitted rating of this user is taken.
				// If none exists, a zero-rated row with the other user's model attached is created
				// and stored.
				Set<Integer> users = dbHelper.getPreparedQueries().getValidSuggestionsUserIds(currentUserId, maxItemsToShow);
				List<MMUserRatingsModel> suggestions = new ArrayList<>();
				for (Integer userId : users) {
					List<MMUserRatingsModel> tempSuggestions = dbHelper.getMMUserRatingsDAO().queryBuilder()
							.orderBy("rating", false).limit(maxItemsToShow).where()
							.eq("this_user", currentUserId).and().eq("committed", false).and().eq("other_user", userId)
							.query();
					if (tempSuggestions != null && tempSuggestions.size() > 0) {
						suggestions.add(tempSuggestions.get(0));
					} else {
						MMUserRatingsModel suggestion = new MMUserRatingsModel(currentUserId, userId, 0);
						suggestion.setOtherUserId((MMUserModel) dbHelper.getMMUserDAO().queryForId(userId));
						suggestions.add(suggestion);
						dbHelper.getMMUserRatingsDAO().createOrUpdate(suggestion);
					}
				}
				// Suggestions end up in the model's BY_ORDER comparator order, not in the
				// iteration order of the id set.
				Collections.sort(suggestions, MMUserRatingsModel.getComparator(MMUserRatingsModel.SortParameter.BY_ORDER));
				ret.put(RESULT_SUGGESTIONS, suggestions);
			}
			ret.put(RESULT_SUCCESS, true);
		} catch (Exception e) {
			ret.put(RESULT_SUGGESTIONS, new ArrayList<>());
			ret.put(RESULT_N_COMMIT_READY, 0);
			ret.put(RESULT_SUCCESS, false);
			e.printStackTrace();
		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		return ret;
	}

	@Override
	protected void onPostExecute(Map<String, Object> result) {
		dismissProgress();
	}

	@Override
	protected void onCancelled(Map<String, Object> result) {
		dismissProgress();
	}

	private void showProgress() {
		// Dismissing first keeps at most one dialog tracked in mProgress when showProgress runs
		// again.
		dismissProgress();
		mProgress = new ProgressDialog(mContext, R.style.ProgressDialog);
		mProgress.show();
		mProgress.setContentView(R.layout.load_dialog);
		// Cancelling the dialog calls cancel(true) and drops the reference, so the dismissProgress
		// call from onCancelled then finds nothing to dismiss.
		mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				cancel(true);
				mProgress = null;
			}
		});
	}

	private void dismissProgress() {
		// Does nothing when no dialog is tracked, so it may be called from both completion paths.
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	/**
	 * Reset user ratings update timestamp causes this task to assume it's run for the first time
	 */
	public static void resetUpdateRatingsTimestamp() {
		// The null value makes the isEmpty check in doInBackground treat the next run as a full,
		// unfiltered load.
		Settings.get().putString("load_ratings_timestamp", null);
	}
}
