package be.torlenix.congres;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.BackendServer;
import be.torlenix.congres.activities.MainActivity;
import host.AppHost;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs a job as a user does: the backend replacement is started, the app is started from SplashActivity on it, and
 * the job's module is opened by its button on the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private static final long TIMEOUT_MS = 60_000;

    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start(0);
        // the app's Settings singleton outlives the application of an earlier test of the class: bind it to this one
        java.lang.reflect.Field settings = be.torlenix.congres.core.Settings.class.getDeclaredField("instance");
        settings.setAccessible(true);
        settings.set(null, null);
        be.torlenix.congres.core.Settings.get(RuntimeEnvironment.getApplication());
        // and so does the diff update's throttle: a new app has had no update yet
        be.torlenix.congres.tasks.DiffUpdateTask.lastUpdateTime = 0;
        be.torlenix.congres.tasks.DiffUpdateTask.isUpdateRun = false;
        java.lang.reflect.Field loader = be.torlenix.congres.core.ConnectUserRelatedDataLoader.class.getDeclaredField("instance");
        loader.setAccessible(true);
        loader.set(null, null);
        // the ORMLite helper of an earlier test still holds that test's database (and its api host), and the networking
        // update of an earlier test may still count as running
        com.j256.ormlite.android.apptools.OpenHelperManager.setHelper(null);
        be.torlenix.congres.core.UpdateNetworkingController.getInstance().cancel();
    }

    @After
    public void stopBackend() {
        server.stop();
        // the app's background tasks still under way end now, while their screens' resources exist: left for the next
        // test, their results would redraw a screen whose resources are gone ("AssetManager has been destroyed")
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 15_000;
        do {
            run(200);
        } while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end);
        // and the test's windows close with it, so that a late result of an app thread outside that pool can no longer
        // lay one out in the next test
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        for (View window : new ArrayList<>(windows.getWindowViews())) {
            windows.removeView(window, true);
        }
    }

    /** Starts the app and returns its home screen. */
    protected MainActivity home() {
        return AppHost.startToHome(server.baseUrl());
    }

    /** Starts the app, taps the home button of the module and returns the screen that opens, of the given class. */
    protected <T extends Activity> T openModule(int actionType, Class<T> screen) {
        return openModule(home(), actionType, screen);
    }

    /** Taps the home button of the module on the given home screen and returns the screen that opens. */
    protected <T extends Activity> T openModule(MainActivity home, int actionType, Class<T> screen) {
        tapModule(home, actionType);
        return next(screen);
    }

    /** Taps the home button of the module on the given home screen. */
    protected static void tapModule(MainActivity home, int actionType) {
        ViewPager pager = home.findViewById(R.id.buttons_container);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            run(300);
            View button = findButton(home.getWindow().getDecorView(), actionType);
            if (button != null) {
                button.performClick();
                run(1000);
                return;
            }
        }
        throw new AssertionError("no home button for module " + actionType);
    }

    /** Waits for the app to start a screen of the given class, then starts it as the system would. */
    protected <T extends Activity> T next(Class<T> screen) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                    T activity = Robolectric.buildActivity(screen, intent).setup().get();
                    run(1000);
                    return activity;
                }
            }
            run(200);
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    /** Lets the app's looper and background tasks run for a while. */
    protected static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            AppHost.runFor(100);
        } while (System.currentTimeMillis() < end);
    }

    /** The texts of the text views that the activity shows. */
    protected static List<String> texts(Activity activity) {
        return textsIn(activity.getWindow().getDecorView());
    }

    /** The texts shown inside a view. */
    protected static List<String> textsIn(View view) {
        List<String> texts = new ArrayList<>();
        if (view != null && view.isShown()) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(textsIn(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** The first view of the given type in a view tree. */
    protected static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Logs in as the app does: fills the networking login dialog (tag "LOGIN_DIALOG") that the screen shows, or, when
     * it shows none, opens one there as a module check does, then waits until it closes.
     */
    protected static void logIn(android.support.v4.app.FragmentActivity screen, String email, String password) {
        be.torlenix.congres.fragments.ExternalLoginDialogFragment login = (be.torlenix.congres.fragments.ExternalLoginDialogFragment)
                screen.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG");
        if (login == null) {
            login = showLogin(screen);
        }
        View form = login.getView();
        if (form.findViewById(R.id.page_1).getVisibility() == View.VISIBLE) {
            form.findViewById(R.id.login_with_account).performClick();
        }
        ((TextView) form.findViewById(R.id.username)).setText(email);
        ((TextView) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.login).performClick();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (login.isAdded() && System.currentTimeMillis() < end) {
            run(200);
        }
        if (login.isAdded()) {
            throw new AssertionError("the login dialog did not close");
        }
        run(500);
    }

    /** Shows the networking login dialog as a module that needs a login does. */
    protected static be.torlenix.congres.fragments.ExternalLoginDialogFragment showLogin(
            android.support.v4.app.FragmentActivity screen) {
        be.torlenix.congres.fragments.ExternalLoginDialogFragment login =
                be.torlenix.congres.fragments.ExternalLoginDialogFragment.newInstance();
        login.setListener(new be.torlenix.congres.fragments.ExternalLoginDialogFragment.OnLoginListener() {
            @Override
            public void onSuccess(int userId) {
                be.torlenix.congres.core.Settings.get().putBoolean("externallyLoggedIn", true);
            }

            @Override
            public void onCancel() {
            }
        });
        login.show(screen.getSupportFragmentManager(), "LOGIN_DIALOG");
        run(500);
        return login;
    }

    /** The id of the user the app counts as logged in, -1 for none. */
    protected static int currentUser(Activity screen) {
        be.torlenix.congres.db.SQLiteDataHelper helper = com.j256.ormlite.android.apptools.OpenHelperManager.getHelper(
                screen, be.torlenix.congres.db.SQLiteDataHelper.class);
        try {
            return be.torlenix.congres.utils.NetworkingUtils.ensureSelfUserExist(helper);
        } finally {
            com.j256.ormlite.android.apptools.OpenHelperManager.releaseHelper();
        }
    }

    private static View findButton(View view, int actionType) {
        if (view.getId() == R.id.button && Integer.valueOf(actionType).equals(view.getTag())
                && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), actionType);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
