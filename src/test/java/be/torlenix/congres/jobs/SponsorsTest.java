/*
 * Opens the sponsors module and checks that the first page lists several sponsors. It then picks a
 * tag on the second page and checks that the filtered list keeps a tagged sponsor and leaves out
 * one without the tag. Finally it opens that sponsor's details and checks its name and
 * description.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.SponsorDetailsActivity;
import be.torlenix.congres.activities.SponsorsListActivity;
import be.torlenix.congres.adapters.FragmentPageAdapter;
import java.util.List;
import org.junit.Test;

/** The sponsors module lists the sponsors, filters them by tag and shows one. */
public class SponsorsTest extends InfoScreens {

    @Test
    public void listsFiltersAndShowsTheSponsors() {
        SponsorsListActivity sponsors = openModule(6, SponsorsListActivity.class);
        List<String> texts = texts(sponsors);
        assertTrue(texts.toString(), texts.contains("Alfa Insurance") && texts.contains("Gamma Print"));

        ((ViewPager) sponsors.findViewById(R.id.pager)).setCurrentItem(1, false);
        // setCurrentItem without smooth scrolling switches at once. run lets the tag page build
        // its rows before one is tapped.
        run(500);
        tapRow(sponsors, "Technology");
        ViewPager pager = sponsors.findViewById(R.id.pager);
        // Reads only the view of page 1's fragment, so sponsors listed on page 0 cannot hide a
        // filter that did nothing.
        texts = textsIn(((FragmentPageAdapter) pager.getAdapter()).getItem(1).getView());
        assertTrue(texts.toString(), texts.contains("Beta Bank"));
        assertFalse(texts.toString(), texts.contains("Alfa Insurance"));

        tapRow(sponsors, "Beta Bank");
        SponsorDetailsActivity details = next(SponsorDetailsActivity.class);
        texts = texts(details);
        assertTrue(texts.toString(), texts.contains("Beta Bank") && texts.contains("Beta Bank funds innovation in care."));
    }
}
