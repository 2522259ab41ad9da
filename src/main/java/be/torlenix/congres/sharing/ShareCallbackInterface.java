/*
 * Callbacks a share model uses to show its web view and report results.
 */
package be.torlenix.congres.sharing;

public interface ShareCallbackInterface {
    void showWebView();

    void hideWebView();

    void setResponseCode(int responseCode, String accessToken);
}
