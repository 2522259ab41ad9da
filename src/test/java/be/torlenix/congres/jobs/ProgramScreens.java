package be.torlenix.congres.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import be.torlenix.congres.activities.ProgramDetailsActivity;
import org.json.JSONObject;

/** What the programme, rating and document tests share: moving through the programme screens as a user does. */
abstract class ProgramScreens extends InfoScreens {

    /** Opens the details of the programme row with this title. */
    ProgramDetailsActivity openDetails(Activity list, String title) {
        tapRow(list, title);
        return next(ProgramDetailsActivity.class);
    }

    /** Leaves a screen with back, handing its result to the screen below as the system does. */
    static void back(Activity below, Activity screen) {
        screen.onBackPressed();
        run(500);
        shadowOf(below).receiveResult(new Intent(below, screen.getClass()), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        run(1000);
    }

    /** The last call the backend logged whose path contains the fragment. */
    JSONObject lastTo(String pathPart) {
        JSONObject last = null;
        for (JSONObject call : server.received()) {
            if (call.optString("path").contains(pathPart)) {
                last = call;
            }
        }
        return last;
    }
}
