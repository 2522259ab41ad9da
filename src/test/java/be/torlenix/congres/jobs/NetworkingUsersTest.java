/*
 * Drives the networking users directory through its toolbar menu and checks which names the list
 * shows and in what order. Each test opens the module and acts on the menu that menu() returns.
 * menu() rebuilds the options menu before it reads the menu from the Toolbar it finds in the
 * window's view tree. Each action is followed by run, so the list has refreshed before texts reads
 * it again. order reduces the shown texts to the given names, which keeps the sort checks apart
 * from any other text in the rows.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.ParticipantsUsersActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The networking directory lists the event's users, sorts them and filters them by a column value. */
public class NetworkingUsersTest extends AppTestBase {

    @Test
    public void listsSortsAndFiltersTheUsers() {
        ParticipantsUsersActivity users = openModule(62, ParticipantsUsersActivity.class);
        // Only the first two names found are compared, so the check holds wherever the third name
        // lands; if fewer than two of the names are shown, subList throws rather than failing the
        // assertion.
        assertEquals(texts(users).toString(), "[Claes, Maes]", order(users, "Claes", "Maes", "Vermeulen").subList(0, 2).toString());

        Menu menu = menu(users);
        menu.performIdentifierAction(R.id.action_sort_first_name, 0);
        run(1500);
        assertEquals(texts(users).toString(), "[Anna, Bram]", order(users, "Anna", "Bram", "Charlotte").subList(0, 2).toString());

        SubMenu positions = menu.findItem(R.id.action_filter_position).getSubMenu();
        // The filter item is picked by its visible title rather than by its position; if no item
        // has that title, no filter is applied and the later check fails.
        for (int i = 0; i < positions.size(); i++) {
            if ("Analist".equals(positions.getItem(i).getTitle().toString())) {
                ((MenuBuilder) positions).performItemAction(positions.getItem(i), 0);
            }
        }
        run(1500);
        String shown = texts(users).toString();
        assertTrue(shown, shown.contains("Claes") && !shown.contains("Maes") && !shown.contains("Vermeulen"));
    }

    @Test
    public void searchShowsTheMatchingUsers() {
        ParticipantsUsersActivity users = openModule(62, ParticipantsUsersActivity.class);
        MenuItem search = menu(users).findItem(R.id.action_search);
        search.expandActionView();
        run(500);
        ((android.support.v7.widget.SearchView) search.getActionView()).setQuery("Prod", false);
        run(1500);
        String shown = texts(users).toString();
        assertTrue(shown, shown.contains("Maes") && !shown.contains("Claes") && !shown.contains("Vermeulen"));
    }

    /** The names in the order the list shows them. */
    private static List<String> order(ParticipantsUsersActivity users, String... names) {
        List<String> texts = texts(users);
        List<String> found = new ArrayList<>();
        for (String text : texts) {
            for (String name : names) {
                // The found check keeps each name once, at its first appearance: texts ["Maes
                // row", "Claes row", "Maes detail"] with names Claes and Maes give [Maes, Claes].
                if (text.contains(name) && !found.contains(name)) {
                    found.add(name);
                }
            }
        }
        return found;
    }

    /** The options menu of the screen's action bar, as the user opens it. */
    private static Menu menu(ParticipantsUsersActivity users) {
        // Invalidating first has the options menu built again, so the sort, filter and search
        // items are in place when the toolbar menu is read.
        users.invalidateOptionsMenu();
        run(1500);
        Toolbar toolbar = find(users.getWindow().getDecorView(), Toolbar.class);
        return toolbar.getMenu();
    }
}
