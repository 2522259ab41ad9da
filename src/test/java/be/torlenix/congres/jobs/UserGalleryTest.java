/*
 * Logs a user in, opens the albums screen from the networking profile (module 64) and changes
 * albums through the dialogs the screen shows. Each change is checked both on screen and in the
 * backend's gallery answer for that user. Creating shows a support-library AlertDialog, while
 * renaming and removing show the platform AlertDialog, so each is fetched with a matching
 * Robolectric lookup. The text field inside a dialog is found by walking the dialog's view tree.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.NetworkingProfileActivity;
import be.torlenix.congres.activities.UserGalleryListActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** From the profile a logged-in user opens the own photo albums, creates, renames and deletes one; the backend keeps it. */
public class UserGalleryTest extends AppTestBase {

    @Test
    public void createsAnAlbum() throws Exception {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        NetworkingProfileActivity profile = openModule(home, 64, NetworkingProfileActivity.class);
        profile.findViewById(R.id.user_gallery).performClick();
        UserGalleryListActivity albums = next(UserGalleryListActivity.class);

        albums.findViewById(R.id.add_album).performClick();
        // The add dialog is a support-library AlertDialog, so it is taken through latestDialog,
        // which checks its type, rather than through ShadowAlertDialog.
        android.support.v7.app.AlertDialog dialog = latestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("Congresfoto's");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(2000);

        String shown = texts(albums).toString();
        assertTrue(shown, shown.contains("Congresfoto's"));
        // The backend check asks for user 1's gallery, the account expected to own the new album.
        assertTrue(backend("meetandmatch.svc/users/gallery", "1").contains("Congresfoto's"));
    }

    @Test
    public void renamesAndDeletesAnAlbum() throws Exception {
        MainActivity home = home();
        logIn(home, "bram@example.org", "bram2025");
        NetworkingProfileActivity profile = openModule(home, 64, NetworkingProfileActivity.class);
        profile.findViewById(R.id.user_gallery).performClick();
        UserGalleryListActivity albums = next(UserGalleryListActivity.class);
        // Precondition: the seeded album Mijn congres is listed before it is renamed.
        assertTrue(texts(albums).toString(), texts(albums).contains("Mijn congres"));

        // findViewById on the activity returns the first view with this id, so the edit and remove
        // buttons act on the album whose view comes first.
        albums.findViewById(R.id.edit).performClick();
        // The rename dialog is a platform AlertDialog, which ShadowAlertDialog keeps track of.
        android.app.AlertDialog rename = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        findEditText(rename.getWindow().getDecorView()).setText("Dag 1");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(2000);
        assertTrue(texts(albums).toString(), texts(albums).contains("Dag 1"));
        assertTrue(backend("meetandmatch.svc/users/gallery", "2").contains("Dag 1"));

        // Removing asks for confirmation; the positive button of the latest platform dialog
        // confirms it.
        albums.findViewById(R.id.remove).performClick();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(2000);
        assertFalse(texts(albums).toString(), texts(albums).contains("Dag 1"));
        // The album must also be gone from the backend's answer, not only from the list on screen.
        assertFalse(backend("meetandmatch.svc/users/gallery", "2").contains("Dag 1"));
    }

    /**
     * Returns the most recent dialog of any kind. It fails the test, with the dialog's string form
     * as the message, when that dialog is not a support-library AlertDialog.
     */
    private static android.support.v7.app.AlertDialog latestDialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof android.support.v7.app.AlertDialog);
        return (android.support.v7.app.AlertDialog) dialog;
    }

    /**
     * Depth-first search that returns the view itself if it is an EditText, otherwise the first
     * EditText among its descendants, or null when there is none. A null result makes the caller's
     * setText throw.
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

    /** What the backend answers to a GET of the path for the user. */
    private String backend(String path, String userId) throws Exception {
        String base = server.baseUrl().endsWith("/") ? server.baseUrl() : server.baseUrl() + "/";
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(base + path).openConnection();
        // The user id travels as the User-Id header, so the answer is that user's own view.
        connection.setRequestProperty("User-Id", userId);
        try (java.util.Scanner in = new java.util.Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() read the whole body at once; an empty body makes
            // next() throw NoSuchElementException.
            return in.useDelimiter("\\A").next();
        }
    }
}
