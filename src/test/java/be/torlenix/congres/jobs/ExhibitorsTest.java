/*
 * Drives the exhibitors screen as a user would, through its pager pages: page 0 lists every
 * exhibitor, page 1 the kept ones and page 2 the tags. The three tests share only the helpers at
 * the bottom. fragment reaches a page's ExhibitorListFragment through the pager's
 * FragmentPageAdapter, list finds that fragment's list view, and rows counts that list's rows.
 * Finding and tapping texts comes from InfoScreens. Details screens are taken after the tap that
 * starts them, and their results are handed back to the list screen by hand through its
 * Robolectric shadow.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.ExhibitorDetailsActivity;
import be.torlenix.congres.activities.ExhibitorsActivity;
import be.torlenix.congres.activities.FloorMapActivity;
import be.torlenix.congres.adapters.FragmentPageAdapter;
import be.torlenix.congres.fragments.ExhibitorListFragment;
import java.util.List;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** The exhibitors module lists the exhibitors by company or by booth, finds them, shows one and keeps it. */
public class ExhibitorsTest extends InfoScreens {

    @Test
    public void listsTheExhibitorsAndAnExhibitorCanBeKept() {
        ExhibitorsActivity exhibitors = openModule(2, ExhibitorsActivity.class);
        assertTrue(texts(exhibitors).toString(), texts(exhibitors).contains("MediTech"));
        // The kept page starts with no rows, so the single row checked at the end can only come
        // from the keep tap below.
        assertEquals(0, rows(list(exhibitors, 1)));

        tapRow(exhibitors, "MediTech");
        ExhibitorDetailsActivity details = next(ExhibitorDetailsActivity.class);
        List<String> texts = texts(details);
        assertTrue(texts.toString(), texts.contains("MediTech") && texts.contains("Booth 1"));
        // the booth opens on the floor map
        details.findViewById(R.id.locations).performClick();
        // The floor map is only awaited as a started intent, for up to 3000 ms, and is never
        // built. Just its target class and its booth list are checked.
        Intent map = nextIntent(3000);
        assertEquals(FloorMapActivity.class.getName(), map.getComponent().getClassName());
        // The extra carries the location id 303, which FloorMapTest also taps, and not the booth
        // label shown on the details screen.
        assertEquals(java.util.Collections.singletonList(303), map.getIntegerArrayListExtra("booths"));
        details.findViewById(R.id.favorite_add).performClick();
        run(500);
        details.onBackPressed();
        run(500);
        // Robolectric does not hand a finished screen's result back to the screen that started it.
        // The test therefore passes the details screen's result code and intent to the list screen
        // itself, so the list learns that an exhibitor was kept.
        shadowOf(exhibitors).receiveResult(new Intent(exhibitors, ExhibitorDetailsActivity.class),
                shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        run(1000);
        ((ViewPager) exhibitors.findViewById(R.id.pager)).setCurrentItem(1, false);
        run(500);
        ListView favourites = list(exhibitors, 1);
        assertEquals(1, rows(favourites));
    }

    @Test
    public void groupsTheExhibitorsByBoothAndFindsThemByName() {
        ExhibitorsActivity exhibitors = openModule(2, ExhibitorsActivity.class);
        ExhibitorListFragment all = fragment(exhibitors, 0);
        // Calls the fragment's menu handler directly with a RoboMenuItem that carries the sort id,
        // without opening the menu.
        all.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_locations));
        run(1000);
        List<String> texts = texts(exhibitors);
        // MediTech stands at booth 1, ZorgData and The Green Clinic share booth 2: two booth headers, no letters
        assertTrue(texts.toString(), texts.contains("Booth 1") && texts.contains("Booth 2"));
        // contains compares whole strings, so only a text that is exactly the letter header M
        // matches here, not a company name that starts with M.
        assertFalse(texts.toString(), texts.contains("M"));
        // texts follow the order of the view tree, so each booth header must come before the rows
        // under it.
        assertTrue(texts.indexOf("Booth 1") < texts.indexOf("MediTech"));
        assertTrue(texts.indexOf("Booth 2") < texts.indexOf("ZorgData"));

        all.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_company));
        // A lower-case query must still find a name that starts with a capital, so the search
        // cannot depend on case.
        all.updateSearch("zorg");
        run(1000);
        texts = texts(exhibitors);
        assertTrue(texts.toString(), texts.contains("ZorgData"));
        assertFalse(texts.toString(), texts.contains("MediTech"));
    }

    @Test
    public void filtersTheExhibitorsByTag() {
        ExhibitorsActivity exhibitors = openModule(2, ExhibitorsActivity.class);
        ((ViewPager) exhibitors.findViewById(R.id.pager)).setCurrentItem(2, false);
        run(500);
        tapRow(exhibitors, "Research");
        // Reads only the tag page's own view, because the pager can keep neighbouring pages alive
        // whose rows are not filtered.
        List<String> texts = textsIn(fragment(exhibitors, 2).getView());
        assertTrue(texts.toString(), texts.contains("ZorgData"));
        assertFalse(texts.toString(), texts.contains("MediTech") || texts.contains("The Green Clinic"));
        assertTrue(texts(exhibitors).toString(), texts(exhibitors).contains(exhibitors.getString(R.string.tags_filter_on)));
        // the other tabs stay unfiltered
        ((ViewPager) exhibitors.findViewById(R.id.pager)).setCurrentItem(0, false);
        run(500);
        // Page 0 still shows all three exhibitors while the tag filter is on.
        assertEquals(3, rows(list(exhibitors, 0)));
    }

    private static ExhibitorListFragment fragment(ExhibitorsActivity exhibitors, int page) {
        ViewPager pager = exhibitors.findViewById(R.id.pager);
        return (ExhibitorListFragment) ((FragmentPageAdapter) pager.getAdapter()).getItem(page);
    }

    private static ListView list(ExhibitorsActivity exhibitors, int page) {
        return fragment(exhibitors, page).getView().findViewById(R.id.list_view);
    }

    /** The rows of a sectioned list that are no section headers. */
    static int rows(ListView list) {
        int count = 0;
        // The adapter check sits in the loop condition, so a list with no adapter yet counts 0
        // instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // View type 0 is taken as a section header. For example, header, row, row, header, row
            // counts 3.
            count += list.getAdapter().getItemViewType(i) == 0 ? 0 : 1;
        }
        return count;
    }
}
