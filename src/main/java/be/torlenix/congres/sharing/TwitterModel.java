/*
 * Builds a status text from shared data, signs the user in through an OAuth page in the WebView,
 * then posts, retweets or posts an image, reporting a response code to activityCallback. post()
 * and getToken() both lead to getLoginUrl, which creates the client, watches the WebView for a
 * load of callbackUrl and, after a short delay, loads the authorize URL fetched in the background.
 * When the callback arrives with an oauth_verifier, the access token is exchanged off the main
 * thread and onSuccess receives a Twitter instance built on the same client. The fields client,
 * loginStarted, message, action and statusId carry state between these steps.
 */
package be.torlenix.congres.sharing;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.utils.ConfigUnits;

import java.io.File;
import java.net.URI;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Twitter;

public class TwitterModel extends ShareModel {

	public static final int SHARE_NEWS = 1001;

	/**
	 * Key, secret and callback URL come from ConfigUnits in the constructor.
	 */
	private String twitterKey, twitterSecret;

	private OAuthSignpostClient client;
	private String message = "", statusId;
	/**
	 * Stays SHARE unless the shared data names another action.
	 */
	private TwitterAction action = TwitterAction.SHARE;
	/**
	 * Set once the callback has been seen; it keeps a second callback load from starting another
	 * token exchange.
	 */
	private boolean loginStarted = false;

	public TwitterModel(SQLiteDataHelper dbHelper, ObjectToShare data, WebView webView, 
			Handler h, ShareCallbackInterface callback, int mode) {
		super(data, webView, h, callback);
		twitterKey = ConfigUnits.getString(dbHelper, "twitterKey");
		twitterSecret = ConfigUnits.getString(dbHelper, "twitterSecret");
		callbackUrl = ConfigUnits.getString(dbHelper, "twitterSharingCallback");
		String hashTag = ConfigUnits.getString(dbHelper, "hashTag");
		// Trimmed because the callback is later found with contains(), and stray whitespace would
		// stop any match.
		if (!TextUtils.isEmpty(callbackUrl)) {
			callbackUrl = callbackUrl.trim();
		}
		if (data != null) {
			// News mode adds the link, then the hash tag, each only while the text stays under 114
			// characters. Example: a title of 80 and a link of 30 give 80+30+1 = 111, so the link
			// is kept; a hash tag of 5 would give 111+5+1 = 117, so it is dropped.
			if (mode == SHARE_NEWS) {
				message = data.getTitle();
				if ((message.length() + data.getLinkUrl().length() + 1) < 114) {
					message = message + " " + data.getLinkUrl();
				}
				if ((message.length() + hashTag.length() + 1) < 114) {
					message = message + " " + hashTag;
				}
			} else {
				// Other modes put the hash tag first and apply no length check here; the text is
				// cut to 114 characters only when it is posted.
				message = hashTag + " " + String.format("%s: %s",
						data.getTitle(), data.getFullInfo());
			}
			// The action and status id are taken only when the data supplies an action, so
			// statusId stays null for plain shares.
			if (data.getTwitterAction() != null) {
				this.action = data.getTwitterAction();
				this.statusId = data.getTwitterStatusId();
			}
		}
	}

	@Override
	public void post() {
		super.post();
		// A blank page is loaded first, so the previous page is not on screen while the authorize
		// URL is fetched.
		loadUrl("about:blank");
		getLoginUrl();
	}

	@Override
	public void getToken() {
		super.getToken();
		getLoginUrl();
	}

	public void getLoginUrl() {
		// A new client is made on every call, so each login runs with its own client, which
		// onSuccess later wraps.
		client = new OAuthSignpostClient(twitterKey, twitterSecret, callbackUrl);
		activityCallback.showWebView();
		getWebView().setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				// Any page whose URL contains the callback counts, whatever its query string; a
				// missing verifier reports failure.
				if (url.contains(callbackUrl)) {
					final String verifier = Uri.parse(url).getQueryParameter(
							"oauth_verifier");

					if (verifier == null) {
						onFail();
					} else {
						// The flag is not reset in this class, so later callback loads on this
						// instance do not start another exchange.
						if (!loginStarted) {
							loginStarted = true;
							new AsyncTaskCompat<Void, Void, String[]>() {
								@Override
								protected String[] doInBackground(Void... params) {
									String[] accessToken = null;
									try {
										client.setAuthorizationCode(verifier);
										accessToken = client.getAccessToken();
									} catch (Exception e) {
										e.printStackTrace();
									}
									return accessToken;
								}

								@Override
								protected void onPostExecute(String[] result) {
									// A null result means the exchange threw; nothing is reported
									// then, and the WebView stays shown.
									if (result != null) {
										activityCallback.hideWebView();
										onSuccess(new Twitter(null, client));
									}
								}

							}.execute();
						}
					}
				}
			}

		});
		Handler handler = new Handler();
		// authorizeUrl runs in a background task because it needs the network; an exception there
		// reports failure through onFail.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					new AsyncTaskCompat<Void, Void, URI>() {
						@Override
						protected URI doInBackground(Void... params) {
							URI uri = null;
							try {
								uri = client.authorizeUrl();
							} catch (Exception e) {
								onFail();
							}
							return uri;
						}

						@Override
						protected void onPostExecute(URI result) {
							if (result != null) {
								getWebView().loadUrl(result.toString());
							}
						}

					}.execute();
				} catch (Exception ex) {
					onFail();
				}
			}

		}, 10);
	}

	@Override
	void processWebViewUrl(String url) {
	}

	private void onSuccess(final Twitter twitter) {
		try {
			// In token mode only the screen name is fetched and reported with code 111; no action
			// is run.
			if (getToken) {
				new AsyncTaskCompat<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						return twitter.getScreenName();
					}

					@Override
					protected void onPostExecute(String result) {
						activityCallback.setResponseCode(111,
								result);
					}
				}.execute();
				return;
			}
			// Each branch reports 111 when its call completes and 222 when it throws.
			switch (this.action) {
			case SHARE:
				new AsyncTaskCompat<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							// Math.min keeps substring in range for texts shorter than 114
							// characters; longer ones are cut to their first 114.
							if (data.getImageUri() != null) {
								twitter.updateStatusWithMedia(
										message.substring(0, Math.min(
												message.length(), 114)), null,
										new File(data.getImageUri().getPath()));
							} else {
								twitter.updateStatus(message.substring(0,
										Math.min(message.length(), 114)));
							}
						} catch (Exception ex) {
							return false;
						}
						return true;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						activityCallback.setResponseCode(
								result ? 111
										: 222, null);
					}
				}.execute();
				break;
			case RETWEET:
				new AsyncTaskCompat<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							// statusId must parse as a long; a null or non-numeric id throws and
							// is reported as 222.
							twitter.retweet(twitter.getStatus(Long
									.parseLong(statusId)));
						} catch (Exception ex) {
							return false;
						}
						return true;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						activityCallback.setResponseCode(
								result ? 111
										: 222, null);
					}
				}.execute();
				break;
			case SHARE_IMAGE:
				new AsyncTaskCompat<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							// The image is posted with empty text; a null image URI throws and
							// reports 222.
							twitter.updateStatusWithMedia("", null, new File(
									data.getImageUri().getPath()));
						} catch (Exception ex) {
							return false;
						}
						return true;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						activityCallback.setResponseCode(
								result ? 111
										: 222, null);
					}
				}.execute();
				break;
			}
		} catch (Exception ex) {
			onFail();
		}
	}

	/**
	 * Shared failure path; it sends code 222 with no payload.
	 */
	private void onFail() {
		activityCallback.setResponseCode(222, null);
	}

	public enum TwitterAction {
		SHARE,
		RETWEET,
		SHARE_IMAGE
	}

}
