/*
 * Opens the module with home button type 9, checks that two promotions are listed, and follows
 * each one's image from its AuctionDetails screen: the first must lead to ExhibitorDetailsActivity
 * with id 501, the second to FacilityDetailsActivity with id 1101.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.AuctionDetails;
import be.torlenix.congres.activities.AuctionsListActivity;
import be.torlenix.congres.activities.ExhibitorDetailsActivity;
import be.torlenix.congres.activities.FacilityDetailsActivity;
import java.util.List;
import org.junit.Test;

/** The promotions module lists the auctions; an auction's image leads to its exhibitor or facility. */
public class AuctionsTest extends InfoScreens {

    @Test
    public void listsThePromotionsAndTheirImageLeadsToTheExhibitorOrFacility() {
        AuctionsListActivity auctions = openModule(9, AuctionsListActivity.class);
        List<String> texts = texts(auctions);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Demo kit at fair price", "Second coffee free")));

        tapRow(auctions, "Demo kit at fair price");
        AuctionDetails kit = next(AuctionDetails.class);
        kit.findViewById(R.id.image).performClick();
        // getIntExtra falls back to -1, so an intent without an "id" extra fails the assertion
        // instead of matching.
        assertEquals(501, next(ExhibitorDetailsActivity.class).getIntent().getIntExtra("id", -1));

        tapRow(auctions, "Second coffee free");
        AuctionDetails coffee = next(AuctionDetails.class);
        coffee.findViewById(R.id.image).performClick();
        assertEquals(1101, next(FacilityDetailsActivity.class).getIntent().getIntExtra("id", -1));
    }
}
