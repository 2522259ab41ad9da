/*
 * Obtains a LinkedIn OAuth 2 access token through the shared WebView; nothing is posted in this
 * model. getToken loads the authorization URL built in the constructor. When the WebView reaches
 * the configured callback URL, processWebViewUrl checks the returned state against the fixed value
 * sent and pulls out the code. It then exchanges the code for a token with a POST on a new thread.
 * The token, or an error, is handed to setResponseCode from that thread.
 */
package be.torlenix.congres.sharing;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.utils.ConfigUnits;

import org.json.JSONObject;

public class LinkedIn2Model extends ShareModel {

    private static final String CODE_BASE_URL = "https://www.linkedin.com/uas/oauth2/authorization?response_type=code";
    private static final String TOKEN_BASE_URL = "uas/oauth2/accessToken?grant_type=authorization_code";
    private static final String STATE = "dsa67sd8";

    private String apiKey;
    private String apiSecret;
    private String codeUrl;

    public LinkedIn2Model(SQLiteDataHelper dbHelper, WebView webView, Handler h, ShareCallbackInterface callback) {
        // No item is shared here, so data is passed as null.
        super(null, webView, h, callback);

        //Get LinkedIn Api credentials into the model
        apiKey = ConfigUnits.getString(dbHelper, "linkedinKey");
        apiSecret = ConfigUnits.getString(dbHelper, "linkedinSecret");

        //Get callback URL
        callbackUrl = ConfigUnits.getString(dbHelper, "linkedinSharingCallback");
        // Trimmed so the prefix match in ShareModel works; unlike the Facebook model, no trailing
        // slash is added.
        if (!TextUtils.isEmpty(callbackUrl)) callbackUrl = callbackUrl.trim();

        //Other inits
        this.h = h;
        this.webView = webView;

        //Pre-compose states for authorization URL
        codeUrl = String.format("%s&client_id=%s&state=%s&redirect_uri=%s",
                CODE_BASE_URL,
                apiKey,
                STATE,
                callbackUrl);

    }

    @Override
    public void getToken() {
        super.getToken();
        // showWebView is not called here, unlike in the Facebook model.
        loadUrl(codeUrl);
    }

    @Override
    void processWebViewUrl(String url) {
        // Replacing '#' with '?' lets parameters returned in the fragment be read as query
        // parameters.
        Uri uri = Uri.parse(url.replace('#', '?'));
        // A missing or different state reports an error and stops before any token request.
        if (!STATE.equals(uri.getQueryParameter("state"))) {
            if (activityCallback != null) {
                activityCallback.setResponseCode(ShareModel.SHARE_RESULT_ERROR, null);
            }
            return;
        }
        String accessCode = uri.getQueryParameter("code");
        if(TextUtils.isEmpty(accessCode) && activityCallback != null){
            activityCallback.setResponseCode(ShareModel.SHARE_RESULT_ERROR, null);
        } else {
            requestAccessToken(accessCode);
        }
    }

    private void requestAccessToken(String accessCode) {
        // All parameters travel in the query string of a POST that has no body.
        final String url = String.format("%s&code=%s&redirect_uri=%s&client_id=%s&client_secret=%s",
                Settings.get().getString("linkedinHost", "https://www.linkedin.com/") + TOKEN_BASE_URL,
                accessCode,
                callbackUrl,
                apiKey,
                apiSecret);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkRequest r = new NetworkRequest(
                        url,
                        null,
                        NetworkRequest.Method.POST);

                String token = null;
                try {
                    String response = Network.doRequest(r).readResponse();
                    JSONObject jObj = new JSONObject(response);
                    // optString gives an empty string when access_token is absent, so a missing
                    // token becomes an error below instead of an exception.
                    token = jObj.optString("access_token");
                } catch (Exception e) {
                    e.printStackTrace();
                }

               if (activityCallback != null) {
                   //Result code: SHARE_RESULT_ERROR in case if user did not grant access or if something goes wrong
                   final int rc = TextUtils.isEmpty(token) ?
                           ShareModel.SHARE_RESULT_ERROR : ShareModel.SHARE_RESULT_OK;
                   activityCallback.setResponseCode(rc, token);
               }
            }
        });
        thread.start();
    }
}
