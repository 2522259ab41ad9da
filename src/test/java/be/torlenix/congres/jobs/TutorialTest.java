/*
 * Checks that the tutorial opens on exactly one of the first two starts and on none of the third.
 * forgetEarlierStarts clears the settings singleton so this run begins from fresh preferences.
 * startHomeAgain builds a new home activity and drains every activity it started, and tutorials
 * keeps the intents aimed at TutorialActivity. The first start's intents come from the host's
 * STARTED list instead.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.TutorialActivity;
import be.torlenix.congres.core.Settings;
import host.AppHost;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Once the first start has loaded the tutorial's content, the home screen opens the tutorial with its pages the
 * next time it starts, and never again after that.
 */
public class TutorialTest extends AppTestBase {

    /** A first start: the app's settings singleton may still hold the preferences of a test run before this one. */
    @Before
    public void forgetEarlierStarts() throws Exception {
        Field settings = Settings.class.getDeclaredField("instance");
        settings.setAccessible(true);
        // A static field is set with a null target. Clearing it makes Settings.get build a new
        // instance from the current application.
        settings.set(null, null);
        // Recreated at once, so the app's later calls see this fresh instance.
        Settings.get(RuntimeEnvironment.getApplication());
    }

    @Test
    public void showsTheTutorialOnceAfterTheFirstStart() {
        home();
        List<Intent> tutorials = tutorials(AppHost.STARTED);
        tutorials.addAll(tutorials(startHomeAgain()));
        // The first two starts together open the tutorial exactly once.
        assertEquals(1, tutorials.size());

        // The tutorial is built from the intent home sent, so it gets the extras home passed.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorials.get(0)).setup().get();
        run(500);
        assertEquals(2, ((ViewPager) tutorial.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(texts(tutorial).toString(), texts(tutorial).contains("Everything in one place"));

        // A third start must open no tutorial.
        assertEquals(0, tutorials(startHomeAgain()).size());
    }

    private static List<Intent> startHomeAgain() {
        Robolectric.buildActivity(MainActivity.class).setup();
        run(1000);
        List<Intent> started = new ArrayList<>();
        // Drains the queue so this start's intents do not show up in the next call.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
        return started;
    }

    private static List<Intent> tutorials(List<Intent> started) {
        List<Intent> tutorials = new ArrayList<>();
        for (Intent intent : started) {
            // Intents without an explicit component are skipped; the rest are matched by class
            // name.
            if (intent.getComponent() != null && TutorialActivity.class.getName().equals(intent.getComponent().getClassName())) {
                tutorials.add(intent);
            }
        }
        return tutorials;
    }
}
