/*
 * Checks that the participants module opens only after its access code. A dialog asks for the
 * code, and a wrong code leaves a dialog showing with an error and starts nothing. The right code
 * opens the list, and a later tap opens it without asking again. enterCode works on whichever
 * dialog ShadowDialog saw last, so each call must follow the tap or failed attempt that shows a
 * dialog. rowText and row are package-level, and other tests here use them to find a list row by
 * its shown text.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.ParticipantDetailsActivity;
import be.torlenix.congres.activities.ParticipantsActivity;
import be.torlenix.congres.adapters.FragmentPageAdapter;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The participants open behind their access code; a participant is shown and kept. */
public class ParticipantsTest extends InfoScreens {

    @Test
    public void theAccessCodeOpensTheParticipantsAndOneCanBeKept() {
        MainActivity home = home();
        tapModule(home, 14);
        enterCode("1234");
        ParticipantsActivity participants = next(ParticipantsActivity.class);
        assertTrue(texts(participants).toString(), texts(participants).toString().contains("Goossens"));

        // rowText turns the surname into the whole shown text that contains it, and that whole
        // text is what tapRow is given.
        tapRow(participants, rowText(participants, "Goossens"));
        ParticipantDetailsActivity details = next(ParticipantDetailsActivity.class);
        List<String> texts = texts(details);
        assertTrue(texts.toString(), texts.contains("AZ Gent"));
        details.findViewById(R.id.favorite_add).performClick();
        run(500);
        details.onBackPressed();
        run(500);
        // The details result is handed back to the list screen by hand, so the list can pick up
        // the kept participant before the favourites page is read.
        shadowOf(participants).receiveResult(new Intent(participants, ParticipantDetailsActivity.class),
                shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        run(1000);
        ViewPager pager = participants.findViewById(R.id.pager);
        pager.setCurrentItem(1, false);
        run(500);
        ListView favourites = ((FragmentPageAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.list_view);
        // Exactly one row is expected, since only one participant was kept.
        assertEquals(1, ExhibitorsTest.rows(favourites));
    }

    @Test
    public void aWrongCodeIsAskedAgainAndTheRightOneIsNotAskedTwice() {
        MainActivity home = home();
        tapModule(home, 14);
        AlertDialog first = enterCode("9999");
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // A different dialog that is showing means the code was asked for again, not that the
        // first dialog simply stayed open.
        assertTrue(again != first && again.isShowing());
        EditText input = findEdit(again.getWindow().getDecorView());
        assertNotNull(input.getError());
        // No activity was started, so the wrong code did not open the participants.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        enterCode("1234");
        ParticipantsActivity participants = next(ParticipantsActivity.class);
        participants.finish();
        run(500);

        // No code is entered this time: next must find the participants screen right after the
        // tap, so the accepted code has to hold after that screen is finished.
        tapModule(home, 14);
        next(ParticipantsActivity.class);
    }

    /** Types the code into the access code dialog that shows and confirms it; returns that dialog. */
    private static AlertDialog enterCode(String code) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        findEdit(dialog.getWindow().getDecorView()).setText(code);
        // The positive button confirms the code; run then lets the dialog's handling finish before
        // the caller checks what opened.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(1000);
        return dialog;
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree has
     * none.
     */
    private static EditText findEdit(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown text that contains the part. */
    static String rowText(android.app.Activity activity, String part) {
        for (String text : texts(activity)) {
            if (text.contains(part)) {
                return text;
            }
        }
        // The failure message lists every shown text, so a missing name can be seen next to what
        // was there.
        throw new AssertionError("no " + part + " in " + texts(activity));
    }

    /** The list row that shows the text. */
    static View row(android.app.Activity activity, String text) {
        View view = shown(activity.getWindow().getDecorView(), text);
        assertNotNull("no row " + text + " in " + texts(activity), view);
        // The loop climbs from the matching text view until the parent is an AdapterView, so the
        // result is the whole row the adapter made, whose children hold views such as the status
        // icon and the star.
        while (!(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
