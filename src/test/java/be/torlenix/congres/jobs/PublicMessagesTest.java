/*
 * Covers the public message board against the test backend. The tests read a message and its
 * replies, reply and post a tagged message after a login, send a post while the backend is
 * stopped, open a reply author's profile and mark a message as a favourite. The outcome of a post
 * is checked on the backend itself: get fetches the messages JSON, which is then searched with a
 * regex or with the recursive find. openLunchMessage and newMessageAfterLoggingIn reach the
 * screens that several tests share, and the private texts collects the TextView strings of a view
 * tree.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.NetworkingMessageDetails;
import be.torlenix.congres.activities.NetworkingNewMessageActivity;
import be.torlenix.congres.activities.NetworkingProfileActivity;
import be.torlenix.congres.activities.PublicMessagesActivity;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import org.junit.Test;

/** The public message board: read a message, log in to reply, and the reply comes back in a later read. */
public class PublicMessagesTest extends AppTestBase {

    @Test
    public void readsTheBoardAndPostsAReply() throws Exception {
        PublicMessagesActivity board = openModule(61, PublicMessagesActivity.class);
        assertTrue(texts(board).toString(), texts(board).toString().contains("Wie gaat er mee lunchen na de keynote?"));

        NetworkingMessageDetails details = openLunchMessage(board);
        assertTrue(texts(details).toString(), texts(details).toString().contains("Ik! Zie je aan de koffiebar."));

        details.findViewById(R.id.networking_message_reply).performClick();
        run(500);
        // The reply button asks for a login first. Once the login succeeds the reply screen opens,
        // and next picks it up.
        logIn(details, "anna@example.org", "anna2025");
        NetworkingNewMessageActivity reply = next(NetworkingNewMessageActivity.class);
        ((EditText) reply.findViewById(R.id.messageText)).setText("Ik schuif ook aan.");
        reply.findViewById(R.id.send).performClick();
        run(3000);
        assertTrue(reply.isFinishing());
        String read = get("meetandmatch.svc/messages/0");
        // The reply text and parentMessageId 1 may appear in either order. [^}]* keeps both inside
        // one JSON object, \b stops 1 from matching 10 or 12, and (?s) lets .* cross line breaks.
        assertTrue(read, read.matches("(?s).*\"Ik schuif ook aan.\"[^}]*\"parentMessageId\": ?1\\b.*")
                || read.matches("(?s).*\"parentMessageId\": ?1\\b[^}]*\"Ik schuif ook aan.\".*"));
    }

    @Test
    public void aReplyOpensTheProfileOfItsAuthor() {
        PublicMessagesActivity board = openModule(61, PublicMessagesActivity.class);
        NetworkingMessageDetails details = openLunchMessage(board);
        android.view.ViewGroup replies = details.findViewById(R.id.networking_message_replies);
        for (int i = 0; i < replies.getChildCount(); i++) {
            if (texts(replies.getChildAt(i)).contains("Ik! Zie je aan de koffiebar.")) {
                // Every child that holds the reply text is clicked. The profile that opens is
                // expected to carry user id 3.
                replies.getChildAt(i).performClick();
            }
        }
        NetworkingProfileActivity profile = next(NetworkingProfileActivity.class);
        assertEquals(3, profile.getIntent().getIntExtra(NetworkingProfileActivity.ARG_USER_ID, -1));
    }

    @Test
    public void postsANewTaggedMessageAfterLoggingIn() throws Exception {
        NetworkingNewMessageActivity post = newMessageAfterLoggingIn();
        ((EditText) post.findViewById(R.id.messageText)).setText("Wie deelt er een taxi naar het station?");
        ListView tags = post.findViewById(R.id.create_message_tags);
        // The first tag row is clicked through the list itself, so the post is expected to carry
        // exactly one tag.
        tags.performItemClick(tags.getChildAt(0), 0, tags.getItemIdAtPosition(0));
        post.findViewById(R.id.send).performClick();
        run(3000);
        assertTrue(post.isFinishing());
        org.json.JSONObject posted = find(new org.json.JSONTokener(get("meetandmatch.svc/messages/0")).nextValue(),
                "Wie deelt er een taxi naar het station?");
        // posted is null when no message has the text, which fails the check. author-id must be 1
        // and the tags array must have length 1.
        assertTrue(String.valueOf(posted), posted != null && posted.optInt("author-id") == 1
                && posted.optJSONArray("tags") != null && posted.optJSONArray("tags").length() == 1);
    }

    @Test
    public void aMessageThatIsNotPostedKeepsItsScreen() {
        NetworkingNewMessageActivity post = newMessageAfterLoggingIn();
        // The backend is stopped only after the login, so the login succeeds and only the send
        // fails.
        server.stop();
        ((EditText) post.findViewById(R.id.messageText)).setText("Wie deelt er een taxi naar het station?");
        post.findViewById(R.id.send).performClick();
        run(3000);
        // A failed send must leave the composer open.
        assertFalse("the message was reported as posted", post.isFinishing());
    }

    /** Opens a new message from the board, logging in as Anna on the way. */
    private NetworkingNewMessageActivity newMessageAfterLoggingIn() {
        PublicMessagesActivity board = openModule(61, PublicMessagesActivity.class);
        // The new message button asks for a login, so the login is done before next picks up the
        // composer.
        board.findViewById(R.id.new_message).performClick();
        run(500);
        logIn(board, "anna@example.org", "anna2025");
        return next(NetworkingNewMessageActivity.class);
    }

    /** Opens the board's message about lunch. */
    private NetworkingMessageDetails openLunchMessage(PublicMessagesActivity board) {
        ListView list = MessagesTest.shownList(board.getWindow().getDecorView());
        int row = 0;
        // The loop scans the laid-out rows in order for the one that mentions lunch, so the
        // message must be among the rows the list has already built.
        while (!String.valueOf(texts(list.getChildAt(row))).contains("lunchen")) {
            row++;
        }
        // The click goes through the list with the row's own item id, so the board's item click
        // handler is what opens the details.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        return next(NetworkingMessageDetails.class);
    }

    /** The message object with the given text, anywhere in a read. */
    private static org.json.JSONObject find(Object json, String text) {
        // This is a depth-first search. An object matches when its text equals the argument
        // exactly; otherwise every value under it is searched, and arrays are searched element by
        // element. Strings, numbers and null give null, as does a read with no match.
        if (json instanceof org.json.JSONObject) {
            org.json.JSONObject object = (org.json.JSONObject) json;
            if (text.equals(object.optString("text"))) {
                return object;
            }
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                org.json.JSONObject found = find(object.opt(keys.next()), text);
                if (found != null) {
                    return found;
                }
            }
        } else if (json instanceof org.json.JSONArray) {
            for (int i = 0; i < ((org.json.JSONArray) json).length(); i++) {
                org.json.JSONObject found = find(((org.json.JSONArray) json).opt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aFavouriteMessageShowsUnderFavourites() {
        PublicMessagesActivity board = openModule(61, PublicMessagesActivity.class);
        ListView list = MessagesTest.shownList(board.getWindow().getDecorView());
        int row = 0;
        while (!String.valueOf(texts(list.getChildAt(row))).contains("lunchen")) {
            row++;
        }
        // The favourite button sits inside the row itself, so it is clicked on the row view rather
        // than through the list.
        list.getChildAt(row).findViewById(R.id.networking_row_favorite_add).performClick();
        run(1000);
        android.support.v4.view.ViewPager pages = board.findViewById(R.id.pages);
        // Page 1 of the pager is the favourites list. Switching without animation and then waiting
        // gives its fragment time to build its view.
        pages.setCurrentItem(1, false);
        run(1500);
        android.view.View favouritesPage = ((android.support.v4.app.Fragment) ((android.support.v4.app.FragmentStatePagerAdapter)
                pages.getAdapter()).getItem(1)).getView();
        String favourites = String.valueOf(texts(favouritesPage.findViewById(android.R.id.list)));
        // The other message is checked to be absent, which shows the page lists favourites only.
        assertTrue(favourites, favourites.contains("lunchen") && !favourites.contains("De slides van workshop A"));
    }

    private static java.util.List<String> texts(android.view.View view) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Every TextView adds its text, buttons and edit fields included. ViewGroups add their
        // children's texts depth-first, so the order follows the view tree.
        if (view instanceof android.widget.TextView) {
            out.add(((android.widget.TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private String get(String path) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            // The \A delimiter makes the whole stream one token, so next returns the full body,
            // and an empty body makes next throw NoSuchElementException. The try-with-resources
            // block closes the stream.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }
}
