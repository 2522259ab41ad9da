/*
 * Drives SplashActivity directly, with the backend replacement's config setting api.password, to
 * check the start-up password dialog. One test enters a wrong password and expects a new dialog
 * under the same tag with the error text and no MainActivity started, then enters the right one
 * and waits for MainActivity's intent. The other cancels and expects the splash to finish. The
 * helpers poll the fragment manager for the "LOGIN_DIALOG" tag and scan the application's started
 * intents.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.SplashActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** With an app password in the config, the app asks for it at start-up and goes on only when it is right. */
public class AppPasswordTest extends AppTestBase {

    @Test
    public void asksThePasswordAtStartUpAndOpensHomeOnlyWhenItIsRight() throws Exception {
        server.setConfig("api.password", "voorjaar");
        SplashActivity splash = startSplash();

        DialogFragment login = loginDialog(splash, null);
        enter(login, "winter");
        // Passing the first dialog as other makes loginDialog wait for a different fragment
        // instance under the same tag, the one shown after the wrong password.
        DialogFragment again = loginDialog(splash, login);
        TextInputLayout input = find(again.getDialog().getWindow().getDecorView(), TextInputLayout.class);
        // String.valueOf turns a null error into "null", so an absent error fails the comparison
        // with a message instead of a NullPointerException.
        assertEquals("Wrong credentials.", String.valueOf(input.getError()));
        // startedMain consumes the started intents it reads, so intents looked at here are not
        // seen again later.
        assertNull(startedMain());

        enter(again, "voorjaar");
        // The home intent may come well after the click, so the queue is polled every 200 ms for
        // up to 30 seconds.
        long end = System.currentTimeMillis() + 30_000;
        Intent main = null;
        while (main == null && System.currentTimeMillis() < end) {
            run(200);
            main = startedMain();
        }
        assertNotNull("the app did not go on to the home screen", main);
    }

    @Test
    public void cancellingThePasswordClosesTheApp() throws Exception {
        server.setConfig("api.password", "voorjaar");
        SplashActivity splash = startSplash();
        DialogFragment login = loginDialog(splash, null);
        ((AlertDialog) login.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(500);
        assertTrue(splash.isFinishing());
        assertNull(startedMain());
    }

    private SplashActivity startSplash() {
        // The backend's URL is stored under configHost before the activity is built, so it is in
        // place when setup() runs the splash's lifecycle; commit writes it at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("configHost", server.baseUrl()).commit();
        return Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** Waits for the password dialog other than the given one to show. */
    private static DialogFragment loginDialog(SplashActivity splash, DialogFragment other) {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            run(200);
            DialogFragment f = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG");
            // Requires a shown dialog and not just an added fragment, so the caller can use the
            // dialog's buttons and views right away.
            if (f != null && f != other && f.getDialog() != null && f.getDialog().isShowing()) {
                return f;
            }
        }
        throw new AssertionError("no password dialog");
    }

    private static void enter(DialogFragment login, String password) {
        AlertDialog dialog = (AlertDialog) login.getDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(500);
    }

    private static Intent startedMain() {
        // getNextStartedActivity removes each intent it returns, so this drains intents of other
        // screens until MainActivity's is found or none are left.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }
}
