/*
 * Follows the facilities module from its category list to one facility and on to its floor map.
 * Tapping a category opens it in place, and the change shows in the texts of the same activity.
 * The locations button on the details screen starts a new FacilitiesActivity, whose pager opens on
 * its second page.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.FacilitiesActivity;
import be.torlenix.congres.activities.FacilityDetailsActivity;
import java.util.List;
import org.junit.Test;

/** The facilities module lists the facilities by category, shows one and finds it on the floor map. */
public class FacilitiesTest extends InfoScreens {

    @Test
    public void listsTheFacilitiesByCategoryAndShowsOneOnTheFloorMap() {
        FacilitiesActivity facilities = openModule(29, FacilitiesActivity.class);
        List<String> texts = texts(facilities);
        assertTrue(texts.toString(), texts.contains("Food and drinks") && texts.contains("Services"));
        // Facility names stay hidden until their category is tapped.
        assertFalse(texts.toString(), texts.contains("Coffee bar"));

        tapRow(facilities, "Food and drinks");
        texts = texts(facilities);
        assertTrue(texts.toString(), texts.contains("Coffee bar"));
        // A facility outside the tapped category stays hidden.
        assertFalse(texts.toString(), texts.contains("Cloakroom"));

        tapRow(facilities, "Coffee bar");
        FacilityDetailsActivity details = next(FacilityDetailsActivity.class);
        texts = texts(details);
        assertTrue(texts.toString(), texts.contains("Coffee bar") && texts.contains("Foyer"));
        details.findViewById(R.id.locations).performClick();
        // The floor map here is another FacilitiesActivity rather than FloorMapActivity, and it
        // must open on pager index 1.
        FacilitiesActivity map = next(FacilitiesActivity.class);
        assertEquals(1, ((ViewPager) map.findViewById(R.id.pager)).getCurrentItem());
    }
}
