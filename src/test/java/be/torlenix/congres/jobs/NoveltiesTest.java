/*
 * Checks the novelties module. Rows show a title and a visited-state icon, and the pager's fourth
 * page holds the visited novelties. Opening a row shows its details, and a row's star keeps the
 * novelty on the second page. status reads the state from the level of the status view's
 * background drawable, so the expected numbers are drawable levels, not text. row climbs from the
 * matching text up to the list row, and star then descends from that row to the first StarView.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.NoveltyActivity;
import be.torlenix.congres.activities.NoveltyDetailsActivity;
import be.torlenix.congres.adapters.FragmentPageAdapter;
import be.torlenix.congres.widgets.StarView;
import java.util.List;
import org.junit.Test;

/** The novelties module lists the novelties with their visited state and shows one with its range. */
public class NoveltiesTest extends InfoScreens {

    @Test
    public void listsTheNoveltiesWithTheirStateAndShowsOne() {
        NoveltyActivity novelties = openModule(13, NoveltyActivity.class);
        List<String> texts = texts(novelties);
        assertTrue(texts.toString(), texts.contains("Wireless heart sensor") && texts.contains("Dashboard 2.0")
                && texts.contains("Visited"));
        // none visited yet: the first in order is the next one to visit, the later one is not yet available
        assertEquals(2, status(novelties, "Wireless heart sensor"));
        assertEquals(3, status(novelties, "Dashboard 2.0"));
        ViewPager pager = novelties.findViewById(R.id.pager);
        // The page is set without smooth scrolling and the loop is then run, so the fourth page
        // has built its view before its list is read.
        pager.setCurrentItem(3, false);
        run(500);
        ListView visited = ((FragmentPageAdapter) pager.getAdapter()).getItem(3).getView().findViewById(R.id.list_view);
        assertEquals(0, visited.getCount());

        pager.setCurrentItem(0, false);
        run(500);
        tapRow(novelties, "Wireless heart sensor");
        NoveltyDetailsActivity details = next(NoveltyDetailsActivity.class);
        texts = texts(details);
        assertTrue(texts.toString(), texts.contains("Wireless heart sensor") && texts.contains("New"));
    }

    @Test
    public void theStarOfARowKeepsTheNovelty() {
        NoveltyActivity novelties = openModule(13, NoveltyActivity.class);
        // The star is searched for inside the row, so the click keeps the novelty without opening
        // its details; the second page should then list it and leave out the novelty that was not
        // starred.
        star(ParticipantsTest.row(novelties, "Dashboard 2.0")).performClick();
        run(500);
        ViewPager pager = novelties.findViewById(R.id.pager);
        pager.setCurrentItem(1, false);
        run(500);
        List<String> kept = textsIn(((FragmentPageAdapter) pager.getAdapter()).getItem(1).getView());
        assertTrue(kept.toString(), kept.contains("Dashboard 2.0"));
        assertFalse(kept.toString(), kept.contains("Wireless heart sensor"));
    }

    private static View star(View row) {
        if (row instanceof StarView) {
            return row;
        }
        // The ViewGroup test sits in the loop condition, so a leaf that is not a StarView ends the
        // loop at once and gives null; the search is depth-first and returns the first StarView in
        // child order.
        for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
            View star = star(((ViewGroup) row).getChildAt(i));
            if (star != null) {
                return star;
            }
        }
        return null;
    }

    /** The level of the visited state icon of the row that shows the title. */
    private static int status(NoveltyActivity novelties, String title) {
        View row = ParticipantsTest.row(novelties, title);
        // getLevel needs a background on the status view; with none, getBackground gives null and
        // the call throws.
        return row.findViewById(R.id.status).getBackground().getLevel();
    }
}
