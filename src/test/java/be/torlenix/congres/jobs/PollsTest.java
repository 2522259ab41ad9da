/*
 * Checks voting in polls. The answer details screen opens from a row's info button, and a vote
 * moves the screen on to the next poll. A vote made with no network is sent later, when the series
 * module opens online. A poll already voted on the backend is skipped. The tests use the test
 * server in two ways: voted asks whether a user voted in a poll, and one test posts a vote to it
 * directly before opening the module. Network state is switched through the Robolectric shadow of
 * ConnectivityManager, and the saved network info is put back before the series opens.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.PollAnswerActivity;
import be.torlenix.congres.activities.PollsActivity;
import be.torlenix.congres.utils.NetworkingUtils;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Polls (mt 39) and poll series (mt 69): answer details, vote, and a vote made offline is resent later. */
public class PollsTest extends AppTestBase {

    @Test
    public void voteIsCountedAndTheNextPollIsShown() throws Exception {
        PollsActivity polls = openModule(39, PollsActivity.class);
        assertTrue(texts(polls).toString(), texts(polls).contains("Which session did you like best?"));

        answerRow(polls, 0).findViewById(R.id.poll_answer_info).performClick();
        PollAnswerActivity details = next(PollAnswerActivity.class);
        assertTrue(texts(details).toString(), texts(details).contains("Keynote"));
        details.finish();

        // Clicking the row at position 1 selects that answer before poll_vote sends the vote; the
        // checks after the wait expect poll 1 to be voted and poll 2 not.
        answerRow(polls, 1).performClick();
        polls.findViewById(R.id.poll_vote).performClick();
        // The wait covers both the vote and the switch to the next poll, which are checked right
        // after it.
        run(3000);

        assertTrue(texts(polls).toString(), texts(polls).contains("Will you come back next year?"));
        assertEquals("{\"voted\":true}", voted(0, 1));
        assertEquals("{\"voted\":false}", voted(0, 2));
    }

    @Test
    public void voteMadeOfflineIsSentWhenTheSeriesIsOpenedOnline() throws Exception {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        PollsActivity polls = openModule(home, 39, PollsActivity.class);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With a null active network the device reports no connection, so this vote cannot reach
        // the server and voted still answers false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        answerRow(polls, 0).performClick();
        polls.findViewById(R.id.poll_vote).performClick();
        run(2000);
        assertEquals("{\"voted\":false}", voted(1, 1));

        // The saved info is restored before the series opens, so only the later screen runs
        // online; opening it is what should send the stored vote, checked as true after the wait.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        polls.finish();
        PollsActivity series = openModule(home, 69, PollsActivity.class);
        run(2000);

        assertEquals("{\"voted\":true}", voted(1, 1));
        assertTrue(texts(series).toString(), texts(series).contains("Will you come back next year?"));
    }

    @Test
    public void pollAlreadyVotedOnTheBackendIsSkipped() throws Exception {
        MainActivity home = home();
        // The vote is posted straight to the backend for user 0 with this install's token, before
        // the module is opened.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "meetandmatch.svc/users/0/polls/1/vote").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("User-Token", NetworkingUtils.getUserToken());
        c.getOutputStream().write("{\"answerId\": 12}".getBytes("UTF-8"));
        // 201 means the vote was created, so poll 1 is already voted when the module loads and
        // only the next poll should show.
        assertEquals(201, c.getResponseCode());

        PollsActivity polls = openModule(home, 39, PollsActivity.class);

        assertTrue(texts(polls).toString(), texts(polls).contains("Will you come back next year?"));
        assertTrue(texts(polls).toString(), !texts(polls).contains("Which session did you like best?"));
    }

    private static View answerRow(PollsActivity polls, int position) {
        ListView answers = polls.findViewById(R.id.poll_answers);
        // The row is built from the adapter at that position rather than taken from the laid-out
        // children, so it can be reached even when the list has not laid out its rows.
        return answers.getAdapter().getView(position, null, answers);
    }

    /** Whether the user voted in the poll, as the backend answers it for the user (0 = this install's anonymous identity). */
    private String voted(int userId, int pollId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl()
                + "meetandmatch.svc/users/" + userId + "/polls/" + pollId + "/voted").openConnection();
        c.setRequestProperty("User-Token", NetworkingUtils.getUserToken());
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of the input, so next returns the whole
            // response body as one token, trimmed before it is compared with the JSON string.
            return s.useDelimiter("\\A").next().trim();
        }
    }
}
