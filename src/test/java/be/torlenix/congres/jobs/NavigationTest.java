/*
 * Tests navigation between screens and the state shared across them. Modules are opened by number
 * through openModule, and views are found by label with withText. clickable then climbs from a
 * label to the view that actually holds the click listener. The sync test moves the static
 * DiffUpdateTask.lastUpdateTime back and uses started to poll for the ToastActivity a sync
 * launches. The log-out tests check both the SplashActivity that follows and the unsubscribe call
 * recorded by the test server.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.ContentPageActivity;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.NewsActivity;
import be.torlenix.congres.activities.SettingsActivity;
import be.torlenix.congres.activities.SpeakersActivity;
import be.torlenix.congres.activities.SplashActivity;
import be.torlenix.congres.activities.ToastActivity;
import be.torlenix.congres.tasks.DiffUpdateTask;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The drawer's cross-navigation tree, the info page and home buttons, the background sync and the log out. */
public class NavigationTest extends AppTestBase {

    @Test
    public void theDrawerTreeOpensAnotherModuleAndTheSettings() {
        SpeakersActivity speakers = openModule(4, SpeakersActivity.class);
        // The label is found inside the drawer tree, and clickable climbs to the ancestor with the
        // listener, since the text view itself may have none.
        View news = withText(speakers.findViewById(R.id.tree), "News");
        clickable(news).performClick();
        next(NewsActivity.class);

        View settings = speakers.findViewById(R.id.settings);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        next(SettingsActivity.class);
    }

    @Test
    public void theInfoButtonShowsTheModulesInfoPageAndHomeOpensTheDrawer() {
        SpeakersActivity speakers = openModule(4, SpeakersActivity.class);
        // Reads the options menu as Robolectric created it, so the info item's visibility is
        // checked as actually shown.
        Menu menu = shadowOf(speakers).getOptionsMenu();
        MenuItem info = menu.findItem(R.id.action_info);
        assertTrue(info.isVisible());
        speakers.onOptionsItemSelected(info);
        ContentPageActivity page = next(ContentPageActivity.class);
        assertTrue(texts(page).toString(), texts(page).contains("About the speakers"));

        View left = speakers.findViewById(R.id.left_drawer);
        // DrawerLayout is the left drawer's parent; isDrawerOpen needs the drawer view itself.
        DrawerLayout drawer = (DrawerLayout) left.getParent();
        speakers.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Up to 40 rounds of 50 ms each, about 2 seconds of run time, stopping as soon as the
        // drawer reports open.
        for (int frame = 0; frame < 40 && !drawer.isDrawerOpen(left); frame++) {
            run(50);
            drawer.computeScroll(); // what each drawn frame does while the drawer slides
        }
        assertTrue(drawer.isDrawerOpen(left));
    }

    @Test
    public void aScreenStartedThreeMinutesAfterTheLastSyncFetchesTheChangesAndSaysSo() throws Exception {
        MainActivity home = home();
        // The server data is edited before any screen loads, so the new value can only reach the
        // app through a later sync.
        server.edit("speakers", 201, "company", "UZ Gent");
        Activity speakers = openModule(home, 4, SpeakersActivity.class);
        // For 3 seconds no sync toast may appear, because the last sync is still recent.
        assertFalse("synced again too early", started(ToastActivity.class, 3000));

        // Moves the shared last-sync time back 181,000 ms, one second past three minutes (180,000
        // ms), so the next screen to start sees a sync as due.
        DiffUpdateTask.lastUpdateTime -= 181_000L;
        Robolectric.buildActivity(NewsActivity.class, new Intent(speakers, NewsActivity.class)).setup();
        // Starting NewsActivity triggers the due sync; the toast is given up to 60 seconds to
        // appear.
        assertTrue("no sync after three minutes", started(ToastActivity.class, 60_000));
        SpeakersActivity again = openModule(home, 4, SpeakersActivity.class);
        // A freshly opened speakers screen must show the edited value, proving the fetched changes
        // were applied.
        assertTrue(texts(again).toString(), texts(again).toString().contains("UZ Gent"));
    }

    @Test
    public void logOutUnsubscribesTheDeviceAndReturnsToTheSplashScreen() throws Exception {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        SpeakersActivity speakers = openModule(home, 4, SpeakersActivity.class);
        View logOut = speakers.findViewById(R.id.log_out);
        assertEquals(View.VISIBLE, logOut.getVisibility());
        logOut.performClick();
        next(SplashActivity.class);
        boolean unsubscribed = false;
        for (JSONObject call : server.received()) {
            // The |= keeps true once any recorded call used the unsubscribe path.
            unsubscribed |= call.getString("path").equals("mobile.svc/integration/devices/unsubscribe");
        }
        assertTrue(server.received().toString(), unsubscribed);
    }

    /**
     * Polls in 200 ms steps until the wall-clock deadline, draining every started intent each
     * round, and returns true on the first one whose component class is the given screen. Intents
     * drained before the match are consumed, so later checks will not see them.
     */
    private boolean started(Class<? extends Activity> screen, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            run(200);
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static View clickable(View view) {
        // Climbs while the view has no click listener and still has a View parent; at the root,
        // whose parent is not a View, it stops and returns the root even without a listener.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // A null starting view fails the test, while a non-null tree without a match returns null.
        if (view == null) {
            throw new AssertionError("no view");
        }
        return null;
    }
}
