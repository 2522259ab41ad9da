/*
 * Drives a logged-in user's inbox through its screens. openChatWithBram logs in, opens module 63
 * and taps the first row of the visible chat list. The tests then send a message, send while the
 * server is stopped, or switch to the notifications tab. A sent message is checked both on screen
 * and in the conversation the test server stores, read back with get, so a message that only
 * appears locally does not pass.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.MessagesActivity;
import be.torlenix.congres.activities.NetworkingChatActivity;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import org.junit.Test;

/** The messages inbox of a networking user: private chats, and a one-to-one chat whose sent message is kept. */
public class MessagesTest extends AppTestBase {

    @Test
    public void chatWithAUserSendsAMessageThatComesBack() throws Exception {
        // The earlier message must already be listed before anything is sent, which shows that the
        // conversation itself loaded.
        NetworkingChatActivity chat = openChatWithBram();
        assertTrue(texts(chat).toString(), texts(chat).toString().contains("Hoi Anna"));

        ((EditText) chat.findViewById(R.id.messageText)).setText("Tot zo bij de stand.");
        chat.findViewById(R.id.networking_chat_send).performClick();
        run(3000);
        assertTrue(texts(chat).toString(), texts(chat).toString().contains("Tot zo bij de stand."));
        // Reads the stored conversation for id 2 straight from the test server, so the text must
        // have reached the backend and not just the local list.
        assertTrue(get("meetandmatch.svc/private/messages/2/0").contains("Tot zo bij de stand."));
    }

    @Test
    public void aChatMessageThatIsNotSentStaysTyped() {
        NetworkingChatActivity chat = openChatWithBram();
        // With the server stopped the send cannot succeed, and the typed text must stay in the box
        // so it can be sent again.
        server.stop();
        ((EditText) chat.findViewById(R.id.messageText)).setText("Tot zo bij de stand.");
        chat.findViewById(R.id.networking_chat_send).performClick();
        run(3000);
        assertEquals("Tot zo bij de stand.", ((EditText) chat.findViewById(R.id.messageText)).getText().toString());
    }

    /** Logs in as Anna and opens her chat with Bram from the inbox. */
    private NetworkingChatActivity openChatWithBram() {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        MessagesActivity inbox = openModule(home, 63, MessagesActivity.class);
        assertTrue(texts(inbox).toString(), texts(inbox).toString().contains("Bram"));
        ListView chats = shownList(inbox.getWindow().getDecorView());
        // Passes the row view, position 0 and that row's item id, the same arguments a real tap
        // hands to the item-click listener.
        chats.performItemClick(chats.getChildAt(0), 0, chats.getItemIdAtPosition(0));
        return next(NetworkingChatActivity.class);
    }

    @Test
    public void notificationsTabListsTheUsersNotifications() {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        MessagesActivity inbox = openModule(home, 63, MessagesActivity.class);
        // withText comes from MeetingsTest; clicking the tab label switches the inbox to the
        // notification list.
        MeetingsTest.withText(inbox.getWindow().getDecorView(), "Notifications").performClick();
        run(3000);
        assertTrue(texts(inbox).toString(), texts(inbox).toString().contains("Bram Claes invites you to a meeting."));
    }

    private String get(String path) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body makes next() throw NoSuchElementException.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }

    /**
     * Depth-first search for the first ListView that is on screen and has at least one row; hidden
     * or empty lists are skipped, so in a tabbed layout the visible, filled list wins. Returns
     * null when nothing matches.
     */
    static ListView shownList(View view) {
        if (view instanceof ListView && view.isShown() && ((ListView) view).getChildCount() > 0) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = shownList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
