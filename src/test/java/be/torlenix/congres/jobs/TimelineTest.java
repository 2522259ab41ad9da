/*
 * Opens the timeline without a login, refreshes it and checks the main timeline's messages,
 * including that an event's message is left out. It then starts a new message, which asks for a
 * login first, posts it and checks that it appears after another refresh. messages reads the
 * list's adapter rather than its views, so it sees every row, not just the laid-out ones.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.TimeLineActivity;
import be.torlenix.congres.adapters.FragmentPageAdapter;
import be.torlenix.congres.activities.TimeLineNewMessageActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The timeline lists the main timeline's messages, and a logged-in user posts one that then shows. */
public class TimelineTest extends AppTestBase {

    @Test
    public void readsTheTimelineAndPostsAMessage() {
        TimeLineActivity timeline = openModule(66, TimeLineActivity.class);
        timeline.findViewById(R.id.update).performClick();
        run(2000);
        List<String> shown = messages(timeline);
        assertTrue(shown.toString(), shown.contains("Klaar voor dag 1!") && shown.contains("Volle zaal bij de keynote."));
        assertFalse("an event's message is not on the main timeline: " + shown, shown.contains("Wie komt er naar de regiodag?"));

        timeline.findViewById(R.id.new_message).performClick();
        run(500);
        // With nobody logged in, the new-message button asks for a login. After it, the
        // new-message screen is opened.
        logIn(timeline, "anna@example.org", "anna2025");
        TimeLineNewMessageActivity post = next(TimeLineNewMessageActivity.class);
        ((EditText) post.findViewById(R.id.message_edit_text)).setText("Groeten van Anna");
        post.findViewById(R.id.send).performClick();
        run(2000);
        // The post screen finishes once the message has been sent.
        assertTrue(post.isFinishing());

        // Refreshes again, since the list does not show the new message until it is reloaded from
        // the backend.
        timeline.findViewById(R.id.update).performClick();
        run(2000);
        shown = messages(timeline);
        assertTrue(shown.toString(), shown.contains("Groeten van Anna"));
    }

    /** The messages the timeline's first page lists. */
    private static List<String> messages(TimeLineActivity timeline) {
        ListView list = list(timeline);
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a cursor positioned on that row, so the message column is read
            // at the current position.
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            messages.add(row.getString(row.getColumnIndex("message")));
        }
        return messages;
    }

    private static ListView list(TimeLineActivity timeline) {
        ViewPager pages = timeline.findViewById(R.id.pages);
        return ((FragmentPageAdapter) pages.getAdapter()).getItem(0).getView().findViewById(android.R.id.list);
    }
}
