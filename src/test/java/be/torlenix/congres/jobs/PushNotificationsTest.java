/*
 * Sends push messages into the app as the push service would and follows them to the screen they
 * open. push hands a message to the GCM receiver, then runs the GcmIntentService start it recorded
 * directly. One test finds the push in the notifications list by its notificationId and opens the
 * content page it links to. The other fires the posted notification's intent for a link whose val
 * matches no content and reads the dialog that opens.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.ContentPageActivity;
import be.torlenix.congres.activities.DialogActivity;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.MessagesActivity;
import be.torlenix.congres.notifications.GcmIntentService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A push message is received, listed among the notifications, and opens the screen or dialog it links to. */
public class PushNotificationsTest extends AppTestBase {

    @Test
    public void aPushIsListedAndOpensTheContentPageItLinksTo() throws Exception {
        MainActivity home = home();
        push(new JSONObject().put("title", "Zaal 2 verplaatst").put("message", "De sessie start in zaal 3.")
                .put("notificationId", 9001)
                .put("metadata", new JSONObject().put("type", 5).put("at", 19).put("val", "1").toString()));

        // The wait after opening module 53 lets the notifications list load before its texts are
        // read.
        MessagesActivity messages = openModule(home, 53, MessagesActivity.class);
        run(2000);
        List<String> texts = texts(messages);
        assertTrue(texts.toString(), texts.contains("Zaal 2 verplaatst"));

        ListView list = messages.findViewById(R.id.notifications_list_view);
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            // The row is found by its item id, the push's notificationId 9001, not by its
            // position; if several rows match, the last one wins.
            if (list.getItemIdAtPosition(i) == 9001) {
                position = i;
            }
        }
        list.performItemClick(list.getChildAt(position), position, 9001);
        ContentPageActivity page = next(ContentPageActivity.class);
        // The page must open with id 1, the val given in the push metadata.
        assertEquals(1, page.getIntent().getIntExtra("id", -1));
    }

    @Test
    public void aPushLinkingToMissingContentOpensADialogSayingSo() throws Exception {
        home();
        push(new JSONObject().put("title", "Nieuw").put("message", "Bekijk het nieuws.").put("notificationId", 9002)
                .put("metadata", new JSONObject().put("type", 5).put("at", 19).put("val", "424242").toString()));

        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification must be posted, so get(0) is the one from this push. Sending
        // its content intent does what tapping it would.
        assertEquals(1, shown.size());
        shown.get(0).contentIntent.send();
        next(DialogActivity.class);
        android.widget.TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("This item is no longer available.", text.getText().toString());
    }

    /** Delivers a GCM message as the push service does and lets the app's receiver and service handle it. */
    private static void push(JSONObject message) {
        Application app = RuntimeEnvironment.getApplication();
        GoogleCloudMessaging.deliverMessage(app, message.toString());
        run(300);
        Intent service = null;
        // Each call pops one recorded service start. The loop drains them all and keeps the last
        // start of GcmIntentService.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent() != null && GcmIntentService.class.getName().equals(next.getComponent().getClassName())) {
                service = next;
            }
        }
        if (service == null) {
            throw new AssertionError("the GCM receiver did not start GcmIntentService");
        }
        // handleIntent runs the service's work on this thread, so the push is fully processed
        // before push returns.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        run(500);
    }
}
