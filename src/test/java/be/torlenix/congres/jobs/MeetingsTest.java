/*
 * Tests networking between users against the test server: accepting an invitation, sending one for
 * a time slot, holding back one set in the past, and sending a vCard and an email from a profile.
 * Each test logs a user in and moves through modules. Outcomes are checked on the server side,
 * either by reading a user's invitations over HTTP with get or by scanning server.received() for
 * requests by path. Date and time pickers are driven through the dialog that Robolectric reports
 * as the latest one. Confirming a date opens a time picker, while the end field opens only a time
 * picker. withText and allTexts walk the view tree, and withText is visible to the rest of the
 * package.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.MessagesActivity;
import be.torlenix.congres.activities.ParticipantsUsersActivity;
import be.torlenix.congres.activities.NetworkingProfileActivity;
import be.torlenix.congres.activities.SendEmailActivity;
import be.torlenix.congres.activities.SendInviteActivity;
import be.torlenix.congres.activities.SendVCardActivity;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Scanner;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Meetings: invite a user for a time slot, and accept an invitation. */
public class MeetingsTest extends AppTestBase {

    @Test
    public void acceptsAnInvitation() throws Exception {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        // the invitations come with the user's data in the background update when the user is back on a screen three
        // minutes later
        be.torlenix.congres.tasks.DiffUpdateTask.lastUpdateTime = 0;
        // Runs the home screen's onStart as if the user came back to it, which starts the update
        // that brings the invitations.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStart(home);
        run(8000);
        MessagesActivity inbox = openModule(home, 63, MessagesActivity.class);
        // The invitations tab is found by its string resource, and withText returns its clickable
        // parent when it has one.
        withText(inbox.getWindow().getDecorView(), inbox.getString(R.string.screens_tab_invitations)).performClick();
        run(1000);
        ListView invitations = MessagesTest.shownList(inbox.getWindow().getDecorView());
        // Opens the first invitation in the list.
        invitations.performItemClick(invitations.getChildAt(0), 0, invitations.getItemIdAtPosition(0));
        run(1500);
        Dialog review = ShadowDialog.getLatestDialog();
        review.findViewById(R.id.yes).performClick();
        run(3000);
        String read = get("mobile.svc/ey/users/1/invitations");
        // The keys of a JSON object come in no fixed order, so both orders are tried: id 801
        // before state 1, or state 1 before id 801. The [^\]]* stops a match from crossing a
        // closing bracket, and \b keeps 8010 from counting as 801.
        assertTrue(read, read.matches("(?s).*\"id\": ?801\\b[^\\]]*\"state\": ?1\\b.*") || read.matches("(?s).*\"state\": ?1\\b[^\\]]*\"id\": ?801\\b.*"));
    }

    @Test
    public void invitesAUserForATimeSlot() throws Exception {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        ParticipantsUsersActivity users = openModule(home, 62, ParticipantsUsersActivity.class);
        ListView list = MessagesTest.shownList(users.getWindow().getDecorView());
        View bram = null;
        // Matches the invitee's row by the full name or by a text that holds the surname. If no
        // row matches, the row variable stays null and the click below throws.
        for (int i = 0; i < list.getChildCount() && bram == null; i++) {
            if (withText(list.getChildAt(i), "Bram Claes") != null || String.valueOf(allTexts(list.getChildAt(i))).contains("Claes")) {
                bram = list.getChildAt(i);
            }
        }
        bram.findViewById(R.id.invite).performClick();
        SendInviteActivity invite = next(SendInviteActivity.class);

        // The slot is set for tomorrow, so it lies in the future.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        invite.findViewById(R.id.date_from).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        // Confirming the date opens the time picker by itself.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        // The end field asks only for a time, on the same day as the start.
        invite.findViewById(R.id.date_till).performClick();
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        // another day, whose time is then cancelled, leaves the chosen start as it is shown
        Calendar later = (Calendar) day.clone();
        later.add(Calendar.DAY_OF_MONTH, 1);
        invite.findViewById(R.id.date_from).performClick();
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(300);
        ((TextView) invite.findViewById(R.id.edit_text)).setText("Koffie?");
        invite.findViewById(R.id.send).performClick();
        run(3000);

        String read = get("mobile.svc/ey/users/2/invitations");
        // Builds the expected date as MM/dd/yyyy in US format, with each slash written as \/ as
        // the text read from the server is expected to carry it.
        String shownDay = new java.text.SimpleDateFormat("MM/dd/yyyy", java.util.Locale.US).format(day.getTime()).replace("/", "\\/");
        // The colon after each time means seconds follow; both the start and the end of the first
        // day must be stored.
        assertTrue(read, read.contains("Koffie?") && read.contains(shownDay + " 14:00:") && read.contains(" 14:30:"));
    }

    @Test
    public void anInvitationForATimeInThePastIsNotSent() throws Exception {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        ParticipantsUsersActivity users = openModule(home, 62, ParticipantsUsersActivity.class);
        ListView list = MessagesTest.shownList(users.getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == 2 && list.getChildAt(i).findViewById(R.id.invite) != null) {
                list.getChildAt(i).findViewById(R.id.invite).performClick();
            }
        }
        SendInviteActivity invite = next(SendInviteActivity.class);
        Calendar day = Calendar.getInstance();
        // The day before today makes the chosen slot lie in the past.
        day.add(Calendar.DAY_OF_MONTH, -1);
        invite.findViewById(R.id.date_from).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        invite.findViewById(R.id.date_till).performClick();
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        invite.findViewById(R.id.send).performClick();
        run(2000);

        String shown = allTexts(invite.getWindow().getDecorView()).toString();
        // The screen keeps showing the chosen times in 12-hour form.
        assertTrue(shown, shown.contains("- 02:00 PM") && shown.contains("- 02:30 PM"));
        // The send button still shows and the screen is not finishing: the invitation was held
        // back.
        assertTrue(invite.findViewById(R.id.send).isShown() && !invite.isFinishing());
        String read = get("mobile.svc/ey/users/2/invitations");
        // No invitation written by user 1 may appear among the stored ones.
        assertTrue(read, !read.contains("\"authorId\":1"));
    }

    @Test
    public void sendsMyVCardAndAnEmailToAUser() throws Exception {
        sendVCardAndEmail(openBramsProfile());
        String vcards = "", mails = "";
        // Each received request is a JSON object with a path and a body; bodies are joined per
        // path, for the vCard and for the email.
        for (org.json.JSONObject call : server.received()) {
            vcards += call.optString("path").equals("mail.svc/vcard") ? call.optString("body") : "";
            mails += call.optString("path").equals("mail.svc/v2/email") ? call.optString("body") : "";
        }
        // The vCard must carry the message and be addressed to user 2.
        assertTrue(server.received().toString(), vcards.contains("Leuk je te ontmoeten!") && vcards.contains("\"to\":2"));
        assertTrue(server.received().toString(), mails.contains("Zullen we bellen?") && mails.contains("\"entityId\":2"));
    }

    @Test
    public void aVCardOrAnEmailThatIsNotSentKeepsItsScreen() throws Exception {
        NetworkingProfileActivity profile = openBramsProfile();
        // With the server stopped, both sends fail.
        server.stop();
        android.app.Activity[] screens = sendVCardAndEmail(profile);
        // Index 0 is the vCard screen and index 1 the email screen, in the order that
        // sendVCardAndEmail returns them.
        assertFalse("the card was reported as sent", screens[0].isFinishing());
        assertFalse("the email was reported as sent", screens[1].isFinishing());
    }

    /** Sends a vCard and then an email from the profile, and returns their two screens. */
    private android.app.Activity[] sendVCardAndEmail(NetworkingProfileActivity profile) {
        // The profile stays open underneath the vCard screen, so its email button can be clicked
        // afterwards.
        profile.findViewById(R.id.v_card).performClick();
        SendVCardActivity vcard = next(SendVCardActivity.class);
        ((TextView) vcard.findViewById(R.id.send_dialog_message)).setText("Leuk je te ontmoeten!");
        vcard.findViewById(R.id.send).performClick();
        run(3000);
        profile.findViewById(R.id.email).performClick();
        SendEmailActivity mail = next(SendEmailActivity.class);
        ((TextView) mail.findViewById(R.id.send_dialog_name)).setText("Anna Vermeulen");
        ((TextView) mail.findViewById(R.id.send_dialog_email)).setText("anna@example.org");
        ((TextView) mail.findViewById(R.id.send_dialog_message)).setText("Zullen we bellen?");
        mail.findViewById(R.id.send).performClick();
        run(3000);
        return new android.app.Activity[] {vcard, mail};
    }

    /** Logs in as Anna and opens Bram's profile from the participants. */
    private NetworkingProfileActivity openBramsProfile() {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        ParticipantsUsersActivity users = openModule(home, 62, ParticipantsUsersActivity.class);
        ListView list = MessagesTest.shownList(users.getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++) {
            // Picks the row whose item id is 2 and that has an image, and clicks it with that id.
            if (list.getItemIdAtPosition(i) == 2 && list.getChildAt(i).findViewById(R.id.image) != null) {
                list.performItemClick(list.getChildAt(i), i, 2);
            }
        }
        return next(NetworkingProfileActivity.class);
    }

    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // Needs an exact text match, unlike InfoScreens.shown, and returns the parent instead
            // when the parent has a click listener, such as the container of a tab label.
            return view.getParent() instanceof View && ((View) view.getParent()).hasOnClickListeners() ? (View) view.getParent() : view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects the text of every TextView in tree order, hidden ones included.
     */
    private static java.util.List<String> allTexts(View view) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(allTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private String get(String path) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            // The \A delimiter makes the whole response a single token; an empty body makes next
            // throw NoSuchElementException.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }
}
