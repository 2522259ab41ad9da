/*
 * A WebView for detail HTML that recolors links with interactiveColor before loading. It opens
 * every tapped link outside the view: mailto links go to a send-to intent, tel links to a call,
 * and all others to a website action. Construction sets a scaled default font size, turns off
 * caching and form saving, and hides the scrollbars.
 */
package be.torlenix.congres.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import be.torlenix.congres.R;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.ViewUtils;

public class DetailsWebView extends WebView {

    public int interactiveColor;

    public DetailsWebView(Context context) {
        super(context);
        init();
    }

    public DetailsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DetailsWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String text, String mimeType, String encoding, String failUrl) {
        // The color is read when the content loads, so setinteractiveColor must be called before
        // loading for the new color to take effect.
        super.loadDataWithBaseURL(baseUrl, ViewUtils.changeLinkColorInHtml(text, getinteractiveColor()), mimeType, encoding, failUrl);
    }

    private void init() {
        // Converts the dimension from pixels to points. With density 2 and 32 px: 32 * 72 / 320 =
        // 7.2, which truncates to 7.
        int defaultFontSizePt = (int) (getResources().getDimension(R.dimen.default_text_size) * 72 / (160 * getResources().getDisplayMetrics().density));

        WebSettings settings = getSettings();
        // Scales the point size up: 7 / 0.41 is about 17.07, which gives a default font size of
        // 17.
        settings.setDefaultFontSize((int) (defaultFontSizePt / 0.41));
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setSaveFormData(false);
        setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    try {
                        // If no app can handle the send-to intent, the exception is caught and
                        // ignored, so the link does nothing.
                        getContext().startActivity(new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url)));
                    } catch (RuntimeException e) {
                        // no app can send this mail
                    }
                } else if (url.startsWith("tel:")) {
                    ActivityUnits.makeCall(getContext(), url);
                } else {
                    ActivityUnits.goToWebSite(getContext(), url);
                }
                // Returning true for every URL stops the WebView from ever navigating away from
                // its loaded content.
                return true;
            }
        });
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    }

    @Override
    public boolean onTouchEvent(MotionEvent p) {
        // Move events are consumed here and never reach WebView's own handling; the view is only
        // asked to redraw.
        if (p.getAction() == MotionEvent.ACTION_MOVE) {
            postInvalidate();
            return true;
        }
        return super.onTouchEvent(p);
    }

    public void setinteractiveColor(int color) {
        interactiveColor = color;
    }

    public int getinteractiveColor() {
        return interactiveColor;
    }

}
