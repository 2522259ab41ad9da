/*
 * Checks the photo gallery. The first list holds two albums, and tapping one opens another gallery
 * screen on that album's two photos with their item ids. Tapping a photo shows an ImageDialog. The
 * static helpers work through the adapter, not the laid-out children: each builds every row with
 * getView and then searches or collects the TextViews inside it, so rows scrolled out of view
 * count too. tapRow and tapRowIfShown are package-level so other tests can tap a row by its text.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.GalleryListActivity;
import be.torlenix.congres.widgets.dialogs.ImageDialog;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The photo gallery lists its albums, an album opens on its own photos, and a photo shows large. */
public class PhotoGalleryTest extends AppTestBase {

    @Test
    public void opensAnAlbumOnItsPhotos() {
        GalleryListActivity albums = openModule(18, GalleryListActivity.class);
        ListView list = albums.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        tapRow(list, "Vorige editie");

        GalleryListActivity album = next(GalleryListActivity.class);
        assertTrue(texts(album).toString(), texts(album).contains("Vorige editie"));
        ListView photos = album.findViewById(R.id.list_view);
        assertEquals(2, photos.getAdapter().getCount());
        // The ids are checked so that the click below can pass the first photo's id, 3, as its
        // item id.
        assertEquals(3, photos.getAdapter().getItemId(0));
        assertEquals(4, photos.getAdapter().getItemId(1));

        // The row view, its position 0 and its id 3 are the same three values a real tap passes to
        // the item click listener.
        photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 3);
        run(500);
        assertTrue("the photo is not shown large", ShadowDialog.getLatestDialog() instanceof ImageDialog
                && ShadowDialog.getLatestDialog().isShowing());
    }

    static void tapRow(ListView list, String text) {
        if (!tapRowIfShown(list, text)) {
            throw new AssertionError("no row shows " + text);
        }
    }

    /** Taps the row of the list that shows the text; false when there is none. */
    static boolean tapRowIfShown(ListView list, String text) {
        // A null list ends the loop at once and gives false instead of throwing.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (hasText(row, text)) {
                // Only the first row whose text matches is tapped, with its own position and
                // adapter id; later matches are ignored.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return true;
            }
        }
        return false;
    }

    /** The texts of all rows of the list, shown or not. */
    static String rowTexts(ListView list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), texts);
        }
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView) {
            // Each text is followed by '|', so rows with texts "a" and "b" give "a|b|", and a
            // search can include the separators to match a whole text.
            texts.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static boolean hasText(View view, String text) {
        // Matching is by substring, so "editie" finds a row showing "Vorige editie".
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
