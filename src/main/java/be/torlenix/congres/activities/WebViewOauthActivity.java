/*
 * Shows an OAuth sign-in page in a WebView and returns the token it yields to the calling
 * activity. onCreate adds a WebView to the layout, configures it, then uses the "selected_account"
 * intent extra to choose a sharing model, handing it the WebView, the handler and this activity as
 * its callback before calling getToken. setResponseCode is the callback interface given to each
 * model: a non-null token is put under "token" in the result intent with RESULT_OK, and the
 * activity then finishes either way. onActivityResult sends an "authtoken" from a
 * REQUEST_GOOGLE_AUTHORIZE result down the same path.
 */
package be.torlenix.congres.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.sharing.FacebookModel;
import be.torlenix.congres.sharing.LinkedIn2Model;
import be.torlenix.congres.sharing.ShareCallbackInterface;
import be.torlenix.congres.sharing.TwitterModel;

public class WebViewOauthActivity extends BaseActivity implements ShareCallbackInterface {
    
    /**
     * Request code whose result, when RESULT_OK, carries an "authtoken" extra that
     * onActivityResult passes to setResponseCode.
     */
    private static final int REQUEST_GOOGLE_AUTHORIZE  = 0x1BE;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before the try so the finally can release it once the model has been built and
        // getToken has been called.
        SQLiteDataHelper mDbHelper = getHelperInternal(this);

        try {
            // findViewById must find top_content_container in the content view already set, or the
            // cast and addView fail with a NullPointerException.
            WebView mOauthWebView = new WebView(this);
            ((ViewGroup) findViewById(R.id.top_content_container)).addView(mOauthWebView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            WebSettings mSettings = mOauthWebView.getSettings();
            // JavaScript is on, which is why onCreate carries the SetJavaScriptEnabled lint
            // suppression; the settings below stop passwords, form data and pages from being
            // stored.
            mSettings.setJavaScriptEnabled(true);
            mSettings.setSavePassword(false);
            mSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            mSettings.setAppCacheEnabled(false);
            mSettings.setSaveFormData(false);
            mOauthWebView.requestFocus(View.FOCUS_DOWN);
            // Requesting focus on touch down and up makes sure the WebView holds focus when
            // tapped; returning false leaves the event to the WebView's own handling.
            mOauthWebView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    
                    return false;
                }
            });

            // account type codes: 10111 LinkedIn, 10222 Twitter, 10333 Facebook
            int type = getIntent().getIntExtra("selected_account", 10111);

            switch (type) {
                case 10111:
                    LinkedIn2Model linkedIn2Model = new LinkedIn2Model(mDbHelper, mOauthWebView, getHandler(), this);
                    linkedIn2Model.getToken();
                    break;
                case 10222:
                    TwitterModel mode = new TwitterModel(mDbHelper, null, mOauthWebView, getHandler(), this, -1);
                    mode.getToken();
                    break;
                case 10333:
                    FacebookModel facebookModel = new FacebookModel(mDbHelper, null, mOauthWebView, getHandler(), this);
                    facebookModel.getToken();
                    break;
            }
        } finally {
            // Only a helper that was actually obtained gets released.
            if (mDbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void setResponseCode(int code, String token) {
        // A null token skips setResult, so unless a result was set elsewhere the caller receives
        // the default RESULT_CANCELED.
        if (token != null) {
            // Any intent returned by getResultIntent is reused, so its extras travel with the
            // token.
            Intent i = getResultIntent();
            if (i == null) {
                i = new Intent();
            }
            i.putExtra("token", token);

            setResult(RESULT_OK, i);
        }
        finish();
    }

    @Override
    public void showWebView() {

    }

    @Override
    public void hideWebView() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_GOOGLE_AUTHORIZE:
                // Any result other than RESULT_OK leaves the activity open.
                if (resultCode == RESULT_OK) {
                    setResponseCode(RESULT_OK, data.getStringExtra("authtoken"));
                }
                break;
        }
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    /**
     * onCreate looks up top_content_container in the content view, so this layout must provide it.
     */
    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }
}
