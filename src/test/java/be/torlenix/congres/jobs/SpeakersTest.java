/*
 * Opens the speakers module and checks that a known speaker is listed. It then opens that
 * speaker's details and checks that pressing the add-to-favourites button makes the remove button
 * visible.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.SpeakerDetailsActivity;
import be.torlenix.congres.activities.SpeakersActivity;
import java.util.List;
import org.junit.Test;

/** The speakers module lists the backend's speakers; a speaker is shown and kept. */
public class SpeakersTest extends InfoScreens {

    @Test
    public void listsTheSpeakers() {
        SpeakersActivity speakers = openModule(4, SpeakersActivity.class);
        List<String> texts = texts(speakers);
        assertTrue(texts.toString(), texts.toString().contains("Peeters"));
    }

    @Test
    public void aSpeakerIsShownWithAButtonThatKeepsIt() {
        SpeakersActivity speakers = openModule(4, SpeakersActivity.class);
        tapRow(speakers, ParticipantsTest.rowText(speakers, "Peeters"));
        SpeakerDetailsActivity details = next(SpeakerDetailsActivity.class);
        details.findViewById(R.id.favorite_add).performClick();
        // Lets the click's work finish before the button's visibility is read.
        run(500);
        // The remove button becoming visible is how the details screen shows the speaker was kept.
        assertEquals(View.VISIBLE, details.findViewById(R.id.favorite_remove).getVisibility());
    }
}
