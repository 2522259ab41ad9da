/*
 * Exercises the programme module end to end against the test backend. The tests cover marking a
 * favourite and finding it under My programme, favourites synced from the backend, the toolbar
 * search, the tag filter, sub-sessions and following a session. Each test opens the module with
 * openModule and moves between screens with the shared openDetails, back, tapText and tapRow
 * helpers. It waits with run after each step so tasks and callbacks complete before any texts are
 * read. Assertions compare visible texts, or for following, the last call the backend logged.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.ProgramActivity;
import be.torlenix.congres.activities.ProgramDetailsActivity;
import be.torlenix.congres.activities.SelectTagsActivity;
import be.torlenix.congres.tasks.DiffUpdateTask;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

/** The programme module (mt 1): days, details, favourites, my programme, search, tag filter, sessions. */
public class ProgramTest extends ProgramScreens {

    @Test
    public void favouriteChosenInTheDetailsShowsInMyProgramme() throws Exception {
        // The switch is changed on the backend before anything is opened, so no screen has loaded
        // the earlier value yet.
        server.setConfig("module.scheduleExternalFavoritesEnable", false);
        ProgramActivity program = openModule(1, ProgramActivity.class);
        assertTrue(texts(program).contains("Workshop A: digital care"));

        ProgramDetailsActivity details = openDetails(program, "Workshop A: digital care");
        assertTrue(texts(details).toString(), texts(details).contains("Workshop A: digital care"));
        details.findViewById(R.id.favorite_add).performClick();
        back(program, details);

        tapText(program, "My programme");
        // Opening My programme may or may not ask for a login first, so the login is done only
        // when a fragment tagged LOGIN_DIALOG is showing.
        if (program.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG") != null) {
            logIn(program, "charlotte@example.org", "charlotte2025");
        }
        run(1500);
        List<String> mine = texts(program);
        assertTrue(mine.toString(), mine.contains("Workshop A: digital care"));
        // The second workshop was never marked, so its absence shows the list holds favourites
        // only.
        assertFalse(mine.toString(), mine.contains("Workshop B: research in practice"));
    }

    @Test
    public void myProgrammeShowsTheFavouritesTheBackendKeepsForTheUser() {
        ProgramActivity program = openModule(1, ProgramActivity.class);
        logIn(program, "anna@example.org", "anna2025");
        // the background sync, due again after three minutes, brings the user's favourites
        DiffUpdateTask.lastUpdateTime = 0;
        // Opening a details screen and waiting gives the sync, made due at once by the reset
        // above, time to run before the test returns to the list. Both the expected panel and the
        // absent workshop come from the backend's data for this user.
        ProgramDetailsActivity details = openDetails(program, "Networking reception");
        run(3000);
        back(program, details);
        tapText(program, "My programme");
        run(1500);
        List<String> mine = texts(program);
        assertTrue(mine.toString(), mine.contains("Panel discussion"));
        assertFalse(mine.toString(), mine.contains("Workshop A: digital care"));
    }

    @Test
    public void searchListsOnlyTheMatchingSessions() {
        ProgramActivity program = openModule(1, ProgramActivity.class);
        // The search item lives in the toolbar menu, so the Toolbar is found in the window's view
        // tree. Expanding the item first creates the SearchView that receives the query, and false
        // sets the query without submitting it.
        Toolbar toolbar = find(program.getWindow().getDecorView(), Toolbar.class);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        run(500);
        ((SearchView) search.getActionView()).setQuery("Workshop", false);
        run(1500);
        List<String> found = new java.util.ArrayList<>();
        // Results appear in a ScheduleSearchFragment. If none is attached, found stays empty and
        // the assertion below fails, printing the empty list.
        for (android.support.v4.app.Fragment fragment : program.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof be.torlenix.congres.fragments.ScheduleSearchFragment) {
                found = textsIn(fragment.getView());
            }
        }
        assertTrue(found.toString(), found.contains("Workshop B: research in practice"));
        assertFalse(found.toString(), found.contains("Panel discussion"));
    }

    @Test
    public void filterTabListsTheSessionsOfTheChosenTag() {
        ProgramActivity program = openModule(1, ProgramActivity.class);
        tapText(program, "Filter");
        SelectTagsActivity tags = next(SelectTagsActivity.class);
        tapRow(tags, "Research");
        run(500);
        tags.findViewById(R.id.tags_save).performClick();
        run(1000);
        assertTrue(tags.isFinishing());
        // Robolectric does not deliver activity results by itself, so one is handed over by hand.
        // It is cancelled and carries no data, so the filter must take effect without anything in
        // the result.
        shadowOf(program).receiveResult(new Intent(program, SelectTagsActivity.class), Activity.RESULT_CANCELED, null);
        run(1500);
        List<String> filtered = texts(program);
        assertTrue(filtered.toString(), filtered.contains("Workshop B: research in practice"));
        assertFalse(filtered.toString(), filtered.contains("Workshop A: digital care"));
    }

    @Test
    public void sessionSplitIntoSubSessionsOpensThem() {
        ProgramActivity program = openModule(1, ProgramActivity.class);
        tapText(program, "Sessions");
        // the seed dates the sessions from the day the backend starts
        tapRow(program, be.torlenix.congres.utils.DateUtils.PROGRAMS_TO_DATE.format(new java.util.Date()));
        // The keynote's details list its sub-sessions, and tapping one opens a further details
        // screen with that workshop's own description.
        ProgramDetailsActivity keynote = openDetails(program, "Keynote: care of tomorrow");
        assertTrue(texts(keynote).toString(), texts(keynote).contains("Workshop B: research in practice"));
        tapText(keynote, "Workshop B: research in practice");
        ProgramDetailsActivity workshop = next(ProgramDetailsActivity.class);
        assertTrue(texts(workshop).toString(), texts(workshop).contains("How research reaches the work floor."));
    }

    @Test
    public void followingASessionTellsTheBackend() throws Exception {
        ProgramActivity program = openModule(1, ProgramActivity.class);
        logIn(program, "anna@example.org", "anna2025");
        ProgramDetailsActivity panel = openDetails(program, "Panel discussion");
        SwitchCompat follow = panel.findViewById(R.id.more_option);
        // isShown is checked first because a hidden switch could still be clicked from code.
        assertTrue(follow.isShown());
        follow.performClick();
        run(2000);
        // lastTo returns the latest matching call, so an earlier call to the same path cannot mask
        // this one. The call is checked only for containing the text 105.
        JSONObject sent = lastTo("schedules/interested");
        assertNotNull(server.received().toString(), sent);
        assertTrue(sent.toString(), sent.toString().contains("105"));
    }
}
