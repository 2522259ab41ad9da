/*
 * Exercises the Twitter feed module, opened as module 8, in three cases: the configured feed's
 * tweets appear, a failing source leaves only the nothing-to-show text, and a retweet after the
 * Twitter sign-in adds one posted entry marked as a retweet. Each test opens the module and calls
 * run before it reads what is shown.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.ShareActivity;
import be.torlenix.congres.activities.TwitterFeedActivity;
import org.junit.Test;
import winterwell.jtwitter.Twitter;

/** The Twitter module shows the tweets of the source URL the config names, under the event's hashtag. */
public class TwitterFeedTest extends AppTestBase {

    @Test
    public void showsTheTweetsOfTheConfiguredSource() {
        TwitterFeedActivity feed = openModule(8, TwitterFeedActivity.class);
        run(2000);
        String texts = texts(feed).toString();
        assertTrue(texts, texts.contains("#voorjaarscongres"));
        assertTrue(texts, texts.contains("Volle zaal voor de opening"));
    }

    @Test
    public void showsNothingToShowWhenTheTweetSourceFails() throws Exception {
        // The source URL is changed before the module opens, so the feed loads from the
        // tweets/unknown path.
        server.setConfig("sn.tweetSourceURL", server.baseUrl() + "tweets/unknown");
        TwitterFeedActivity feed = openModule(8, TwitterFeedActivity.class);
        run(2000);
        String texts = texts(feed).toString();
        // Both checks are needed, because the nothing-to-show text alone could still sit next to
        // real tweets.
        assertTrue(texts, texts.contains(feed.getString(R.string.nothing_to_show)) && !texts.contains("Volle zaal"));
    }

    @Test
    public void retweetsATweetAfterTheTwitterSignIn() {
        // Twitter.POSTED is a static list, so the test counts from its size before the click, not
        // from zero.
        int posted = Twitter.POSTED.size();
        TwitterFeedActivity feed = openModule(8, TwitterFeedActivity.class);
        run(2000);
        ListView tweets = feed.findViewById(R.id.tweets_list_view);
        tweets.getChildAt(0).findViewById(R.id.re_tweet).performClick();
        ShareTest.signInToTwitter(next(ShareActivity.class));
        // Makes up to 50 calls of run(200) and stops as soon as the list has grown.
        for (int i = 0; i < 50 && Twitter.POSTED.size() == posted; i++) {
            run(200);
        }
        assertEquals(posted + 1, Twitter.POSTED.size());
        // The new entry sits at index posted, which is the old size, and its retweeted field must
        // be set.
        assertNotNull("not a retweet", Twitter.POSTED.get(posted).retweeted);
    }
}
