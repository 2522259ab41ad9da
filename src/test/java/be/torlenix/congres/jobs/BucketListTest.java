/*
 * Exercises the bucket-list module (home button type 65) against the backend replacement, logged
 * in through the networking login dialog. The tests list and add a goal, delete one after
 * confirming and check the backend's own answer, open another user's goals from the participants
 * list (type 62) and a profile, and check that the own goals still show after that with the
 * backend stopped.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.BucketDetailsActivity;
import be.torlenix.congres.activities.BucketsActivity;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.NetworkingProfileActivity;
import be.torlenix.congres.activities.ParticipantsUsersActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** A logged-in user sees her own goals, adds one, and deletes one; the backend keeps the change. */
public class BucketListTest extends AppTestBase {

    @Test
    public void listsOwnGoalsAndAddsOne() {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        BucketsActivity buckets = openModule(home, 65, BucketsActivity.class);
        String shown = texts(buckets).toString();
        assertTrue(shown, shown.contains("Drie nieuwe contacten leggen"));

        buckets.findViewById(R.id.add_new_goal).performClick();
        BucketDetailsActivity goal = next(BucketDetailsActivity.class);
        ((EditText) goal.findViewById(R.id.title)).setText("Een poster maken");
        goal.findViewById(R.id.save).performClick();
        // Saving goes through the backend, so the test waits before checking that the detail
        // screen finished.
        run(2000);
        assertTrue(goal.isFinishing());
        // Hands the finished screen's result back to the list as the system would on return, with
        // RESULT_CANCELED and no data, so the list's result handling runs and the new goal can
        // appear.
        shadowOf(buckets).receiveResult(goal.getIntent(), Activity.RESULT_CANCELED, null);
        run(500);

        shown = texts(buckets).toString();
        assertTrue(shown, shown.contains("Een poster maken"));
    }

    @Test
    public void deletesAGoalAfterConfirmation() throws Exception {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        BucketsActivity buckets = openModule(home, 65, BucketsActivity.class);
        ListView list = buckets.findViewById(R.id.list_view);
        ViewGroup row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Without a break the last matching row wins; only rows the ListView has laid out are
            // searched.
            if (((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString().equals("Drie nieuwe contacten leggen")) {
                row = (ViewGroup) list.getChildAt(i);
            }
        }
        assertTrue(texts(buckets).toString(), row != null);

        // The row's last child is taken as its delete control; the confirmation is then the latest
        // AlertDialog, accepted with its positive button.
        row.getChildAt(row.getChildCount() - 1).performClick();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(2000);

        assertFalse(texts(buckets).contains("Drie nieuwe contacten leggen"));
        // Reads the goal list at bucketlist/1/goals straight from the backend, so the deletion is
        // checked there and not only on screen.
        assertFalse(backend("mobile.svc/v3.2/bucketlist/1/goals").contains("Drie nieuwe contacten leggen"));
    }

    @Test
    public void anotherUsersGoalsAreShownWithoutAdd() {
        // No login here: the profile of the user at index 2 is opened from the participants list,
        // and its goals are expected without the add button.
        ProfilesTest.tapUser(openModule(62, ParticipantsUsersActivity.class), 2);
        NetworkingProfileActivity profile = next(NetworkingProfileActivity.class);
        profile.findViewById(R.id.bucket_list).performClick();
        BucketsActivity buckets = next(BucketsActivity.class);
        assertTrue(texts(buckets).toString(), texts(buckets).contains("Alle workshops bijwonen"));
        assertFalse(buckets.findViewById(R.id.add_new_goal).isShown());
    }

    @Test
    public void ownGoalsStayKeptWhenAnotherUsersGoalsAreShown() {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        openModule(home, 65, BucketsActivity.class);
        ProfilesTest.tapUser(openModule(home, 62, ParticipantsUsersActivity.class), 2);
        next(NetworkingProfileActivity.class).findViewById(R.id.bucket_list).performClick();
        next(BucketsActivity.class);

        // With the backend stopped the list can only show what the app kept, so this checks that
        // viewing another user's goals did not replace the stored own goals.
        server.stop();
        BucketsActivity own = openModule(home, 65, BucketsActivity.class);
        assertTrue(texts(own).toString(), texts(own).contains("Drie nieuwe contacten leggen"));
    }

    /** What the backend answers to a GET of the path. */
    private String backend(String path) throws Exception {
        // Adds a trailing slash when baseUrl lacks one, so the relative path joins with exactly
        // one separator.
        String base = server.baseUrl().endsWith("/") ? server.baseUrl() : server.baseUrl() + "/";
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(base + path).openStream(), "UTF-8")) {
            // The \\A delimiter makes next() return the whole response body as one token.
            return in.useDelimiter("\\A").next();
        }
    }
}
