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

/** What the news, promotions, tourist info, floor map and info page tests share: finding and tapping what is shown. */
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

    /** Taps the home button of the module, for modules that start no screen of the app. */
    static void tapModule(be.torlenix.congres.activities.MainActivity home, int actionType) {
        android.support.v4.view.ViewPager pager = home.findViewById(be.torlenix.congres.R.id.buttons_container);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            run(300);
            View button = button(home.getWindow().getDecorView(), actionType);
            if (button != null) {
                button.performClick();
                run(1000);
                return;
            }
        }
        throw new AssertionError("no home button for module " + actionType);
    }

    private static View button(View view, int actionType) {
        if (view.getId() == be.torlenix.congres.R.id.button && Integer.valueOf(actionType).equals(view.getTag())
                && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), actionType);
                if (found != null) {
                    return found;
                }
            }
        }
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
