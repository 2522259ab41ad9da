/*
 * Checks the beacon features against a test server whose beacon state the tests set up directly.
 * registerBeaconDevice binds a device to the current user token, passBeacon marks a beacon as
 * passed for it, and beaconEventCode reads the event code the app wrote for that device. The tests
 * open the exhibitors and facilities screens and read their near-by tabs through nearBy, which
 * moves the pager to the tab and collects its texts. Bluetooth is switched on the shadow adapter
 * to drive the prompt that asks the user to enable it.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.AskBtOnActivity;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.activities.EventDetailsActivity;
import be.torlenix.congres.activities.EventPreviewActivity;
import be.torlenix.congres.activities.EventsActivity;
import be.torlenix.congres.activities.ExhibitorsActivity;
import be.torlenix.congres.activities.FacilitiesActivity;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.adapters.FragmentPageAdapter;
import be.torlenix.congres.utils.NetworkingUtils;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Near by: the beacon service knows the device's user and events, and the tabs list what passed beacons tag. */
public class NearByTest extends InfoScreens {

    @Test
    public void theDeviceIsAttachedToTheLoggedInUser() throws Exception {
        MainActivity home = home();
        // The device is registered under the token before login, so logging in must attach it to
        // user 1.
        String device = server.registerBeaconDevice(NetworkingUtils.getUserToken());
        logIn(home, "anna@example.org", "anna2025");
        openModule(home, 2, ExhibitorsActivity.class);
        run(1000);
        boolean attached = false;
        for (JSONObject call : server.received()) {
            // Matches only the inbeacon call for user 1 whose JSON body carries the registered
            // device id; any other call leaves attached unchanged.
            attached |= call.getString("path").equals("meetandmatch.svc/users/1/inbeacon")
                    && new JSONObject(call.getString("body")).getString("deviceId").equals(device);
        }
        assertTrue(server.received().toString(), attached);
    }

    @Test
    public void aDownloadedEventIsWrittenToTheCustomer() throws Exception {
        MainActivity home = home();
        server.registerBeaconDevice(NetworkingUtils.getUserToken());
        EventsActivity events = openModule(home, 27, EventsActivity.class);
        tapText(events, "Regional day Ghent");
        next(EventPreviewActivity.class).findViewById(R.id.download_event).performClick();
        EventDetailsActivity event = next(EventDetailsActivity.class);
        run(1000);
        // Downloading the event must write its code to the beacon record of this device.
        assertEquals("GENT2025", server.beaconEventCode(NetworkingUtils.getUserToken()));

        event.findViewById(R.id.delete_event).performClick();
        run(300);
        // Confirms the delete dialog; the event screen must close and the code must be gone from
        // the record.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(2000);
        assertTrue(event.isFinishing());
        String code = server.beaconEventCode(NetworkingUtils.getUserToken());
        assertFalse(code, code.contains("GENT2025"));
    }

    @Test
    public void theNearByTabsListWhatThePassedBeaconsTagAndTheRefreshReloadsThem() throws Exception {
        MainActivity home = home();
        String me = NetworkingUtils.getUserToken();
        server.registerBeaconDevice(me);
        // Beacon 4 is passed first, which the checks below show tags one exhibitor and one
        // facility but not the others.
        server.passBeacon(me, 4);
        ExhibitorsActivity exhibitors = openModule(home, 2, ExhibitorsActivity.class);
        // Page 3 is the near-by tab of the exhibitors screen; on the facilities screen it is page
        // 2.
        List<String> near = nearBy(exhibitors, 3);
        assertTrue(near.toString(), near.contains("MediTech"));
        assertFalse(near.toString(), near.contains("ZorgData"));
        FacilitiesActivity facilities = openModule(home, 29, FacilitiesActivity.class);
        near = nearBy(facilities, 2);
        assertTrue(near.toString(), near.contains("Coffee bar"));
        assertFalse(near.toString(), near.contains("Services"));

        // Beacon 5 is passed after the tabs were filled, so its items may appear only after the
        // refresh action reloads each tab.
        server.passBeacon(me, 5);
        facilities.onOptionsItemSelected(new RoboMenuItem(R.id.action_update_near_by));
        run(1000);
        near = nearBy(facilities, 2);
        assertTrue(near.toString(), near.contains("Services"));
        exhibitors.onOptionsItemSelected(new RoboMenuItem(R.id.action_update_near_by));
        run(1000);
        near = nearBy(exhibitors, 3);
        assertTrue(near.toString(), near.contains("MediTech") && near.contains("ZorgData"));
    }

    @Test
    public void withBluetoothOffTheNearByTabAsksToTurnItOnUntilTheUserCancels() throws Exception {
        MainActivity home = home();
        String me = NetworkingUtils.getUserToken();
        server.registerBeaconDevice(me);
        server.passBeacon(me, 4);
        // With Bluetooth off before the screen opens, the near-by tab must ask to enable it
        // instead of listing the tagged items.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ExhibitorsActivity exhibitors = openModule(home, 2, ExhibitorsActivity.class);
        assertFalse(nearBy(exhibitors, 3).contains("MediTech"));
        ShadowActivity.IntentForResult asked = shadowOf(exhibitors).getNextStartedActivityForResult();
        assertEquals(BaseActivity.REQUEST_ENABLE_BT, asked.requestCode);
        AskBtOnActivity prompt = next(AskBtOnActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Hands the prompt's own result code back to the exhibitors screen as onActivityResult
        // would receive it, after which the tab loads its items.
        shadowOf(exhibitors).receiveResult(asked.intent, shadowOf(prompt).getResultCode(), null);
        run(1000);
        assertTrue(nearBy(exhibitors, 3).contains("MediTech"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        FacilitiesActivity facilities = openModule(home, 29, FacilitiesActivity.class);
        nearBy(facilities, 2);
        assertEquals(BaseActivity.REQUEST_ENABLE_BT, shadowOf(facilities).getNextStartedActivityForResult().requestCode);
        next(AskBtOnActivity.class);
        // This time the user cancels the prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(300);
        // Going to page 0 and back re-enters the exhibitors near-by tab; after the cancel, that
        // visit must not request Bluetooth again.
        nearBy(exhibitors, 0);
        nearBy(exhibitors, 3);
        assertNotEquals(BaseActivity.REQUEST_ENABLE_BT, shadowOf(exhibitors).getNextStartedActivityForResult().requestCode);
    }

    /** Shows the near-by tab of the screen and returns the texts it lists. */
    private static List<String> nearBy(android.app.Activity screen, int page) {
        ViewPager pager = screen.findViewById(R.id.pager);
        // The page is changed only when needed and without smooth scrolling; run(1000) then gives
        // the tab time to build its views.
        if (pager.getCurrentItem() != page) {
            pager.setCurrentItem(page, false);
            run(1000);
        }
        // Takes the fragment the adapter holds for that page and collects every text in its view.
        View tab = ((FragmentPageAdapter) pager.getAdapter()).getItem(page).getView();
        return textsIn(tab);
    }
}
