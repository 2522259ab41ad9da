/*
 * Covers the modules that open content pages, lists, a FAQ, web containers and other apps. A
 * content page's text is checked in the HTML last loaded into its WebView, read through the
 * Robolectric shadow, rather than in the screen's texts. The call and the route planner open
 * screens of other apps, so they are checked only as intents that nextIntent takes from the
 * application shadow. The map marker is read by reflection from MapFragment's private map field.
 * The interaction code dialog is filled by searching its view tree for the EditText and then
 * pressing its positive button.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.webkit.WebView;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.ContentListActivity;
import be.torlenix.congres.activities.ContentPageActivity;
import be.torlenix.congres.activities.FaqActivity;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.MapActivity;
import be.torlenix.congres.fragments.MapFragment;
import be.torlenix.congres.activities.WebViewActivity;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Info pages, content lists, FAQ, web containers, call number, route planner and interaction code. */
public class InfoPagesTest extends InfoScreens {

    @Test
    public void welcomePageShowsItsTextAndItsAddressOnAMap() throws Exception {
        ContentPageActivity page = openModule(19, ContentPageActivity.class);
        List<String> texts = texts(page);
        // The phone number shows as plain text on the page.
        assertTrue(texts.toString(), texts.contains("+3290000000"));
        WebView description = page.findViewById(R.id.full_description_web_view);
        // The description is only present in the data passed to loadDataWithBaseURL, so it is
        // checked there.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Welcome to the Spring Congress"));

        // tapText climbs from the address text to the nearest view that has a click listener.
        tapText(page, "Kongresplein 1");
        MapActivity map = next(MapActivity.class);
        run(1000);
        com.google.android.gms.maps.model.LatLng marker = markerOf(map);
        // A tolerance of 1e-4 degrees lets the latitude be off by about 11 m.
        assertEquals(51.0543, marker.latitude, 1e-4);
        assertEquals(3.7174, marker.longitude, 1e-4);
    }

    private static com.google.android.gms.maps.model.LatLng markerOf(MapActivity map) throws Exception {
        java.lang.reflect.Field field = MapFragment.class.getDeclaredField("map");
        field.setAccessible(true);
        com.google.android.gms.maps.GoogleMap googleMap = (com.google.android.gms.maps.GoogleMap) field.get(
                map.getSupportFragmentManager().findFragmentById(R.id.top_content_container));
        // Reads the first marker only; a map with no markers throws here.
        return googleMap.getMarkers().get(0).getPosition();
    }

    @Test
    public void infoListOpensAPageAWebPageAndAModuleAndTheFaqListsItsQuestions() {
        MainActivity home = home();
        ContentListActivity list = openModule(home, 28, ContentListActivity.class);
        assertTrue(texts(list).toString(), texts(list).containsAll(java.util.Arrays.asList("Getting there", "Floor plan (web)", "Speakers")));
        tapText(list, "Getting there");
        ContentPageActivity page = next(ContentPageActivity.class);
        assertTrue(shadowOf((WebView) page.findViewById(R.id.full_description_web_view)).getLastLoadDataWithBaseURL().data
                .contains("Tram 1 from the station"));
        // The list screen stays open, so each further tapText works on the same list.
        tapText(list, "Floor plan (web)");
        // A web entry passes its page as a URL built on the test server's base URL.
        assertEquals(server.baseUrl() + "pages/plattegrond", next(WebViewActivity.class).getIntent().getStringExtra("url"));
        tapText(list, "Speakers");
        // A list entry can open another module as well as a page.
        next(be.torlenix.congres.activities.SpeakersActivity.class);

        FaqActivity faq = openModule(home, 36, FaqActivity.class);
        assertTrue(texts(faq).toString(), texts(faq).containsAll(java.util.Arrays.asList("Practical", "Certificates")));
        // Tapping a FAQ category opens its questions and answers in place on the same screen.
        tapRow(faq, "Practical");
        assertTrue(texts(faq).toString(), texts(faq).containsAll(java.util.Arrays.asList("Is there wifi?", "Where can I park?",
                "Yes, network 'congres', password 'voorjaar'.")));
    }

    @Test
    public void webContainerCallAndRoutePlannerOpenTheConfiguredTargets() {
        MainActivity home = home();
        WebViewActivity web = openModule(home, 22, WebViewActivity.class);
        assertEquals(server.baseUrl() + "pages/plattegrond", web.getIntent().getStringExtra("url"));

        tapModule(home, 25);
        // nextIntent returns null after 10 000 ms, so the assertNotNull that follows is what
        // reports a missing call.
        Intent call = nextIntent(10_000);
        assertNotNull(call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+3290000000", call.getDataString());

        tapModule(home, 54);
        Intent route = nextIntent(10_000);
        assertNotNull(route);
        android.net.Uri target = route.getData();
        // daddr holds latitude and longitude joined by a comma. For example, "51.0543,3.7174"
        // splits into 51.0543 and 3.7174.
        String[] at = target.getQueryParameter("daddr").split(",");
        assertEquals("maps.google.com", target.getHost());
        assertEquals(51.0543, Double.parseDouble(at[0]), 1e-4);
        assertEquals(3.7174, Double.parseDouble(at[1]), 1e-4);
    }

    @Test
    public void interactionCodeOpensItsPageAndAWrongCodeIsRefused() {
        MainActivity home = home();
        tapModule(home, 73);
        // After a wrong code the latest dialog is still showing, so a second code can be typed
        // into it.
        enterCode("NOPE");
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(again.isShowing());
        enterCode("GENT25");
        WebViewActivity web = next(WebViewActivity.class);
        assertEquals(server.baseUrl() + "pages/interactie", web.getIntent().getStringExtra("url"));
        // The page also receives its title in the "title" extra.
        assertEquals("Join the quiz", web.getIntent().getStringExtra("title"));
    }

    private static void enterCode(String code) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The code field is not looked up by id; it is found by searching the dialog's decor view.
        EditText field = findEditText(dialog.getWindow().getDecorView());
        field.setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(1000);
    }

    /**
     * Searches depth-first and returns the first EditText it meets, or null when the tree has
     * none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
