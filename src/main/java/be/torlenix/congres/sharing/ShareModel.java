/*
 * Base for WebView-driven OAuth sharing: it holds the WebView, the handler and the activity
 * callback. It installs a WebViewClient that hands each navigation starting with callbackUrl to
 * the subclass's processWebViewUrl instead of loading it. Subclasses set callbackUrl after this
 * constructor, and the client reads the field at each navigation, so that order works. loadUrl
 * posts to the handler, and post or getToken choose between sharing and fetching only a token
 * through the getToken flag.
 */
package be.torlenix.congres.sharing;

import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

public abstract class ShareModel {

    /**
     * Result codes passed to setResponseCode.
     */
    public static final int SHARE_RESULT_OK = 111;
    public static final int SHARE_RESULT_ERROR = 222;
    public static final int SHARE_RESULT_DUPLICATE = 333;


    protected String callbackUrl;
    protected WebView webView;
    protected ShareCallbackInterface activityCallback;
    protected boolean getToken;
    protected ObjectToShare data;
    protected Handler h;

    protected ShareModel(ObjectToShare data, WebView webView, Handler h, ShareCallbackInterface callback) {
        this.data = data;
        this.webView = webView;
        this.h = h;
        this.activityCallback = callback;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = false;
                // Prefix match, so the callback URL with any query or fragment is caught and not
                // loaded in the view.
                if (url.startsWith(callbackUrl)) {
                    processWebViewUrl(url);
                    result = true;
                } else {
                    result = super.shouldOverrideUrlLoading(view, url);
                }
                return result;
            }
        });
    }

    abstract void processWebViewUrl(String url);

    /**
     * Sends ua as a User-agent request header; like the other overload, the load runs on the
     * handler's thread.
     */
    protected void loadUrl(final String url, String ua) {
        final HashMap<String, String> header = new HashMap<String, String>();
        header.put("User-agent", ua);
        h.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url, header);
            }
        });
    }

    /**
     * Loads are queued on the handler rather than run directly, so callers on any thread can use
     * it and loads run in call order.
     */
    protected void loadUrl(final String url) {
        h.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    public void post() {
        getToken = false;
    }

    public void getToken() {
        getToken = true;
    }

    public WebView getWebView() {
        return webView;
    }
}
