/*
 * Drives the sponsor share flow end to end under Robolectric. shareDialog opens the sponsors
 * module, taps the sponsor row, presses the share button and returns the dialog the share screen
 * shows. It keeps that screen in shareActivity for later steps. Each test then clicks one choice
 * and checks where the message lands: the started mail intent, the POSTED list of the Twitter
 * class, or the LinkedIn shares the test server records. signInToTwitter is static so that other
 * tests can reuse the browser step of the Twitter sign-in.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.ShareActivity;
import be.torlenix.congres.activities.SponsorDetailsActivity;
import be.torlenix.congres.activities.SponsorsListActivity;
import be.torlenix.congres.sharing.LinkedInLoginActivity;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import winterwell.jtwitter.Twitter;

/**
 * A sponsor's share button offers the ways to share it; e-mail hands it to a mail app, Twitter posts it after the
 * sign-in, LinkedIn gets it with the event's hashtag.
 */
public class ShareTest extends AppTestBase {

    @Test
    public void sharesBySendingAnEmail() {
        shareDialog().findViewById(R.id.email).performClick();
        // The click is handled through the main looper, so run lets it finish before the started
        // intent is read. getNextStartedActivity removes the intent it returns, so it can be read
        // only once.
        run(500);
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String uri = mail.getData().toString();
        // The subject sits percent-encoded in the mailto URI, so the sponsor name is matched there
        // with %20 for each space, while the body sentence is matched in the plain form the URI
        // string carries.
        assertTrue(uri, uri.startsWith("mailto:") && uri.contains("subject=Alfa%20Insurance")
                && uri.contains("Alfa Insurance has supported the congress"));
    }

    @Test
    public void sharesByTweetingAfterTheTwitterSignIn() {
        // POSTED is static and may already hold tweets from earlier tests, so the size before the
        // click is kept. The new tweet is the one at that old size used as an index.
        int posted = Twitter.POSTED.size();
        shareDialog().findViewById(R.id.twitter).performClick();
        signInToTwitter(shareActivity);
        // Polls for at most 50 rounds of run(200) and stops as soon as the list grows, since the
        // tweet is posted only after the sign-in below completes.
        for (int i = 0; i < 50 && Twitter.POSTED.size() == posted; i++) {
            run(200);
        }
        assertEquals(posted + 1, Twitter.POSTED.size());
        String tweet = Twitter.POSTED.get(posted).text;
        assertTrue(tweet, tweet.startsWith("#voorjaarscongres Alfa Insurance: Alfa Insurance has supported"));
    }

    @Test
    public void sharesOnLinkedInWithTheEventHashtag() {
        shareDialog().findViewById(R.id.linkedin).performClick();
        LinkedInLoginActivity linkedIn = next(LinkedInLoginActivity.class);
        // The share screen finishes as soon as LinkedIn is chosen, leaving the sign-in to the
        // LinkedIn activity.
        assertTrue(shareActivity.isFinishing());
        // The code comes from the test server, so the exchange the app makes after the redirect is
        // answered. answerSignIn sends the sign-in page back with it.
        SocialSignInTest.answerSignIn(linkedIn, "code=" + server.signInCode());

        assertEquals(1, server.linkedInShares().size());
        // optString gives an empty string when comment is absent, so a missing field fails the
        // assertion below instead of throwing.
        String message = server.linkedInShares().get(0).optString("comment");
        assertTrue(message, message.startsWith("Alfa Insurance: Alfa Insurance has supported")
                && message.endsWith(" #voorjaarscongres"));
        assertTrue(linkedIn.isFinishing());
        assertEquals(linkedIn.getString(R.string.share_message_posted), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Set by shareDialog. The Twitter test passes it to signInToTwitter, so shareDialog must run
     * first.
     */
    private ShareActivity shareActivity;

    /** Does the browser's part of the Twitter sign-in that the share screen opens: it follows the sign-in page. */
    static void signInToTwitter(ShareActivity share) {
        WebView signIn = null;
        // The sign-in web view appears in the share screen's container only after earlier requests
        // finish, so this polls for up to 50 rounds. A web view counts only once its last loaded
        // URL contains oauth_verifier.
        for (int i = 0; i < 50 && signIn == null; i++) {
            run(200);
            ViewGroup container = share.findViewById(R.id.top_content_container);
            if (container.getChildCount() > 0 && container.getChildAt(0) instanceof WebView
                    && shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl().contains("oauth_verifier")) {
                signIn = (WebView) container.getChildAt(0);
            }
        }
        assertNotNull("the Twitter sign-in page was not opened", signIn);
        ShadowWebView browser = shadowOf(signIn);
        // Feeds that URL to the client's onPageStarted as a browser would when the page begins
        // loading, letting the client act on it.
        browser.getWebViewClient().onPageStarted(signIn, browser.getLastLoadedUrl(), null);
    }

    private Dialog shareDialog() {
        SponsorsListActivity sponsors = openModule(6, SponsorsListActivity.class);
        boolean tapped = false;
        for (Fragment page : sponsors.getSupportFragmentManager().getFragments()) {
            // The !tapped guard stops further taps once one page has found the row. Pages whose
            // view is not created yet are skipped, and the boolean result of tapRowIfShown is
            // or-ed in.
            tapped |= !tapped && page.getView() != null
                    && PhotoGalleryTest.tapRowIfShown(page.getView().findViewById(R.id.list_view), "Alfa Insurance");
        }
        assertTrue("no sponsor row", tapped);
        SponsorDetailsActivity sponsor = next(SponsorDetailsActivity.class);
        sponsor.findViewById(R.id.share).performClick();
        shareActivity = next(ShareActivity.class);
        // getLatestDialog returns the last dialog shown anywhere; here it is the one the share
        // screen opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no share dialog", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
