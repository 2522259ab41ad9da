/*
 * Covers the events module (home button type 27): a public event is previewed, downloaded, opened
 * with its programme, then deleted after confirmation, and a private event is fetched by its code
 * from the options menu. Page 1 of the pager, the favourites tab, lists the downloaded events, and
 * myEvents switches to it and refreshes the fragments before reading its list. After removal the
 * public event must be on page 0 again and open its preview rather than its details.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.app.Dialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.support.v4.view.ViewPager;
import be.torlenix.congres.R;
import be.torlenix.congres.adapters.FragmentPageAdapter;
import be.torlenix.congres.activities.EventDetailsActivity;
import be.torlenix.congres.activities.EventPreviewActivity;
import be.torlenix.congres.activities.EventsActivity;
import be.torlenix.congres.activities.ProgramActivity;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import be.torlenix.congres.widgets.dialogs.PrivateEventLoginDialog;

/** The events module lists the public events; one is previewed, downloaded, opened by its own menu and removed. */
public class EventsTest extends InfoScreens {

    @Test
    public void aPublicEventIsDownloadedOpenedByItsMenuAndRemoved() {
        EventsActivity events = openModule(27, EventsActivity.class);
        assertTrue(texts(events).toString(), texts(events).contains("Regional day Ghent"));

        tapText(events, "Regional day Ghent");
        EventPreviewActivity preview = next(EventPreviewActivity.class);
        assertTrue(texts(preview).toString(), texts(preview).contains("25 EUR"));
        preview.findViewById(R.id.download_event).performClick();
        EventDetailsActivity event = next(EventDetailsActivity.class);
        List<String> texts = texts(event);
        assertTrue(texts.toString(), texts.contains("About the regional day") && texts.contains("Programme"));

        tapText(event, "Programme");
        ProgramActivity programme = next(ProgramActivity.class);
        assertTrue(texts(programme).toString(), texts(programme).contains("Care nearby"));
        programme.finish();

        // Exactly one downloaded event is expected in the favourites tab before deletion, and none
        // after it.
        assertEquals(1, ExhibitorsTest.rows(myEvents(events)));

        event.findViewById(R.id.delete_event).performClick();
        run(300);
        // The delete confirmation is the latest AlertDialog; its positive button confirms, and the
        // two seconds let the removal finish before the screen is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(2000);
        assertTrue(event.isFinishing());
        assertEquals(0, ExhibitorsTest.rows(myEvents(events)));
        ((ViewPager) events.findViewById(R.id.pager)).setCurrentItem(0, false);
        run(500);
        tapText(events, "Regional day Ghent");
        // A removed event opens its preview again and not its details, which shows the download
        // was undone.
        next(EventPreviewActivity.class);
    }

    @Test
    public void aPrivateEventIsDownloadedByItsCodeAndAWrongCodeOpensNothing() {
        EventsActivity events = openModule(27, EventsActivity.class);
        assertFalse(texts(events).toString(), texts(events).contains("Members' meeting"));
        // The options menu is built by hand into a MenuBuilder, and the private-code item is
        // picked by its title string.
        MenuBuilder menu = new MenuBuilder(events);
        events.onCreateOptionsMenu(menu);
        MenuItem privateCode = null;
        for (int i = 0; i < menu.size(); i++) {
            if (events.getString(R.string.private_event_code).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                privateCode = menu.getItem(i);
            }
        }
        // performItemAction acts as a user's choice of the item, which must show
        // PrivateEventLoginDialog.
        menu.performItemAction(privateCode, 0);
        run(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivateEventLoginDialog && dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.code)).setText("NOPE2025");
        dialog.findViewById(R.id.log_in).performClick();
        // A wrong code must leave the dialog open and start no screen, which the null check after
        // the wait confirms.
        run(3000);
        assertTrue(dialog.isShowing());
        assertNull(nextIntent(500));

        ((EditText) dialog.findViewById(R.id.code)).setText("LEDEN2025");
        dialog.findViewById(R.id.log_in).performClick();
        EventDetailsActivity event = next(EventDetailsActivity.class);
        assertTrue(texts(event).toString(), texts(event).contains("Members' meeting agenda"));
        // A right code closes the dialog and opens the event's details directly, without a
        // preview.
        assertFalse(dialog.isShowing());
        event.finish();
        ListView mine = myEvents(events);
        assertEquals(1, ExhibitorsTest.rows(mine));
        assertTrue(textsIn(mine).toString(), textsIn(mine).contains("Members' meeting agenda"));
    }

    /** The favourites tab of the events, listing the downloaded events, brought up to date as on coming back. */
    private static ListView myEvents(EventsActivity events) {
        ViewPager pager = events.findViewById(R.id.pager);
        pager.setCurrentItem(1, false);
        events.updateFragments();
        run(1000);
        // The list is read from the fragment at index 1, the favourites tab, which needs its view
        // created for findViewById to find it.
        return ((FragmentPageAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.list_view);
    }
}
