/*
 * Shares on LinkedIn for ShareActivity: signs the user in through LinkedIn2Model in a web view,
 * then posts the "message" extra with the "url" and "imageUrl" extras as a LinkedIn share, tells
 * the user the outcome and closes.
 */
package be.torlenix.congres.sharing;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The sign-in result comes back through ShareCallbackInterface. The web view fills the whole
 * container, so showWebView and hideWebView do nothing.
 */
public class LinkedInLoginActivity extends BaseActivity implements ShareCallbackInterface {

    /**
     * Appended to the API host; the default host ends in a slash, so the two parts join into one
     * URL.
     */
    private static final String SHARES_URL = "v1/people/~/shares?format=json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        ((ViewGroup) findViewById(R.id.top_content_container)).addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The helper is released as soon as getToken returns, so it is only available during that
        // call.
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            new LinkedIn2Model(dbHelper, webView, getHandler(), this).getToken();
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }
    }

    /**
     * Called by LinkedIn2Model, off the main thread, once the sign-in ended.
     */
    @Override
    public void setResponseCode(int responseCode, String accessToken) {
        boolean shared = false;
        // With any other code, or an empty token, nothing is posted and the error toast is shown.
        if (responseCode == ShareModel.SHARE_RESULT_OK && !TextUtils.isEmpty(accessToken)) {
            try {
                // org.json drops a key whose value is null, so a missing "url" or "imageUrl" extra
                // leaves that field out of the share.
                JSONObject content = new JSONObject()
                        .put("submitted-url", getIntent().getStringExtra("url"))
                        .put("submitted-image-url", getIntent().getStringExtra("imageUrl"));
                JSONObject share = new JSONObject()
                        .put("comment", getIntent().getStringExtra("message"))
                        .put("content", content)
                        .put("visibility", new JSONObject().put("code", "anyone"));

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                headers.put("Content-Type", "application/json");
                headers.put("x-li-format", "json");
                // The host comes from the "linkedinApiHost" setting. The request keeps its own
                // copy of the header map.
                NetworkRequest request = new NetworkRequest(Settings.get().getString("linkedinApiHost", "https://api.linkedin.com/") + SHARES_URL, null, NetworkRequest.Method.POST, headers);
                request.setData(share.toString());
                // Only the status is checked; any 2xx counts as posted and the body is never read.
                int code = Network.doRequest(request).getResponseCode();
                shared = code >= 200 && code < 300;
            } catch (Exception e) {
                // A JSON, network or I/O failure is only logged; shared stays false and the error
                // toast follows.
                e.printStackTrace();
            }
        }

        final int message = shared ? R.string.share_message_posted : R.string.share_message_error;
        // The toast and finish must run on the main thread because this callback arrives on
        // another thread. The activity closes whatever the outcome.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LinkedInLoginActivity.this, message, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    public void showWebView() {
    }

    @Override
    public void hideWebView() {
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public int getContentViewId() {
        // onCreate adds the web view to top_content_container, so this layout must contain that
        // view.
        return R.layout.frame_container_layout;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }
}
