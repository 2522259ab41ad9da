/*
 * Shows a list of tweets fetched as JSON from the URL stored in the fragment arguments, refreshed
 * on a timer. When the network is available, onCreateView posts a runnable on the main looper; it
 * keeps retrying every 10 ms until onActivityCreated sets isActivityCreated, then starts a
 * GetTwitterTask and reschedules itself after the configured update interval. The task downloads
 * and parses on a background thread, and its onPostExecute refills the shared twitterList that
 * onActivityCreated bound to the adapter. onDestroyView clears the flag and removes the pending
 * runnable, so no new fetch starts and late results leave the views alone.
 */
package be.torlenix.congres.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.TwitterAdapter;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.TwitterModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.tasks.BaseAsyncTask;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterFeedFragment extends BaseFragment {
	/**
	 * Bundle key for the feed URL; newInstance writes it and the polling runnable reads it back on
	 * each fetch.
	 */
	private static final String ARG_TWITTER_URL = "URL";

	private ListView tweetsListView;
	private TwitterAdapter adapter;
	/**
	 * The adapter holds this same instance and the task refills it in place, so reassigning the
	 * field would leave the adapter on a stale list.
	 */
	private ArrayList<TwitterModel> twitterList = new ArrayList<TwitterModel>();
	/**
	 * Set in onActivityCreated and cleared in onDestroyView; it gates both the start of polling
	 * and any view update in onPostExecute.
	 */
	private boolean isActivityCreated;
    
    private Handler mUiHandler;
    private Runnable mGetTweetsRunnable;
    private String hashTag;
	private ProgressBar progress;
	private View emptyText;
    private TextView hashTagView;
	private int hashTagColor;
	
	public static TwitterFeedFragment newInstance(String url) {
		TwitterFeedFragment f = new TwitterFeedFragment();
		Bundle args = new Bundle();
        args.putString(ARG_TWITTER_URL, url);
		f.setArguments(args);
        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = null;
		// The helper is released in the finally block once view setup ends, even if inflation
		// throws.
		final SQLiteDataHelper dbHelper = getHelperInternal();
		try {
			v = inflater.inflate(R.layout.twitter_feed, container, false);
			progress = (ProgressBar) v.findViewById(R.id.progress);
			progress.getIndeterminateDrawable().setColorFilter(LFUtils.getInteractiveColor(dbHelper), PorterDuff.Mode.MULTIPLY);
			emptyText = v.findViewById(R.id.empty_view);

			tweetsListView = (ListView) v.findViewById(R.id.tweets_list_view);
            hashTagView = (TextView) v.findViewById(R.id.hash_tag);

			hashTag = ConfigUnits.getString(dbHelper, "hashTag");
			// Without a network no runnable is ever scheduled for this view, so mUiHandler stays
			// null and onDestroyView has nothing to remove.
			if (!Network.isNetworkAvailable(activity)) {
				CancelableSnackBar.make(getRootView(), activity, getString(R.string.network_unavailable), 0).show();
				progress.setVisibility(View.GONE);
			} else {
                hashTagColor = dbHelper.getPreparedQueries().getLooknFeelColor(String.valueOf(107), 5);
                mUiHandler = new Handler(Looper.getMainLooper());
                mGetTweetsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Poll again shortly until the activity is created, then refresh periodically
                        if (isActivityCreated) {
                            new GetTwitterTask(getArguments().getString(ARG_TWITTER_URL), hashTagColor).execute();
                            // The interval is configured in seconds, so a value of 60 gives 60000
                            // ms. The repost does not wait for the task it just started to finish.
                            mUiHandler.postDelayed(this, ConfigUnits.getInt(dbHelper, "twitterUpdateInterval") * 1000);
                        } else {
                            // The view exists but the activity is not created yet, so retry after
                            // 10 ms rather than start a fetch whose result could not be shown.
                            mUiHandler.postDelayed(this, 10);
                        }
                    }
                };
                // Posted rather than run directly, so the first check happens after onCreateView
                // has returned.
                mUiHandler.post(mGetTweetsRunnable);
			}
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}

		return v;
	}

    @Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		isActivityCreated = true;
		adapter = new TwitterAdapter(twitterList, getActivity());

		tweetsListView.setAdapter(adapter);
        hashTagView.setText(hashTag);
        ViewUtils.setVisible(hashTagView, hashTag);
	}

    @Override
	public void onDestroyView() {
		super.onDestroyView();
		isActivityCreated = false;
        if (mUiHandler != null) {
            // Stops the pending repost. A task already running still completes, but its
            // onPostExecute sees isActivityCreated false and skips the views.
            mUiHandler.removeCallbacks(mGetTweetsRunnable);
            mUiHandler = null;
        }
        mGetTweetsRunnable = null;
	}

	/**
	 * Non-static inner class so onPostExecute can reach the fragment's list, adapter and views.
	 */
	public class GetTwitterTask extends BaseAsyncTask<ArrayList<TwitterModel>> {
		private String tweetUrl;
		private final HashMap<String, String> httpHeaders = new HashMap<String, String>();
		private int hashTagColor;

		public GetTwitterTask(String tweetUrl, int tagColor) {
			// Each poll builds a new task, so these headers are set again for every request.
			httpHeaders.put("Accept", "json");
			httpHeaders.put("EO-Event-Code", "394");

			this.tweetUrl = tweetUrl;
			this.hashTagColor = tagColor;
		}

		@Override
		protected ArrayList<TwitterModel> doInBackground(Void... params) {
			ArrayList<TwitterModel> tweets = new ArrayList<TwitterModel>();
            // A null or empty URL returns an empty list, which shows the empty view without the
            // error snackbar.
            if (!TextUtils.isEmpty(tweetUrl)) {
                try {
                    final NetworkRequest request = new NetworkRequest(tweetUrl, null, NetworkRequest.Method.GET, httpHeaders);
                    String result = Network.doRequest(request).readResponse();

                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray tweetsArr = jsonObject.getJSONArray("tweets");

                    for (int i = 0; i < tweetsArr.length(); i++) {
                        try {
                            JSONObject jsonTwitter = tweetsArr.getJSONObject(i);
                            TwitterModel tweetObj = parseJsonTweet(jsonTwitter);
                            // Called on the background thread; its return value is discarded.
                            tweetObj.getPreparedMessage();
                            tweets.add(tweetObj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // One malformed element aborts the whole batch with null, the same
                            // error path as a network failure, instead of skipping that element.
                            return null;
                        }
                    }
                } catch (IOException | JSONException ioe) {
                    ioe.printStackTrace();
                    // Covers I/O failures and top-level parse errors, such as a missing "tweets"
                    // array; null makes onPostExecute show the fetch-error snackbar.
                    tweets = null;
                }
            }

			return tweets;
		}

		public TwitterModel parseJsonTweet(JSONObject jsonTwitter) throws JSONException {
			TwitterModel tweetObj = new TwitterModel(hashTagColor);

			// optString yields an empty string for a missing key, so an absent field never throws
			// here.
			tweetObj.setAgo(jsonTwitter.optString("createdate"));
			tweetObj.setAtUsername(jsonTwitter.optString("user_name"));
			tweetObj.setMessage(jsonTwitter.optString("message_text"));
			tweetObj.setStatusId("620887434776211456");
			tweetObj.setUsername(jsonTwitter.optString("display_name"));
			tweetObj.setPictureUrl(jsonTwitter.optString("profile_img"));

			return tweetObj;
		}

		@Override
		protected void onPostExecute(ArrayList<TwitterModel> tweets) {
			if (isActivityCreated) {
				progress.setVisibility(View.INVISIBLE);
				// For both null and empty results, twitterList is left as it was, so items from an
				// earlier successful fetch stay in the adapter.
				if (tweets == null) {
					CancelableSnackBar.make(getRootView(), getActivity(), getString(R.string.info_fetch_error), -1).show();
					emptyText.setVisibility(View.VISIBLE);
				} else if (tweets.isEmpty()) {
					emptyText.setVisibility(View.VISIBLE);
				} else {
					emptyText.setVisibility(View.INVISIBLE);

					// Clearing and refilling keeps the list instance the adapter holds, so
					// notifyDataSetChanged is enough to redraw.
					twitterList.clear();
					twitterList.addAll(tweets);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
