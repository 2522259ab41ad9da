/*
 * Rates a session through the two rating screens and checks what reaches the backend's call log.
 * When the backend has criteria, RatingsActivity shows one row of buttons per criterion and sends
 * to v3.2/schedules/rate. After the criteria are deleted, the details offer a star row that opens
 * RatingActivity and sends to v3/schedules/rate instead. The remaining tests show that a partial
 * rating sends nothing and that a session not yet started offers no rating button.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.ProgramActivity;
import be.torlenix.congres.activities.ProgramDetailsActivity;
import be.torlenix.congres.activities.RatingActivity;
import be.torlenix.congres.activities.RatingsActivity;
import org.json.JSONObject;
import org.junit.Test;

/** Rating a session on the backend's criteria, or with single stars when it has none. */
public class RatingTest extends ProgramScreens {

    @Test
    public void ratingOnEveryCriterionReachesTheBackend() throws Exception {
        ProgramActivity program = openModule(1, ProgramActivity.class);
        ProgramDetailsActivity details = openDetails(program, "Opening and welcome");
        View rate = details.findViewById(R.id.ratings);
        assertTrue("no rating button", rate.isShown());
        rate.performClick();
        RatingsActivity ratings = next(RatingsActivity.class);

        // Each criterion's row is found by a tag equal to its id. Clicking the child at index 3
        // sends rate 4 and index 4 sends rate 5, so the rate is the index plus one.
        ViewGroup items = ratings.findViewById(R.id.items_container);
        ((ViewGroup) items.findViewWithTag(1)).getChildAt(3).performClick();
        ((ViewGroup) items.findViewWithTag(2)).getChildAt(4).performClick();
        ((android.widget.EditText) ratings.findViewById(R.id.edit_text)).setText("Sterke opening");
        ratings.findViewById(R.id.send).performClick();
        run(2000);

        JSONObject sent = lastTo("v3.2/schedules/rate");
        assertNotNull(server.received().toString(), sent);
        // The logged call keeps the request body as a string, so it is parsed again to read its
        // fields.
        JSONObject body = new JSONObject(sent.getString("body"));
        assertTrue(body.toString(), body.getInt("id") == 101 && body.getString("evaluation").equals("Sterke opening"));
        assertTrue(body.toString(), body.getJSONArray("ratings").toString().contains("\"rate\":4")
                && body.getJSONArray("ratings").toString().contains("\"rate\":5"));
        // The screen must close once the rating has been sent.
        assertTrue(ratings.isFinishing());
    }

    @Test
    public void withoutCriteriaASessionIsRatedWithStars() throws Exception {
        // Deleting both categories leaves no criteria, and the details then offer the star row
        // instead of the ratings button.
        server.delete("ratingCategories", 1);
        server.delete("ratingCategories", 2);
        ProgramActivity program = openModule(1, ProgramActivity.class);
        ProgramDetailsActivity details = openDetails(program, "Opening and welcome");
        View stars = details.findViewById(R.id.program_rating_container);
        assertTrue("no star row", stars.isShown());
        stars.performClick();
        RatingActivity rating = next(RatingActivity.class);

        ((ViewGroup) rating.findViewById(R.id.items_container)).getChildAt(3).performClick();
        rating.findViewById(R.id.send).performClick();
        run(2000);

        // Clicking the fourth child again gives rate 4, this time sent as a single rate field
        // rather than a ratings array.
        JSONObject sent = lastTo("v3/schedules/rate");
        assertNotNull(server.received().toString(), sent);
        JSONObject body = new JSONObject(sent.getString("body"));
        assertTrue(body.toString(), body.getInt("id") == 101 && body.getInt("rate") == 4);
        assertTrue(rating.isFinishing());
    }

    @Test
    public void nothingIsSentUntilEveryCriterionIsRated() {
        ProgramActivity program = openModule(1, ProgramActivity.class);
        ProgramDetailsActivity details = openDetails(program, "Opening and welcome");
        details.findViewById(R.id.ratings).performClick();
        RatingsActivity ratings = next(RatingsActivity.class);
        // Only criterion 1 gets a rate, and criterion 2 is left unrated.
        ViewGroup items = ratings.findViewById(R.id.items_container);
        ((ViewGroup) items.findViewWithTag(1)).getChildAt(2).performClick();
        ratings.findViewById(R.id.send).performClick();
        run(2000);
        // The fragment schedules/rate matches both endpoints, so neither kind of rating call may
        // have been logged.
        assertNull(lastTo("schedules/rate"));
        assertFalse(ratings.isFinishing());
    }

    @Test
    public void aSessionThatHasNotStartedCannotBeRated() {
        ProgramActivity program = openModule(1, ProgramActivity.class);
        ProgramDetailsActivity panel = openDetails(program, "Panel discussion");
        assertTrue(texts(panel).toString(), texts(panel).contains("Panel discussion"));
        // The details still show the session; only the rating button is hidden.
        assertFalse(panel.findViewById(R.id.ratings).isShown());
    }
}
