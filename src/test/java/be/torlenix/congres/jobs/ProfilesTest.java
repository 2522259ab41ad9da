/*
 * Drives the networking screens through Robolectric as a user would. One test taps a seeded user
 * in the participants list, checks the profile, marks the user as a favourite and reads the flag
 * back from the ORMLite database. Two more open the QR badge screen, first without a login and
 * then after one. Screens are reached through the inherited openModule, next, logIn and run
 * helpers, and run lets queued work finish between steps.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.NetworkingProfileActivity;
import be.torlenix.congres.activities.ParticipantsUsersActivity;
import be.torlenix.congres.activities.QRCodeActivity;
import be.torlenix.congres.db.SQLiteDataHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import org.junit.Test;

/** Another user's profile with its favourite button, and my QR badge (mt 59). */
public class ProfilesTest extends AppTestBase {

    @Test
    public void otherUsersProfileIsShownAndTheUserBecomesAFavourite() {
        // tapUser clicks the list row whose item id is 2, and next returns the profile screen that
        // the click started.
        tapUser(openModule(62, ParticipantsUsersActivity.class), 2);
        NetworkingProfileActivity profile = next(NetworkingProfileActivity.class);
        assertTrue(texts(profile).toString(), texts(profile).toString().contains("Claes"));
        assertTrue(texts(profile).toString(), texts(profile).contains("ZorgData"));

        profile.findViewById(R.id.favorite_add).performClick();
        // The wait lets the favourite change settle before both the button swap and the stored
        // flag are checked.
        run(500);

        assertEquals(View.VISIBLE, profile.findViewById(R.id.favorite_remove).getVisibility());
        // The database is read directly, so the test proves the favourite was stored and not only
        // shown. The helper is released in the finally block so its use count stays balanced even
        // when the assertion fails.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(profile, SQLiteDataHelper.class);
        try {
            assertTrue(helper.getMMUserDAO().queryForId(2).isFavorite());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /** Taps the user with this id in the networking users list. */
    static void tapUser(ParticipantsUsersActivity users, int id) {
        ListView list = users.findViewById(R.id.list_view);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by adapter item id rather than by position, and disabled rows are
            // skipped. If no enabled row has the id, nothing is clicked.
            if (adapter.getItemId(i) == id && adapter.isEnabled(i)) {
                // The row view is built fresh from the adapter because the row may not be among
                // the list's laid-out children. The break stops at the first match.
                list.performItemClick(adapter.getView(i, null, list), i, id);
                break;
            }
        }
    }

    @Test
    public void qrBadgeWithoutLoginShowsTheEmptyView() {
        QRCodeActivity qr = openModule(59, QRCodeActivity.class);

        // Without a login, the empty view takes the place of the badge area.
        assertEquals(View.VISIBLE, qr.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, qr.findViewById(R.id.user_docs_container).getVisibility());
    }

    @Test
    public void myQrBadgeIsShownAfterLogin() {
        MainActivity home = home();
        logIn(home, "charlotte@example.org", "charlotte2025");
        QRCodeActivity qr = openModule(home, 59, QRCodeActivity.class);
        run(3000);

        assertEquals(View.GONE, qr.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.VISIBLE, qr.findViewById(R.id.user_documents_content).getVisibility());
        ImageView code = qr.findViewById(R.id.settings_qr_code);
        assertNotNull(code.getDrawable());
        assertTrue(code.getDrawable() instanceof BitmapDrawable);
    }
}
