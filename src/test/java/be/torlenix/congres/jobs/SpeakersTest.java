package be.torlenix.congres.jobs;

import static org.junit.Assert.assertTrue;

import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.activities.SpeakersActivity;
import java.util.List;
import org.junit.Test;

/** J7: the speakers module lists the backend's speakers. */
public class SpeakersTest extends AppTestBase {

    @Test
    public void listsTheSpeakers() {
        SpeakersActivity speakers = openModule(4, SpeakersActivity.class);
        List<String> texts = texts(speakers);
        assertTrue(texts.toString(), texts.toString().contains("Peeters"));
    }
}
