/*
 * Tests the floor map by feeding taps straight to the PlanView's listener, because the booths are
 * drawn and have no views of their own to click. tapBooth reads the private mListener field by
 * reflection and calls it with a floor id and a location id, as the plan does on a touch. The app
 * then either lists everything at that location in a dialog fragment tagged "dialog", or opens the
 * screen of the location's only item. pick taps a row inside that dialog. The last test goes from
 * a sponsor's details to SelectLocationActivity and back to the floor map with the chosen
 * location.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.ExhibitorDetailsActivity;
import be.torlenix.congres.activities.FloorMapActivity;
import be.torlenix.congres.activities.SelectLocationActivity;
import be.torlenix.congres.activities.SponsorDetailsActivity;
import be.torlenix.congres.widgets.floorplan.PlanView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** The floor map shows a floor with its booths; tapping a booth shows what stands there. */
public class FloorMapTest extends InfoScreens {

    @Test
    public void tappingABoothListsWhatStandsThereAndOpensIt() throws Exception {
        FloorMapActivity map = openModule(3, FloorMapActivity.class);
        // waitFor returns quietly when time runs out, so the assertion after it is what fails if
        // the floor never loads.
        waitFor(map, "Ground floor");
        assertTrue(texts(map).toString(), texts(map).contains("Ground floor"));
        PlanView plan = map.findViewById(R.id.floor_map_container);
        // The plan must hold its floor data before a tap can be judged.
        assertTrue(plan.isDataSet());

        // One location on floor 1 holds items of several kinds, and the dialog lists all of them
        // together, such as a workshop, an exhibitor, a sponsor and a further item.
        tapBooth(plan, 1, 303);
        DialogFragment dialog = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("dialog");
        List<String> shown = InfoScreens.textsIn(dialog.getView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Workshop B: research in practice", "MediTech",
                "Alfa Insurance", "Wireless heart sensor")));

        pick(dialog, "MediTech");
        // The exhibitor's details screen gets id 501 in its "id" extra.
        assertEquals(501, next(ExhibitorDetailsActivity.class).getIntent().getIntExtra("id", -1));
    }

    @Test
    public void anotherFloorIsPickedAndItsOnlyRoomOpensItsFacility() throws Exception {
        FloorMapActivity map = openModule(3, FloorMapActivity.class);
        waitFor(map, "Ground floor");
        map.findViewById(R.id.select_floor).performClick();
        run(500);
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.view.ViewGroup wheels = picker.findViewById(R.id.spinners_container);
        ((be.torlenix.congres.widgets.spinnerwheel.WheelVerticalView) wheels.getChildAt(wheels.getChildCount() - 1)).setCurrentItem(1);
        picker.findViewById(R.id.ok).performClick();
        waitFor(map, "First floor");
        assertTrue(texts(map).toString(), texts(map).contains("First floor"));

        // A location with a single room skips the dialog and opens facility 1103 directly.
        tapBooth((PlanView) map.findViewById(R.id.floor_map_container), 2, 305);
        assertEquals(1103, next(be.torlenix.congres.activities.FacilityDetailsActivity.class).getIntent().getIntExtra("id", -1));
    }

    @Test
    public void aSponsorAtTwoPlacesLetsTheUserPickTheOneToShowOnTheMap() throws Exception {
        FloorMapActivity map = openModule(3, FloorMapActivity.class);
        waitFor(map, "Ground floor");
        tapBooth((PlanView) map.findViewById(R.id.floor_map_container), 1, 303);
        pick((DialogFragment) map.getSupportFragmentManager().findFragmentByTag("dialog"), "Alfa Insurance");
        SponsorDetailsActivity alfa = next(SponsorDetailsActivity.class);
        alfa.findViewById(R.id.locations).performClick();
        // A sponsor at two places first opens a chooser that lists both of them.
        SelectLocationActivity select = next(SelectLocationActivity.class);
        assertTrue(texts(select).toString(), texts(select).containsAll(Arrays.asList("Room A", "Booth 1")));
        tapRow(select, "Room A");
        // The chooser's result is handed back by hand, because Robolectric does not return it to
        // the sponsor screen by itself.
        shadowOf(alfa).receiveResult(new Intent(alfa, SelectLocationActivity.class), shadowOf(select).getResultCode(),
                shadowOf(select).getResultIntent());
        run(500);
        // Only the chosen place, location 301, reaches the floor map, not both of the sponsor's
        // places.
        assertEquals(Arrays.asList(301), next(FloorMapActivity.class).getIntent().getIntegerArrayListExtra("booths"));
    }

    /** Taps the row of the booth's list that shows this text. */
    private static void pick(DialogFragment dialog, String text) {
        View row = InfoScreens.shown(dialog.getView(), text);
        // Climbs from the matched text up to the direct child of the list, because
        // getPositionForView and performItemClick need the row view itself.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        run(500);
    }

    /** Taps a booth as the plan reports a tap on it: with its floor and location. */
    private static void tapBooth(PlanView plan, long floorId, long locationId) throws Exception {
        // The listener is private. Renaming it in PlanView makes this lookup throw
        // NoSuchFieldException.
        java.lang.reflect.Field listener = PlanView.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((PlanView.OnItemClickListener) listener.get(plan)).onItemClicked(floorId, locationId);
        // Waits 1500, three times the 500 that InfoScreens uses after a tap.
        run(1500);
    }
}
