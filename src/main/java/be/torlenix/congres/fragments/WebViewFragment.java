package be.torlenix.congres.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the url given by setUrl in a WebView of its own; links open in the same view,
 * and the screen's progress bar runs while a page loads.
 */
public class WebViewFragment extends BaseFragment {

    private String url;

    public WebViewFragment setUrl(String url) {
        this.url = url;
        return this;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                activity.updateProgressBarVisibility(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                activity.updateProgressBarVisibility(false);
            }
        });
        webView.loadUrl(url);
        return webView;
    }
}
