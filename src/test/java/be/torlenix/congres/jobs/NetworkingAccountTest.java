/*
 * Runs account flows through the login dialog and the profile, register and change-password
 * screens, then checks the outcome against the test server. The login helper posts credentials
 * straight to the backend, so a password change or a registration is proven by which password the
 * server accepts, not by what the screen shows. The tests compare currentUser with the expected
 * user id, or with -1 when no one should be logged in. Screens started for a result are completed
 * by hand with receiveResult, since no real framework delivers the result.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.NetworkingChangePasswordActivity;
import be.torlenix.congres.activities.NetworkingProfileActivity;
import be.torlenix.congres.activities.NetworkingRegisterActivity;
import be.torlenix.congres.activities.SplashActivity;
import be.torlenix.congres.fragments.ExternalLoginDialogFragment;
import be.torlenix.congres.fragments.LostPasswordDialogFragment;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The networking account: log in with a password or an e-mailed code, lost password, register, edit, change password. */
public class NetworkingAccountTest extends AppTestBase {

    @Test
    public void passwordLoginOpensTheOwnProfileWhereThePasswordIsChanged() throws Exception {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        // Module 64 opens the user's own profile; run(2000) gives it time to load the profile data
        // checked next.
        NetworkingProfileActivity profile = openModule(home, 64, NetworkingProfileActivity.class);
        run(2000);
        assertTrue(texts(profile).toString(), texts(profile).toString().contains("Vermeulen"));

        NetworkingChangePasswordActivity change = changePassword(profile, "anna2025", "Anna2026x");

        assertTrue(change.isFinishing());
        // optInt falls back to -1 when the reply has no id, so the old password must now be
        // refused while the new one logs in as user 1.
        assertEquals(-1, login("anna@example.org", "anna2025").optInt("id", -1));
        assertEquals(1, login("anna@example.org", "Anna2026x").optInt("id", -1));
    }

    @Test
    public void passwordChangeRefusedByTheServerIsNotReportedAsDone() throws Exception {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        NetworkingProfileActivity profile = openModule(home, 64, NetworkingProfileActivity.class);
        run(2000);
        // meanwhile the password was changed on another device
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "meetandmatch.svc/users/1/password/update").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.getOutputStream().write("{\"oldPassword\":\"anna2025\",\"newPassword\":\"Elsewhere1\"}".getBytes(StandardCharsets.UTF_8));
        // A 200 confirms the server took the direct change before the app tries its own.
        assertEquals(200, c.getResponseCode());

        NetworkingChangePasswordActivity change = changePassword(profile, "anna2025", "Anna2026x");

        // The refused change keeps the screen open and shows the server's reason as a toast.
        assertFalse(change.isFinishing());
        assertEquals("The old password is wrong", ShadowToast.getTextOfLatestToast());
        // The server still holds the password from the direct PUT, so the app's attempt changed
        // nothing.
        assertEquals(1, login("anna@example.org", "Elsewhere1").optInt("id", -1));
    }

    /**
     * Fills the old password, then the same new value in both the new and confirm fields, saves,
     * and runs 3 seconds so the reply is handled before the caller checks the screen.
     */
    private NetworkingChangePasswordActivity changePassword(NetworkingProfileActivity profile, String old, String password) {
        profile.findViewById(R.id.change_password).performClick();
        NetworkingChangePasswordActivity change = next(NetworkingChangePasswordActivity.class);
        ((TextView) change.findViewById(R.id.old_password)).setText(old);
        ((TextView) change.findViewById(R.id.new_password)).setText(password);
        ((TextView) change.findViewById(R.id.confirm_password)).setText(password);
        change.findViewById(R.id.save_password).performClick();
        run(3000);
        return change;
    }

    @Test
    public void codeLoginUsesTheCodeSentByEmail() throws Exception {
        // The server config is switched to code login before the home screen is created.
        server.setConfig("api.isUseCodeLogin", true);
        MainActivity home = home();
        View form = showLogin(home).getView();
        ((TextView) form.findViewById(R.id.username)).setText("nobody@example.org");
        form.findViewById(R.id.login).performClick();
        run(2000);
        // For an unknown address the code field, which sits in the password field's parent, must
        // stay hidden.
        assertEquals(View.GONE, ((View) form.findViewById(R.id.password).getParent()).getVisibility());

        ((TextView) form.findViewById(R.id.username)).setText("bram@example.org");
        form.findViewById(R.id.login).performClick();
        run(2000);

        // issuedCode reads the code the server would have e-mailed; null would mean none was
        // issued for this address.
        String code = server.issuedCode("bram@example.org");
        assertNotNull(code);
        assertEquals(View.VISIBLE, ((View) form.findViewById(R.id.password).getParent()).getVisibility());
        ((TextView) form.findViewById(R.id.password)).setText(code);
        form.findViewById(R.id.login).performClick();
        run(3000);

        // The code login must leave user id 2 logged in.
        assertEquals(2, currentUser(home));
    }

    @Test
    public void wrongPasswordIsRefusedAndALostPasswordIsMailed() throws Exception {
        MainActivity home = home();
        ExternalLoginDialogFragment login = showLogin(home);
        View form = login.getView();
        // Switches the dialog to account login, so the password field is used for this attempt.
        form.findViewById(R.id.login_with_account).performClick();
        ((TextView) form.findViewById(R.id.username)).setText("anna@example.org");
        ((TextView) form.findViewById(R.id.password)).setText("wrong");
        form.findViewById(R.id.login).performClick();
        // the configured wrong-login text, shown for a few seconds
        String wrong = "E-mail address or password is wrong.";
        // Polls up to 50 times 100 ms, about 5 seconds, because the message shows only for a while
        // and one fixed wait could miss it.
        for (int i = 0; i < 50 && !textsIn(form.getRootView()).contains(wrong); i++) {
            run(100);
        }
        assertTrue(textsIn(form.getRootView()).toString(), textsIn(form.getRootView()).contains(wrong));
        // After a refused login the dialog stays added and no user is logged in.
        assertTrue(login.isAdded());
        assertEquals(-1, currentUser(home));

        form.findViewById(R.id.main_lost_password).performClick();
        run(500);
        // The lost-password dialog is looked up by the fragment tag it was shown under.
        LostPasswordDialogFragment lost = (LostPasswordDialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("LOST_PASSWORD_DIALOG");
        ((TextView) lost.getView().findViewById(R.id.email)).setText("anna@example.org");
        lost.getView().findViewById(R.id.send).performClick();
        run(2000);

        assertEquals(home.getString(R.string.lost_password_success),
                ((TextView) lost.getView().findViewById(R.id.message)).getText().toString());
        // The request to the server must carry the address, which shows the mail was asked for.
        assertTrue(server.received().toString(), server.received().toString().contains("anna@example.org"));
    }

    @Test
    public void registeringLogsTheNewUserIn() throws Exception {
        MainActivity home = home();
        View form = showLogin(home).getView();
        form.findViewById(R.id.register).performClick();
        NetworkingRegisterActivity register = next(NetworkingRegisterActivity.class);
        ((TextView) register.findViewById(R.id.first_name)).setText("Dirk");
        ((TextView) register.findViewById(R.id.last_name)).setText("Peeters");
        ((TextView) register.findViewById(R.id.email)).setText("dirk@example.org");
        ((TextView) register.findViewById(R.id.password)).setText("Dirk2025");
        ((TextView) register.findViewById(R.id.company)).setText("UZ Leuven");
        register.findViewById(R.id.save).performClick();
        run(3000);

        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // Hands the register screen's result to the home screen as onActivityResult would, and
        // that result logs the new user in.
        shadowOf(home).receiveResult(register.getIntent(), Activity.RESULT_OK, shadowOf(register).getResultIntent());
        run(1000);

        int id = currentUser(home);
        // The new id must be above 3 and match what the server returns for the new credentials.
        assertTrue(String.valueOf(id), id > 3);
        assertEquals(id, login("dirk@example.org", "Dirk2025").optInt("id", -1));
    }

    @Test
    public void registeringATakenEmailShowsTheErrorAndKeepsTheForm() {
        MainActivity home = home();
        showLogin(home).getView().findViewById(R.id.register).performClick();
        NetworkingRegisterActivity register = next(NetworkingRegisterActivity.class);
        ((TextView) register.findViewById(R.id.first_name)).setText("Anna");
        ((TextView) register.findViewById(R.id.last_name)).setText("Tweede");
        ((TextView) register.findViewById(R.id.email)).setText("anna@example.org");
        ((TextView) register.findViewById(R.id.password)).setText("Anna2025");
        register.findViewById(R.id.save).performClick();
        run(3000);

        assertFalse(register.isFinishing());
        // The server's error appears in an alert, the form stays open and no one is logged in.
        assertEquals("This e-mail address is already registered",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(-1, currentUser(home));
    }

    @Test
    public void editedProfileShowsTheNewCompany() throws Exception {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        NetworkingProfileActivity profile = openModule(home, 64, NetworkingProfileActivity.class);
        run(2000);

        profile.findViewById(R.id.edit).performClick();
        NetworkingRegisterActivity edit = next(NetworkingRegisterActivity.class);
        ((TextView) edit.findViewById(R.id.company)).setText("UZ Gent");
        edit.findViewById(R.id.save).performClick();
        run(3000);
        assertTrue(edit.isFinishing());
        // Passes the edit screen's result back to the profile so it reloads the changed data.
        shadowOf(profile).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        run(3000);

        assertTrue(texts(profile).toString(), texts(profile).contains("UZ Gent"));
    }

    @Test
    public void logOutFromTheDrawerForgetsTheUser() {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        NetworkingProfileActivity profile = openModule(home, 64, NetworkingProfileActivity.class);
        View logOut = profile.findViewById(R.id.log_out);
        assertEquals(View.VISIBLE, logOut.getVisibility());

        logOut.performClick();
        boolean splash = false;
        // Polls up to 50 rounds of 200 ms, about 10 seconds, draining started intents until one
        // targets SplashActivity.
        for (int i = 0; i < 50 && !splash; i++) {
            run(200);
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                splash |= next.getComponent() != null && SplashActivity.class.getName().equals(next.getComponent().getClassName());
            }
        }

        assertTrue(splash);
        assertEquals(-1, currentUser(home));
    }



    /** The login as the backend answers it. */
    private JSONObject login(String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "meetandmatchsecure.svc/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The body is a JSON object with the email and password fields, sent as UTF-8.
        c.getOutputStream().write(new JSONObject().put("email", email).put("password", password).toString()
                .getBytes(StandardCharsets.UTF_8));
        // Status 400 and above is read from the error stream, because getInputStream throws for
        // those codes; either body is parsed as JSON, and try-with-resources closes the scanner
        // and its stream.
        try (Scanner s = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }
}
