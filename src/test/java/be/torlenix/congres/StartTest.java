/*
 * Checks that the home screen reached through the splash start shows the captions of the modules
 * in the backend/event.json test resource, in their order. The expected list is built from that
 * same file by placing each module's English caption at its "order" slot and reading the slots
 * from 1 upward, so the test follows the data rather than fixed captions.
 */
package be.torlenix.congres;

import static org.junit.Assert.assertEquals;

import be.torlenix.congres.activities.MainActivity;
import host.AppHost;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The app starts from SplashActivity on the backend's data and its home screen shows the backend's modules. */
public class StartTest extends AppTestBase {

    @Test
    public void homeScreenShowsTheFirstPageOfTheBackendsModules() throws Exception {
        MainActivity home = home();

        List<String> titles = AppHost.moduleTitles(home);
        // The expected list takes its length from what the home screen shows, so this line
        // compares captions and order, and the next one pins the count to eight.
        assertEquals(firstModuleCaptions(titles.size()), titles);
        assertEquals(8, titles.size());
    }

    /** The English captions of the look and feel's home modules, in their order. */
    private static List<String> firstModuleCaptions(int count) throws Exception {
        try (InputStream in = StartTest.class.getResourceAsStream("/backend/event.json")) {
            // With the \\A (start of input) delimiter the Scanner returns the whole stream as one
            // token.
            JSONArray modules = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                    .getJSONObject("lookAndFeel").getJSONArray("modules");
            // Orders are read from 1, so the array gets one spare slot; orders 1 to
            // modules.length() fit, and a gap in the orders leaves a null caption.
            String[] byOrder = new String[modules.length() + 1];
            for (int i = 0; i < modules.length(); i++) {
                JSONObject module = modules.getJSONObject(i);
                byOrder[module.getInt("order")] = module.getJSONObject("caption").getString("en");
            }
            List<String> captions = new ArrayList<>();
            // Reads slots 1, 2, 3 and so on until count captions are gathered, so a count of 8
            // takes orders 1 to 8; count must not exceed modules.length().
            for (int order = 1; captions.size() < count; order++) {
                captions.add(byOrder[order]);
            }
            return captions;
        }
    }
}
