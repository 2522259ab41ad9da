package be.torlenix.congres.jobs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.activities.ProgramDetailsActivity;
import org.json.JSONObject;

/** What the programme, rating and document tests share: moving through the programme screens as a user does. */
abstract class ProgramScreens extends AppTestBase {

    /** Opens the details of the programme row with this title. */
    ProgramDetailsActivity openDetails(Activity list, String title) {
        clickRow(list, title);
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

    /** Taps the list row that shows this text. */
    static void clickRow(Activity activity, String text) {
        View view = shownText(activity.getWindow().getDecorView(), text);
        assertNotNull("no row " + text + " in " + texts(activity), view);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        run(500);
    }

    /** Taps the clickable view that shows this text. */
    static void clickText(Activity activity, String text) {
        View view = shownText(activity.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " in " + texts(activity), view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        run(500);
    }

    static View shownText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
