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
import org.robolectric.RuntimeEnvironment;

/** What the news, promotions, tourist info, floor map, info page and programme tests share: finding and tapping what is shown. */
abstract class InfoScreens extends AppTestBase {

    /** Waits, at most 30 s, until the screen shows a text containing this one. */
    static void waitFor(Activity activity, String text) {
        long end = System.currentTimeMillis() + 30_000;
        while (shown(activity.getWindow().getDecorView(), text) == null && System.currentTimeMillis() < end) {
            run(200);
        }
    }

    /** Taps the list row that shows this text. */
    static void tapRow(Activity activity, String text) {
        View view = shown(activity.getWindow().getDecorView(), text);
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
    static void tapText(Activity activity, String text) {
        View view = shown(activity.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " in " + texts(activity), view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        run(500);
    }

    /** Waits for the app to start any screen (also one of another app) and returns its intent, or null. */
    static Intent nextIntent(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            run(200);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    static View shown(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
