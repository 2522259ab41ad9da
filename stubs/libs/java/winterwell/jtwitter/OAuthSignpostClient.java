// Stand-in for jtwitter's OAuthSignpostClient (jtwitter is not served here): a sign-in that needs no
// outside service. Its authorisation URL is the app's own callback URL carrying a verifier, and any
// verifier given back is accepted.
package winterwell.jtwitter;

import android.net.Uri;

import java.net.URI;
import java.util.UUID;

public class OAuthSignpostClient {

    private final String consumerKey;
    private final String callbackUrl;
    private String authorizationCode;

    public OAuthSignpostClient(String consumerKey, String consumerSecret, String callbackUrl) {
        this.consumerKey = consumerKey;
        this.callbackUrl = callbackUrl;
    }

    public URI authorizeUrl() {
        return URI.create(Uri.parse(callbackUrl).buildUpon()
                .appendQueryParameter("oauth_verifier", UUID.randomUUID().toString()).build().toString());
    }

    public void setAuthorizationCode(String verifier) {
        authorizationCode = verifier;
    }

    /** Returns the access token and its secret once an authorisation code was given. */
    public String[] getAccessToken() {
        if (authorizationCode == null)
            throw new IllegalStateException("no authorization code");
        return new String[]{consumerKey + "-" + authorizationCode, authorizationCode};
    }
}
