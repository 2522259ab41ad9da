/*
 * Tests signing in through each social provider from the login dialog, and linking a Twitter or
 * LinkedIn account to a profile that is already logged in. The provider's side is played by
 * helpers. answerSignIn redirects an OAuth web view to its redirect_uri with a code or an error.
 * signInInTheBrowser lets the Twitter web view reach its callback. The activity result is then
 * handed to the screen that started the sign-in via receiveResult. Afterwards social posts the
 * same provider type and token straight to the test server's social endpoint, and the id it
 * answers must match the user the app logged in.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.NetworkingProfileActivity;
import be.torlenix.congres.activities.WebViewOauthActivity;
import be.torlenix.congres.fragments.ExternalLoginDialogFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Signing in with a social account and linking one to the own profile. */
public class SocialSignInTest extends AppTestBase {

    @Test
    public void googleSignInFromTheLoginDialogLogsIn() throws Exception {
        MainActivity home = home();
        ExternalLoginDialogFragment login = showLogin(home);
        login.getView().findViewById(R.id.google).performClick();
        // The Google button starts the sign-in for a result. The returned entry is kept so the
        // answer can be delivered with the same request intent.
        ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();

        // what Google's sign-in screen hands back: the account with its id token
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", "g-100").put("tokenId", "google-id-token-100")
                .put("email", "eva@example.org").put("expirationTime", "4102444800").put("obfuscatedIdentifier", "g-100")
                .put("grantedScopes", new org.json.JSONArray()).toString());
        // The account travels under the extra the test puts it in. Its tokenId is the value posted
        // to the backend later as the Google token.
        shadowOf(home).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        // Leaves time for the app to hand the token to the backend and log in.
        run(3000);

        int id = currentUser(home);
        // currentUser gives -1 when nobody is logged in. The check requires an id above 3.
        assertTrue(String.valueOf(id), id > 3);
        assertTrue(!login.isAdded());
        // The backend must resolve the same token to the same user, which shows the app registered
        // this login under it.
        assertEquals(id, social(4, "google-id-token-100").getInt("id"));
    }

    @Test
    public void twitterSignInFromTheLoginDialogLogsIn() throws Exception {
        MainActivity home = home();
        ExternalLoginDialogFragment login = showLogin(home);
        login.getView().findViewById(R.id.twitter).performClick();
        WebViewOauthActivity oauth = next(WebViewOauthActivity.class);
        String screenName = signInInTheBrowser(oauth);
        // The oauth activity's result code and intent are replayed into home with receiveResult,
        // so that home's result handling runs.
        shadowOf(home).receiveResult(oauth.getIntent(), shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        run(3000);

        int id = currentUser(home);
        assertTrue(String.valueOf(id), id > 3);
        assertTrue(!login.isAdded());
        assertEquals(id, social(2, screenName).getInt("id"));
    }

    @Test
    public void twitterAccountLinkedToTheProfileSignsInAsItsUser() throws Exception {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        NetworkingProfileActivity profile = openModule(home, 64, NetworkingProfileActivity.class);
        run(2000);

        profile.findViewById(R.id.twitter).performClick();
        // In this flow, the negative button of the dialog the profile shows is the one that leads
        // on to the web sign-in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        WebViewOauthActivity oauth = next(WebViewOauthActivity.class);
        String screenName = signInInTheBrowser(oauth);
        shadowOf(profile).receiveResult(oauth.getIntent(), shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        run(3000);

        // After linking, the backend resolves the token returned by the browser step to user 1,
        // the logged-in profile, not to a new user.
        assertEquals(1, social(2, screenName).getInt("id"));
    }

    @Test
    public void linkedInSignInFromTheLoginDialogLogsIn() throws Exception {
        signInFromTheLoginDialog(R.id.linkedin, 1);
    }

    @Test
    public void facebookSignInFromTheLoginDialogLogsIn() throws Exception {
        signInFromTheLoginDialog(R.id.facebook, 3);
    }

    @Test
    public void deniedLinkedInSignInDoesNotLogIn() {
        MainActivity home = home();
        ExternalLoginDialogFragment login = showLogin(home);
        login.getView().findViewById(R.id.linkedin).performClick();
        WebViewOauthActivity oauth = next(WebViewOauthActivity.class);
        // Answers with an error instead of a code. The oauth activity must finish, and its
        // RESULT_CANCELED is checked after the result is delivered.
        answerSignIn(oauth, "error=user_cancelled_authorize");
        assertTrue(oauth.isFinishing());
        shadowOf(home).receiveResult(oauth.getIntent(), shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        run(2000);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(oauth).getResultCode());
        // -1 means nobody is logged in, and the login dialog is still added.
        assertEquals(-1, currentUser(home));
        assertTrue(login.isAdded());
    }

    @Test
    public void linkedInAccountLinkedToTheProfileSignsInAsItsUser() throws Exception {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        NetworkingProfileActivity profile = openModule(home, 64, NetworkingProfileActivity.class);
        run(2000);

        profile.findViewById(R.id.linkedin).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        WebViewOauthActivity oauth = next(WebViewOauthActivity.class);
        // The code is taken from the test server so that issuedToken can later give the provider
        // token it exchanged the code for, which is what the backend must have linked.
        String code = server.signInCode();
        answerSignIn(oauth, "code=" + code);
        shadowOf(profile).receiveResult(oauth.getIntent(), shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        run(3000);

        assertEquals(1, social(1, server.issuedToken(code)).getInt("id"));
    }

    /** Signs a new user in with a provider's button of the login dialog, the user allowing the app. */
    private void signInFromTheLoginDialog(int button, int type) throws Exception {
        MainActivity home = home();
        ExternalLoginDialogFragment login = showLogin(home);
        login.getView().findViewById(button).performClick();
        WebViewOauthActivity oauth = next(WebViewOauthActivity.class);
        String code = server.signInCode();
        answerSignIn(oauth, "code=" + code);
        shadowOf(home).receiveResult(oauth.getIntent(), shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        run(3000);

        int id = currentUser(home);
        assertTrue(String.valueOf(id), id > 3);
        assertTrue(!login.isAdded());
        // type is the provider's number in the backend's social request. The token is the one the
        // server issued for the code.
        assertEquals(id, social(type, server.issuedToken(code)).getInt("id"));
    }

    /**
     * The provider's sign-in page and the browser: sends the user back to the callback URL of the page the app opened
     * with the answer given and the page's state.
     */
    static void answerSignIn(Activity oauth, String answer) {
        // The web view is the container's first child, so the activity must already have put the
        // provider's page into it.
        WebView web = (WebView) ((ViewGroup) oauth.findViewById(R.id.top_content_container)).getChildAt(0);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // state is appended only when the opened page carried one, so the app can match the answer
        // to its request.
        String state = page.getQueryParameter("state");
        // The target is built from the page's own redirect_uri. For example, redirect_uri R,
        // answer code=X and state S give R?code=X&state=S.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                page.getQueryParameter("redirect_uri") + "?" + answer + (state == null ? "" : "&state=" + state));
        run(2000);
    }

    /** The browser: the sign-in page sends the user back to the app's callback URL; returns the token handed back. */
    private static String signInInTheBrowser(WebViewOauthActivity oauth) {
        WebView web = (WebView) ((ViewGroup) oauth.findViewById(R.id.top_content_container)).getChildAt(0);
        // The URL the web view last loaded is treated as the callback the sign-in page sends back
        // to, so announcing its start is enough to finish the activity.
        String callback = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, callback, null);
        run(2000);
        assertTrue(oauth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
        // The token extra is returned so the test can ask the backend for the user with the same
        // value.
        return shadowOf(oauth).getResultIntent().getStringExtra("token");
    }



    /** The social sign-in as the backend answers it. */
    private JSONObject social(int type, String token) throws Exception {
        // Calls the test server directly, not through the app, so the check does not depend on the
        // app's own client code.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "meetandmatchsecure.svc/social").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(new JSONObject().put("type", type).put("token", token).toString().getBytes(StandardCharsets.UTF_8));
        // For statuses of 400 and above, the body is read from the error stream, because
        // getInputStream throws for them. Either way, the body is parsed as JSON.
        try (Scanner s = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8")) {
            // The \A delimiter makes next return the whole stream as one token.
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }
}
