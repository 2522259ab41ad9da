/*
 * Shows a bottom-anchored dialog with one or two wheel pickers for choosing a meeting location,
 * first choosing its floor when there are several. It hands the result to the hosting context,
 * which must implement SelectLocationListener. The constructor records the starting location and
 * floor ids and calls show(), which runs onCreate; onCreate loads each meeting floor and its
 * locations into data, whose iteration order is the wheel order. Scrolling the floor wheel refills
 * the location wheel. OK maps the wheel indexes to a location id, then queries that location's
 * floor to build a display label and report the title, location id and floor id.
 */
package be.torlenix.congres.widgets.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.SpinnerWheelAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.widgets.spinnerwheel.AbstractWheel;
import be.torlenix.congres.widgets.spinnerwheel.OnWheelScrollListener;
import be.torlenix.congres.widgets.spinnerwheel.WheelVerticalView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SelectLocationDialog extends ProgressDialog {

    /**
     * Receives a display label such as "Ground, Room A" (only "Room A" when the floors table has a
     * single row), the location id and the id of its floor.
     */
    public interface SelectLocationListener {
        void setSelectedLocationData(String locationTitle, int locationId, int idFloor);
    }

    private SelectLocationListener selectLocationListener;

    private WheelVerticalView floorsSpinner;
    private WheelVerticalView locationSpinner;
    private LinearLayout spinnerContainer;

    /**
     * Floor title to (location title to location id), kept in cursor order, so the nth key is the
     * nth floor wheel item. Floors with no locations are left out, and a repeated title replaces
     * the earlier id in place.
     */
    private LinkedHashMap<String, LinkedHashMap<String, Integer>> data = new LinkedHashMap<String, LinkedHashMap<String, Integer>>();
    private LinkedHashMap<String, Integer> tempLocations;
    private int currentStartLocationId;
    private int currentStartFloorId;
    /**
     * Start indexes; each stays 0 when its id is not among the rows.
     */
    private int currentStartFloorPosition = 0;
    private int currentStartLocationPosition = 0;

    private int locationIdIndex;
    private int locationTitleIndex;
    /**
     * Cursor column indexes, read from the first row of each query.
     */
    private int floorIdIndex;
    private int floorTitleIndex;

    private OnWheelScrollListener onFloorChangeListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(AbstractWheel wheel) {

        }

        // After the floor wheel stops, reloads the locations for the selected floor and selects
        // the first one, since the previous index may not exist in the new list.
        @Override
        public void onScrollingFinished(AbstractWheel wheel) {
            locationSpinner.setViewAdapter(new SpinnerWheelAdapter(getContext(),
                    getLocations(floorsSpinner.getCurrentItem())));
            locationSpinner.setCurrentItem(0);
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Null when onCreate loaded nothing; the button then does nothing and the dialog stays
            // open.
            if (locationSpinner == null) {
                return;
            }
            // The floor wheel is not on screen when data holds one floor, so index 0 is used in
            // place of its position.
            int locationId = getLocationId(data.size() > 1 ? floorsSpinner.getCurrentItem() : 0, locationSpinner.getCurrentItem());

            if (locationId != -1) {

                // A second query looks up the floor and titles of the chosen location. There is no
                // catch here, so a query failure leaves onClick after the cursor is closed and the
                // helper released.
                SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                Cursor cursor = null;
                try {
                    cursor = helper.getPreparedQueries().getOneFloorWithLocationForMeetings(Global.currentLanguage, locationId,
                            "localizedFloorTitle", "F._id",
                            "localizedLocationTitle");

                    // If no row comes back, the listener is not called and the dialog stays open.
                    if (cursor.moveToFirst()) {
                        // Only prefix the floor title when more than one floor exists
                        boolean addFloorTitle = helper.getFloorsDAO().countOf() > 1;

                        // Example: floor "Ground" and location "Room A" give "Ground, Room A" with
                        // the prefix, or "Room A" without it.
                        StringBuilder sb = new StringBuilder();
                        if (addFloorTitle) {
                            sb.append(cursor.getString(cursor.getColumnIndex("localizedFloorTitle"))).
                                    append(", ");
                        }

                        sb.append(cursor.getString(cursor.getColumnIndex("localizedLocationTitle")));

                        // The floor id is read from this row's "_id" column.
                        selectLocationListener.setSelectedLocationData(sb.toString(), locationId, cursor.getInt(cursor.getColumnIndex("_id")));
                        dismiss();
                    }

                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }

                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }
        }
    };

    public SelectLocationDialog(Context context, int theme, int currentStartLocationId, int currentLocationFloorId) {
        super(context, theme);

        init(context, currentStartLocationId, currentLocationFloorId);
    }

    /**
     * Throws IllegalArgumentException before anything is shown if the context does not implement
     * SelectLocationListener. The context must also be an Activity for the cast that reads the
     * screen width.
     */
    private void init(Context context, int currentStartLocationId, int currentLocationFloorId) {

        if (!(context instanceof SelectLocationListener)) {
            throw new IllegalArgumentException("Activity must implement interface");
        }

        selectLocationListener = (SelectLocationListener) context;

        this.currentStartLocationId = currentStartLocationId;
        this.currentStartFloorId = currentLocationFloorId;

        // The ids must already be stored here, because show() runs onCreate on first display and
        // onCreate compares rows against them.
        show();

        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Bottom-centred and lifted by one margin; the width is the screen width minus a margin on
        // each side.
        wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        int margin = (int) context.getResources().getDimension(R.dimen.base_margin);
        wlp.width = (int) ImageUtils.getXWindowSize((Activity) context) - margin * 2;
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        wlp.y = margin;
        window.setAttributes(wlp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_floor_dialog);

        spinnerContainer = (LinearLayout) findViewById(R.id.spinners_container);

        findViewById(R.id.ok).setOnClickListener(onClickListener);

        // Released in the finally below, which keeps ORMLite's helper reference count balanced.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        Cursor floors = null;
        try {
            floors = helper.getPreparedQueries().getFloorsForMeetings(Global.currentLanguage,
                    "localizedFloorTitle", "F._id");
            if (floors.moveToFirst()) {
                floorIdIndex = floors.getColumnIndex("_id");
                floorTitleIndex = floors.getColumnIndex("localizedFloorTitle");

                do {
                    int floorId = floors.getInt(floorIdIndex);

                    if (floorId == currentStartFloorId) {
                        // Cursor row index over all meeting floors, including floors later skipped
                        // for having no locations, so it matches the wheel index only when no
                        // earlier floor was skipped.
                        currentStartFloorPosition = floors.getPosition();
                    }

                    Cursor locations = null;
                    try {

                        locations = helper.getPreparedQueries().getLocationsForMeetings(Global.currentLanguage, floorId,
                                "localizedLocationTitle", "L._id");
                        if (locations.moveToFirst()) {
                            locationIdIndex = locations.getColumnIndex("_id");
                            locationTitleIndex = locations.getColumnIndex("localizedLocationTitle");

                            tempLocations = new LinkedHashMap<String, Integer>();
                            do {
                                int locationId = locations.getInt(locationIdIndex);

                                if (locationId == currentStartLocationId) {
                                    // Set by whichever floor holds the start location id. The row
                                    // index matches the wheel index while location titles on that
                                    // floor are distinct.
                                    currentStartLocationPosition = locations.getPosition();
                                }

                                tempLocations.put(locations.getString(locationTitleIndex), locationId);

                            } while (locations.moveToNext());

                            if (tempLocations.size() > 0) {
                                data.put(floors.getString(floorTitleIndex), tempLocations);
                            }
                        }
                    } finally {
                        if (locations != null && !locations.isClosed()) {
                            locations.close();
                        }
                    }

                } while (floors.moveToNext());
            }

        } catch (Exception e) {
            // Failures are only logged; floors read before the failure still fill the wheels.
            e.printStackTrace();
        } finally {
            if (floors != null && !floors.isClosed()) {
                floors.close();
            }

            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        if (!data.isEmpty()) {
            // The floor wheel is built even for a single floor but is added to the container only
            // when there are several.
            floorsSpinner = createSpinner();
            floorsSpinner.setViewAdapter(new SpinnerWheelAdapter(getContext(), data.keySet().toArray(new String[data.keySet().size()])));
            floorsSpinner.setCurrentItem(currentStartFloorPosition);
            floorsSpinner.addScrollingListener(onFloorChangeListener);

            locationSpinner = createSpinner();
            locationSpinner.setViewAdapter(new SpinnerWheelAdapter(getContext(), getLocations(currentStartFloorPosition)));
            locationSpinner.setCurrentItem(currentStartLocationPosition);

            if (data.size() > 1) {
                spinnerContainer.addView(floorsSpinner);
            }
            spinnerContainer.addView(locationSpinner);
        }
    }

    /**
     * Inflates without attaching, so only layout attributes come from the container, and gives
     * each wheel weight 1 to share the space.
     */
    private WheelVerticalView createSpinner() {
        WheelVerticalView spinner = (WheelVerticalView) LayoutInflater.from(getContext()).inflate(R.layout.spinner_wheel, spinnerContainer, false);
        spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        return spinner;
    }

    /**
     * Returns the location titles of the floor at the given data index, in order, or null when the
     * index is past the end.
     */
    private String[] getLocations(int floorCurrentPosition) {
        String []locations = null;
        int i = 0;

        for(Map.Entry<String, LinkedHashMap<String, Integer>> entry : data.entrySet()) {

            if (i == floorCurrentPosition) {
                int j = 0;
                Set<Map.Entry<String, Integer>> temp = entry.getValue().entrySet();
                locations = new String[temp.size()];

                for (Map.Entry<String, Integer> tempEntry : temp) {
                    locations[j] = tempEntry.getKey();
                    j++;
                }
                break;
            }

            i++;
        }

        return locations;
    }

    /**
     * Walks data to the floor at the first index and returns the location id at the second, or -1
     * when either index is out of range.
     */
    private int getLocationId(int buildingCurrentPosition, int locationCurrentPosition) {
        int i = 0;

        for(Map.Entry<String, LinkedHashMap<String, Integer>> entry : data.entrySet()) {

            if (i == buildingCurrentPosition) {
                int j = 0;
                Set<Map.Entry<String, Integer>> locations = entry.getValue().entrySet();

                for (Map.Entry<String, Integer> location : locations) {
                    if (j == locationCurrentPosition) {
                        return location.getValue();
                    }
                    j++;
                }
            }

            i++;
        }

        return -1;
    }
}
