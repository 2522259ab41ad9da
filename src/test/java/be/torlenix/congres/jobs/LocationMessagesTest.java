/*
 * Drives LocationTrackingService with simulated network positions and checks what it posts.
 * startTrackingAtHome turns on only the network provider and opens the home screen. It then takes
 * the tracking service intent that the home screen started from the application shadow, and builds
 * and starts the service with Robolectric. The service's controller is kept in the tracking field
 * for later rounds. enter reports one place again and again for up to 30 s until a notification
 * appears, refreshing the fix time each round. Notifications are read by id from the
 * NotificationManager shadow, so each area number also serves as its notification id.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import be.torlenix.congres.AppTestBase;
import android.app.AlertDialog;
import android.content.DialogInterface;
import be.torlenix.congres.activities.ContentPageActivity;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.NotificationActivity;
import org.robolectric.shadows.ShadowDialog;
import be.torlenix.congres.activities.MessagesActivity;
import be.torlenix.congres.activities.ProgramDetailsActivity;
import be.torlenix.congres.service.LocationTrackingService;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Entering an area of the event posts its location message, which opens the item it links to. */
public class LocationMessagesTest extends AppTestBase {

    /**
     * Set by startTrackingAtHome. One test uses it to send the service another start command.
     */
    private ServiceController<LocationTrackingService> tracking;

    @Test
    public void enteringAnAreaPostsItsMessageThatOpensTheLinkedSession() throws Exception {
        MainActivity home = startTrackingAtHome();
        // Places the phone in the first area and waits for notification id 1.
        Notification posted = enter(51.0543, 3.7174, 1);
        assertEquals("Welkom in Gent", shadowOf(posted).getContentTitle().toString());

        // A posted message also appears in the messages module's list.
        List<String> listed = texts(openModule(home, 53, MessagesActivity.class));
        assertTrue(listed.toString(), listed.contains("Welkom in Gent"));

        // Sending the notification's PendingIntent opens the linked session, with id 101.
        posted.contentIntent.send();
        ProgramDetailsActivity session = next(ProgramDetailsActivity.class);
        assertEquals(101, session.getIntent().getIntExtra("id", -1));
    }

    @Test
    public void aMessageNotMeantForTheListIsPostedButNotListed() throws Exception {
        MainActivity home = startTrackingAtHome();
        Notification posted = enter(51.0362, 3.7106, 2);
        assertEquals("Tram naar het congres", shadowOf(posted).getContentTitle().toString());

        List<String> listed = texts(openModule(home, 53, MessagesActivity.class));
        // This message still gets posted, but it never reaches the list.
        assertFalse(listed.toString(), listed.contains("Tram naar het congres"));
    }

    @Test
    public void aLaterRoundOfTrackingJudgesTheNewPosition() throws Exception {
        startTrackingAtHome();
        enter(51.0543, 3.7174, 1);
        // the next round, as the alarm starts it while the service still runs
        tracking.startCommand(0, 2);
        Notification posted = enter(51.0362, 3.7106, 2);
        assertEquals("Tram naar het congres", shadowOf(posted).getContentTitle().toString());
    }

    @Test
    public void aContentPageMessageWhileTheAppIsOpenAsksToShowThePage() throws Exception {
        startTrackingAtHome();
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(51.0600);
        here.setLongitude(3.7300);
        // An accuracy of 30 m, the same as the fixes in enter.
        here.setAccuracy(30);
        long end = System.currentTimeMillis() + 30_000;
        // peekNextStartedActivity leaves the started intent in the queue, so the next step can
        // still take it.
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            // Gives each simulated fix the current time rather than the time of the first round.
            here.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(here);
            run(500);
        }
        // With the app open, a message that links to a content page goes through
        // NotificationActivity and a dialog.
        next(NotificationActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Welkomstbalie", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ContentPageActivity page = next(ContentPageActivity.class);
        // Confirming the dialog opens content page 1.
        assertEquals(1, page.getIntent().getIntExtra("id", -1));
    }

    /** Starts the app with a network location provider on, and the tracking service the home screen asks for. */
    private MainActivity startTrackingAtHome() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Only the network provider is on, which matches the provider of the simulated fixes.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity home = home();
        Intent start = null;
        // Takes every started service from the queue and keeps the last tracking intent among
        // them.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent() != null && LocationTrackingService.class.getName().equals(next.getComponent().getClassName())) {
                start = next;
            }
        }
        assertNotNull("the home screen did not start the location tracking", start);
        // Start id 1. The controller stays in tracking so that a later startCommand reaches the
        // same service.
        tracking = Robolectric.buildService(LocationTrackingService.class, start).create().startCommand(0, 1);
        return home;
    }

    /** Reports the phone at the given place until the app posts the notification of the area. */
    private static Notification enter(double latitude, double longitude, int area) {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(30);
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            here.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(here);
            run(500);
            // Checked after each report, so the loop returns as soon as the area's notification
            // appears.
            Notification posted = shadowOf(manager).getNotification(area);
            if (posted != null) {
                return posted;
            }
        }
        // Fails with the area number once the 30 s are up.
        throw new AssertionError("no message for area " + area);
    }
}
