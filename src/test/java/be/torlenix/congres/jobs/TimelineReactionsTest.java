/*
 * Logs a user in, opens the timeline module, refreshes it and finds a known message's row in the
 * list of the first page. One test presses cheers on that row; the other sends a reaction from the
 * message's details screen. Each test checks both the screen and, through backend, the test
 * server's JSON for that message, so the change must have reached the server. row and texts walk
 * the list's child views, so only rows that are laid out can be found.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.TimeLineActivity;
import be.torlenix.congres.activities.TimeLineMessageDetailsActivity;
import be.torlenix.congres.adapters.FragmentPageAdapter;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** A logged-in user cheers and reacts to a timeline message; the screen and the backend show it. */
public class TimelineReactionsTest extends AppTestBase {

    @Test
    public void cheeringAMessageCountsTheCheer() throws Exception {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        TimeLineActivity timeline = openModule(home, 66, TimeLineActivity.class);
        // update refreshes the list from the backend before rows are searched.
        timeline.findViewById(R.id.update).performClick();
        run(2000);
        View row = row(timeline, "Volle zaal bij de keynote.");
        // The row starts at one cheer, so the cheer below must raise it to 2.
        assertTrue(texts(row).contains("1 cheers | 0 reactions"));

        row.findViewById(R.id.cheers).performClick();
        run(2000);
        // The row is looked up again because the list may rebind or replace its child views after
        // the cheer.
        row = row(timeline, "Volle zaal bij de keynote.");
        assertTrue(texts(row).toString(), texts(row).contains("2 cheers | 0 reactions"));
        // Spaces are stripped so the key and value match however the server spaces its JSON.
        assertTrue(backend("mobile.svc/v3.2/timeline/2").replace(" ", "").contains("\"likesNumber\":2"));
    }

    @Test
    public void reactingToAMessageShowsTheReaction() throws Exception {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        TimeLineActivity timeline = openModule(home, 66, TimeLineActivity.class);
        timeline.findViewById(R.id.update).performClick();
        run(2000);
        row(timeline, "Volle zaal bij de keynote.").findViewById(R.id.reaction).performClick();
        TimeLineMessageDetailsActivity details = next(TimeLineMessageDetailsActivity.class);

        ((EditText) details.findViewById(R.id.reaction_edit_text)).setText("Ik zat op de eerste rij");
        details.findViewById(R.id.send).performClick();
        run(2000);
        assertTrue(texts(details).toString(), texts(details).contains("Ik zat op de eerste rij"));
        assertTrue(backend("mobile.svc/v3.2/timeline/2").contains("Ik zat op de eerste rij"));
    }

    private static ListView list(TimeLineActivity timeline) {
        ViewPager pages = timeline.findViewById(R.id.pages);
        // The list sits in the view of page 0's fragment, which must already be created.
        return ((FragmentPageAdapter) pages.getAdapter()).getItem(0).getView().findViewById(android.R.id.list);
    }

    private static View row(TimeLineActivity timeline, String message) {
        ListView list = list(timeline);
        // Searches only child views, that is, rows that are laid out, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(message)) {
                return list.getChildAt(i);
            }
        }
        // Fails with the message text when no laid-out row contains it.
        throw new AssertionError(message + " is not shown");
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Collects text from hidden views too, since visibility is not checked.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** What the backend answers to a GET of the path. */
    private String backend(String path) throws Exception {
        // Adds a slash only when the base lacks one, so the path joins correctly either way.
        String base = server.baseUrl().endsWith("/") ? server.baseUrl() : server.baseUrl() + "/";
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(base + path).openStream(), "UTF-8")) {
            // The \A delimiter makes next return the whole body at once.
            return in.useDelimiter("\\A").next();
        }
    }
}
