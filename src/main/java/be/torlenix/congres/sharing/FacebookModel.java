/*
 * Shares a conference item to a Facebook wall, or only fetches an access token, through the OAuth
 * code flow in the shared WebView. The constructor reads the keys, the callback URL and the
 * default link from config and prepares the login URL and post fields. post or getToken shows the
 * WebView and loads the login page. When a navigation starts with the callback URL, ShareModel's
 * client calls processWebViewUrl, which exchanges the code for a token on a new thread and then
 * either reports the token or posts the message. Results reach the activity through
 * setResponseCode, called from that worker thread.
 */
package be.torlenix.congres.sharing;

import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.webkit.WebView;

import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.utils.ConfigUnits;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FacebookModel extends ShareModel {

    private final String AUTHORIZE_URL = "https://www.facebook.com/dialog/oauth";
    private final String REVOKE_URL = "oauth/access_token";
    private final String POST_URL = "https://graph.facebook.com/me/feed";

    /**
     * Holds a placeholder until the constructor replaces it with the full authorize URL.
     */
    private String loginUrl = "about::blank";
    private String accessToken = null;
    private String title = null;
    private String message = null;
    private String picture = null;
    private String website = null;
    /**
     * Written and read by the token thread; it is reset to OK at the start of each exchange.
     */
    private int resultCode = ShareModel.SHARE_RESULT_OK;


    private String facebookKey;
    private String facebookSecret;
    private String defaultShareUrl;

    public FacebookModel(SQLiteDataHelper dbHelper, ObjectToShare data, WebView webView, Handler h, ShareCallbackInterface callback) {
        super(data, webView, h, callback);

        //Get callback url
        callbackUrl = ConfigUnits.getString(dbHelper, "facebookSharingCallback");
        if (!TextUtils.isEmpty(callbackUrl)) {
            callbackUrl = callbackUrl.trim();
            if (!callbackUrl.replaceAll("\\/\\/", "").contains("/")) {
                callbackUrl += "/";
            }
        }

        //Get Default URL for sharing
        defaultShareUrl = ConfigUnits.getString(dbHelper, "shareUrl");

        //Get Facebook Api credentials
        facebookKey = ConfigUnits.getString(dbHelper, "facebookKey");
        facebookSecret = ConfigUnits.getString(dbHelper, "facebookSecret");

        //Construct auth url
        StringBuilder sb = new StringBuilder(AUTHORIZE_URL);
        sb.append("?client_id=").append(facebookKey);
        // The redirect_uri is encoded the same way here and in the token request, so both carry
        // the same value.
        sb.append("&redirect_uri=").append(URLEncoder.encode(callbackUrl));
        sb.append("&response_type=").append("code");
        sb.append("&scope=").append("publish_stream");
        sb.append("&display=").append("wap");
        loginUrl = sb.toString();


        //Assign message, title, etc.
        if (data != null) {
            // With a link, the title and URL fill the post's description and link and the message
            // is the full info alone; without one, title and info are joined, e.g. "Keynote" and
            // "Hall B" give "Keynote: Hall B", and postMessage falls back to the configured share
            // URL.
            if (!TextUtils.isEmpty(data.getLinkUrl())) {
                title = data.getTitle().trim();
                website = data.getLinkUrl().trim();
                message = data.getFullInfo();
            } else {
                message = String.format("%s: %s",
                        data.getTitle(),
                        data.getFullInfo());
            }
            picture = data.getImageUrl();
        }
    }

    @Override
    void processWebViewUrl(String url) {
        //Get access code from URL
        Uri uri = Uri.parse(url);
        // The callback's code parameter is the one-time authorization code; with no code and a
        // registered callback the share is reported as failed at once.
        String accessCode = uri.getQueryParameter("code");
        if(TextUtils.isEmpty(accessCode) && activityCallback != null){
            activityCallback.setResponseCode(ShareModel.SHARE_RESULT_ERROR, null);
        } else {
            requestAccessToken(accessCode);
        }
    }

    private void requestAccessToken(String accessCode) {
        // The Graph host comes from Settings with the public host as default, so a configured host
        // replaces it in the token URL.
        StringBuilder sb = new StringBuilder(Settings.get().getString("facebookGraphHost", "https://graph.facebook.com/") + REVOKE_URL);
        sb.append("?client_id=").append(facebookKey);
        sb.append("&redirect_uri=").append(URLEncoder.encode(callbackUrl));
        sb.append("&client_secret=").append(facebookSecret);
        sb.append("&code=").append(accessCode);
        final String url = sb.toString();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Reset so a failure from an earlier attempt does not carry over into this
                // exchange.
                resultCode = ShareModel.SHARE_RESULT_OK;
                NetworkRequest r = new NetworkRequest(url, null, NetworkRequest.Method.GET);
                String response = null;
                try {
                    response = Network.doRequest(r).readResponse();
                    // A body without access_token marks failure, but parsing still runs; getString
                    // then throws if the key is missing and the catch sets the same error.
                    if (response != null && !response.contains("access_token")) {
                        resultCode = ShareModel.SHARE_RESULT_ERROR;
                    }
                    JSONObject jObj = new JSONObject(response);
                    accessToken = jObj.getString("access_token");
                } catch (Exception e) {
                    e.printStackTrace();
                    resultCode = ShareModel.SHARE_RESULT_ERROR;
                }

                //Post data to the facebook wall
                if (resultCode == ShareModel.SHARE_RESULT_ERROR) {
                    //Something goes wrong while fetching access token
                    if (activityCallback != null) {
                        activityCallback.setResponseCode(resultCode, accessToken);
                    }
                } else {
                    //All goes ok - post data
                    if (getToken) {
                        //We were asked just to receive an access token
                        if (activityCallback != null) {
                            // A successful exchange can still yield an empty token, which is
                            // reported as an error.
                            resultCode = !TextUtils.isEmpty(accessToken) ?
                                    ShareModel.SHARE_RESULT_OK : ShareModel.SHARE_RESULT_ERROR;
                            activityCallback.setResponseCode(resultCode, accessToken);
                        }
                    } else {
                        // Posting runs on this same worker thread, so the HTTP call stays off the
                        // thread that created the model.
                        postMessage();//Real posting to FB
                    }
                }
            }
        });
        thread.start();
    }

    @Override
    public void post() {
        super.post();
        // activityCallback is used here without a null check, so post needs a callback supplied at
        // construction.
        activityCallback.showWebView();
        // Both loads go through the handler queue, so the blank URL is loaded before the login
        // URL.
        loadUrl("about::blank");
        loadUrl(loginUrl);
    }

    @Override
    public void getToken() {
        // Same flow as post, but the getToken flag set by super makes the token thread report the
        // token instead of posting.
        super.getToken();
        activityCallback.showWebView();
        loadUrl("about::blank");
        loadUrl(loginUrl);
    }

    private boolean loginCallback(String url) {
        boolean result = false;
        Uri uri = Uri.parse(url.replace('#', '?'));
        if (uri.getQueryParameter("error_reason") == null) {
            accessToken = uri.getQueryParameter("access_token");
            if (getToken) {
                //Just wanted to login and have the access token
                if (activityCallback != null) {
                    activityCallback.setResponseCode(ShareModel.SHARE_RESULT_OK, accessToken);
                }
            }
            result = true;
        }
        return result;
    }


    public void postMessage() {
        // Uses the Apache HttpClient directly; its connection manager is shut down in finally
        // whether or not the request succeeds.
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(POST_URL);
        int result = ShareModel.SHARE_RESULT_OK;
        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("access_token", accessToken));
            // Html.fromHtml turns the message's markup into plain text before it is sent.
            nameValuePairs.add(new BasicNameValuePair("message", Html.fromHtml(message).toString()));
            nameValuePairs.add(new BasicNameValuePair("picture", picture));
            // With no item link, the configured share URL and an empty description are sent
            // instead.
            if (!TextUtils.isEmpty(website)) {
                nameValuePairs.add(new BasicNameValuePair("link", website));
                nameValuePairs.add(new BasicNameValuePair("description", title));
            } else {
                nameValuePairs.add(new BasicNameValuePair("link", defaultShareUrl));
                nameValuePairs.add(new BasicNameValuePair("description", ""));
            }
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);

            BufferedReader r = new BufferedReader(new BufferedReader(new InputStreamReader(
                    response.getEntity().getContent())));

            // Only the first line of the body is read; any occurrence of "error" in it marks
            // failure, otherwise the post counts as OK.
            String line = r.readLine();
            r.close();
            if (line != null && line.contains("error")) {
                result = ShareModel.SHARE_RESULT_ERROR;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = ShareModel.SHARE_RESULT_ERROR;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        // No token is passed back after posting; the caller gets only the result code.
        if (activityCallback != null)
            activityCallback.setResponseCode(result, null);
    }
}
