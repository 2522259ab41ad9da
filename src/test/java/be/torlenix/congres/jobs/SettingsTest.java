/*
 * Works the settings screen opened as module 50. Picking the second language in its dialog
 * restarts the home screen in Dutch, and the push switch first unsubscribes and then registers the
 * stored device id on the backend. waitFor polls the backend's call log while run lets the app's
 * background requests finish. Its start index stops calls logged before a click from counting.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.widget.TextView;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.SettingsActivity;
import be.torlenix.congres.core.Settings;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen changes the app's language and switches push notifications off and on. */
public class SettingsTest extends AppTestBase {

    @Test
    public void changingTheLanguageShowsTheHomeScreenInIt() {
        SettingsActivity settings = openModule(50, SettingsActivity.class);
        TextView language = settings.findViewById(R.id.language_switcher);
        assertEquals("English", language.getText().toString());

        language.performClick();
        run(300);
        // clickOnItem(1) picks the second language in the dialog. The stored code must then read
        // nl and the settings screen must be closing.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        run(300);
        assertEquals("nl", Settings.get().getString("app_language"));
        assertTrue(settings.isFinishing());

        // A new home screen starts, and it must show the programme label in Dutch.
        MainActivity home = next(MainActivity.class);
        run(1000);
        List<String> texts = texts(home);
        assertTrue(texts.toString(), texts.contains("Programma"));
    }

    @Test
    public void switchingPushOffAndOnUnsubscribesAndRegistersTheDevice() throws Exception {
        SettingsActivity settings = openModule(50, SettingsActivity.class);
        String device = Settings.get().getString("GCM regId");
        // Both backend calls must carry the device id, so one must already be stored before the
        // switch is used.
        assertFalse(TextUtils.isEmpty(device));
        SwitchCompat push = settings.findViewById(R.id.notifications_switcher);
        assertTrue(push.isChecked());

        push.performClick();
        // Index 0 searches the whole call log.
        JSONObject unsubscribe = waitFor("mobile.svc/integration/devices/unsubscribe", 0);
        assertEquals(device, new JSONObject(unsubscribe.getString("body")).getString("registration-id"));
        assertFalse(push.isChecked());
        // The default is true, so the check passes only when false was actually stored.
        assertFalse(Settings.get().getBoolean("notifications_enabled", true));

        // Calls already logged are skipped, so the register call must come from this second click.
        int before = server.received().size();
        push.performClick();
        JSONObject register = waitFor("mobile.svc/integration/devices", before);
        assertEquals(device, new JSONObject(register.getString("body")).getString("registration-id"));
        assertTrue(push.isChecked());
        assertTrue(Settings.get().getBoolean("notifications_enabled", false));
    }

    /** Waits until the backend got a call to the path from the given index of its received calls on. */
    private JSONObject waitFor(String path, int from) throws Exception {
        // The 30-second limit is wall-clock time. Each pass runs the looper for 500 ms and rescans
        // the calls from the index on, matching the path exactly, so the unsubscribe path never
        // counts as the register path.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            run(500);
            List<JSONObject> calls = server.received();
            for (JSONObject call : calls.subList(from, calls.size())) {
                if (call.getString("path").equals(path)) {
                    // The extra run lets the app handle the backend's answer before the test
                    // checks the switch and the settings.
                    run(500);
                    return call;
                }
            }
        }
        throw new AssertionError("no call to " + path + " in " + server.received());
    }

}
