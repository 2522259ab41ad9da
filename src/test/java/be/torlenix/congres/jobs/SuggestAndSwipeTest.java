/*
 * Logs a user in, opens the swipe module, likes each suggestion between the first and last page of
 * the inner pager, and commits. It then runs the upload service the commit queued and checks that
 * the matches tab shows the people who liked back. The outer pager holds the suggestions and
 * matches fragments, and the inner pager pages through suggestions. uploadRates drains the
 * started-services queue to find and run the upload. shownTexts collects only visible text, so
 * hidden views on the matches page do not count.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.SuggestAndSwipeActivity;
import be.torlenix.congres.service.UploadSuggestAndSwipeService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A logged-in user likes the suggested people, the rates are uploaded, and a mutual like shows as a match. */
public class SuggestAndSwipeTest extends AppTestBase {

    @Test
    public void likingSomeoneWhoLikedYouMakesAMatch() {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        SuggestAndSwipeActivity swipe = openModule(home, 55, SuggestAndSwipeActivity.class);
        ViewPager tabs = swipe.findViewById(R.id.pager);
        View suggestions = ((android.support.v4.app.Fragment) ((be.torlenix.congres.adapters.FragmentPageAdapter) tabs.getAdapter())
                .getItem(0)).getView();
        ViewPager pages = suggestions.findViewById(R.id.pager);
        // More than two pages are needed because the loop below skips the first and the last page.
        assertTrue(texts(swipe).toString(), pages.getAdapter() != null && pages.getAdapter().getCount() > 2);

        pages.setCurrentItem(1, false);
        run(300);
        // Starts on page 1 and presses like count - 2 times. For example, 5 pages give 3 likes.
        for (int i = 1; i < pages.getAdapter().getCount() - 1; i++) {
            suggestions.findViewById(R.id.btn_like).performClick();
            run(300);
        }
        suggestions.findViewById(R.id.btn_commit).performClick();
        run(1000);
        uploadRates();

        tabs.setCurrentItem(1, false);
        run(2000);
        View matches = ((android.support.v4.app.Fragment) ((be.torlenix.congres.adapters.FragmentPageAdapter) tabs.getAdapter())
                .getItem(1)).getView();
        String shown = shownTexts(matches).toString();
        assertTrue(shown, shown.contains("Claes") && shown.contains("Maes"));
    }

    private static java.util.List<String> shownTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        java.util.List<String> texts = new java.util.ArrayList<>();
        if (view.getVisibility() == View.VISIBLE && view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString());
        }
        if (view.getVisibility() == View.VISIBLE && view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Runs the upload service that the commit started, as the system would. */
    private static void uploadRates() {
        // getNextStartedService removes each intent it returns, so the loop drains the queue.
        // Services started before the match are passed over and dropped.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Only the upload service started with start_source manual counts, which tells the
            // commit's upload apart from other starts of the same service.
            if (intent.getComponent() != null && UploadSuggestAndSwipeService.class.getName().equals(intent.getComponent().getClassName())
                    && "manual".equals(intent.getStringExtra("start_source"))) {
                // Creates the service and calls startCommand with flags 0 and start id 1, then
                // lets its work run.
                Robolectric.buildService(UploadSuggestAndSwipeService.class, intent).create().startCommand(0, 1);
                run(2000);
                return;
            }
        }
        // Reached when the queue emptied without a matching upload start.
        throw new AssertionError("the rates were not uploaded");
    }
}
