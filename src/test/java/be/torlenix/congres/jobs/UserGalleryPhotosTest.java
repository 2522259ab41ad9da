/*
 * Takes a logged-in user from the networking profile (module 64) to the first album. There it
 * picks a generated JPEG through the add action's first choice and checks that album 1 grows from
 * two images to three. The count is read from the backend over HTTP rather than from the screen,
 * so it shows the upload reached the server.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.NetworkingProfileActivity;
import be.torlenix.congres.activities.UserGalleryListActivity;
import be.torlenix.congres.activities.UserGalleryPreviewActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** A logged-in user adds a photo from the phone's gallery to an own album; the backend keeps it. */
public class UserGalleryPhotosTest extends AppTestBase {

    @Test
    public void addsAPhotoToAnAlbum() throws Exception {
        MainActivity home = home();
        logIn(home, "bram@example.org", "bram2025");
        NetworkingProfileActivity profile = openModule(home, 64, NetworkingProfileActivity.class);
        profile.findViewById(R.id.user_gallery).performClick();
        UserGalleryListActivity albums = next(UserGalleryListActivity.class);
        ListView list = albums.findViewById(R.id.list_view);
        // Passes row 0's view, position and id, the three values an item-click listener receives,
        // as a tap would.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        UserGalleryPreviewActivity album = next(UserGalleryPreviewActivity.class);
        // The starting count of 2 is what makes the final 3 prove exactly one image was added.
        assertEquals(2, imagesOfAlbum1());

        album.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        // Chooses item 0 of the dialog the add action opens; the next line expects that choice to
        // have started an activity for a result.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(album).getNextStartedActivityForResult();
        // A real JPEG file is written to the cache directory, so the app gets a readable image
        // behind the returned Uri.
        File photo = new File(album.getCacheDir(), "foto.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // createBitmap makes a blank 40×30 image; compressing it at JPEG quality 90 writes a
            // valid JPEG.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answering the pending request with RESULT_OK and the file's Uri plays the part of the
        // phone's gallery app.
        shadowOf(album).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        run(3000);

        assertEquals(3, imagesOfAlbum1());
    }

    /** How many images of the seeded album the backend lists for its owner. */
    private int imagesOfAlbum1() throws Exception {
        // A slash is added only when the base URL lacks one, so the endpoint path joins with
        // exactly one separator.
        String base = server.baseUrl().endsWith("/") ? server.baseUrl() : server.baseUrl() + "/";
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(base + "meetandmatch.svc/users/gallery").openConnection();
        // User-Id 2 asks the backend for that user's own gallery.
        connection.setRequestProperty("User-Id", "2");
        try (java.util.Scanner in = new java.util.Scanner(connection.getInputStream(), "UTF-8")) {
            // With the \A delimiter, next() returns the whole response as one token, and only the
            // images' updated array is read.
            org.json.JSONArray images = new org.json.JSONObject(in.useDelimiter("\\A").next()).getJSONObject("images").getJSONArray("updated");
            int count = 0;
            for (int i = 0; i < images.length(); i++) {
                // optInt gives 0 for an image without albumId, so such an image is not counted.
                // With albumIds 1, 1 and 4 the loop returns 2.
                count += images.getJSONObject(i).optInt("albumId") == 1 ? 1 : 0;
            }
            return count;
        }
    }
}
