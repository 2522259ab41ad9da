/*
 * Shows a bottom-anchored dialog with one or two wheel pickers that lets the user choose a floor,
 * first choosing its building when there are several, and reports the chosen floor id through
 * SelectFloorListener. The constructor stores the starting building and floor ids and then calls
 * show(), which runs onCreate. onCreate reads every building and its floors from the database into
 * data, a map of building title to floor title to floor id whose iteration order is the wheel
 * order. Scrolling the building wheel rebuilds the floor wheel from data, and the OK button turns
 * both wheel indexes back into an id through getFloorId.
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

public class SelectFloorDialog extends ProgressDialog {

    /**
     * Called with the chosen floor id just before the dialog dismisses itself.
     */
    public interface SelectFloorListener {
        void setFloor(int idFloor);
    }

    private SelectFloorListener selectFloorListener;

    private WheelVerticalView buildingsSpinner;
    private WheelVerticalView floorsSpinner;
    private LinearLayout spinnerContainer;

    /**
     * Building title to (floor title to floor id), both kept in cursor order, so the nth key is
     * the nth wheel item. Buildings without floors are never added, and a repeated title replaces
     * the earlier id while keeping the earlier position.
     */
    private LinkedHashMap<String, LinkedHashMap<String, Integer>> data = new LinkedHashMap<String, LinkedHashMap<String, Integer>>();
    /**
     * Floor map for the building being read; a new map is created for each building, so maps
     * already stored in data are not shared.
     */
    private LinkedHashMap<String, Integer> tempFloors;
    private int currentStartBuildingId;
    private int currentStartFloorId;
    /**
     * Wheel indexes to start on; each stays 0 when its start id is not found among the rows.
     */
    private int currentStartFloorPosition = 0;
    private int currentStartBuildingPosition = 0;

    /**
     * Cursor column indexes, read from the first row of each query.
     */
    private int buildingIdIndex;
    private int buildingTitleIndex;
    private int floorIdIndex;
    private int floorTitleIndex;

    private OnWheelScrollListener onBuildingChangeListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(AbstractWheel wheel) {

        }

        // Runs only once the building wheel stops. It reloads the floor wheel with the selected
        // building's floors and jumps to the first one, because the old floor index may not exist
        // in the new list.
        @Override
        public void onScrollingFinished(AbstractWheel wheel) {
            floorsSpinner.setViewAdapter(new SpinnerWheelAdapter(getContext(),
                    getFloors(buildingsSpinner.getCurrentItem())));
            floorsSpinner.setCurrentItem(0);
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Null when onCreate found no building with floors and built no wheels; the button
            // then does nothing and the dialog stays open.
            if (floorsSpinner == null) {
                return;
            }
            // With a single building its wheel is never added to the layout, so index 0 is used in
            // place of its position.
            int floorId = getFloorId(data.size() > 1 ? buildingsSpinner.getCurrentItem() : 0, floorsSpinner.getCurrentItem());

            // -1 means the indexes matched no entry; the dialog then stays open and the listener
            // is not called.
            if (floorId != -1) {
                selectFloorListener.setFloor(floorId);
                dismiss();
            }
        }
    };

    public SelectFloorDialog(Context context, int theme, int currentStartFloorId, int currentStartBuildingId, SelectFloorListener selectFloorListener) {
        super(context, theme);

        init(context, currentStartFloorId, currentStartBuildingId, selectFloorListener);
    }

    /**
     * The ids must be stored before show(), because show() runs onCreate on first display and
     * onCreate compares rows against them. The context is cast to Activity to get the screen
     * width, so it must be one.
     */
    private void init(Context context, int currentStartFloorId, int currentStartBuildingId, SelectFloorListener selectFloorListener) {
        this.selectFloorListener = selectFloorListener;
        this.currentStartBuildingId = currentStartBuildingId;
        this.currentStartFloorId = currentStartFloorId;

        show();

        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Anchors the dialog at the bottom, lifted by one margin, and sets its width to the screen
        // width minus a margin on each side: a 1080 px screen with a 16 px margin gives 1048 px.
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

        // Paired with releaseHelper in the finally below, so ORMLite's helper reference count
        // returns to its earlier value.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        Cursor buildings = null;
        try {
            buildings = helper.getPreparedQueries().allBuildings(Global.currentLanguage,
                    "localizedBuildingTitle", "_id");
            if (buildings.moveToFirst()) {
                buildingIdIndex = buildings.getColumnIndex("_id");
                buildingTitleIndex = buildings.getColumnIndex("localizedBuildingTitle");

                do {
                    int buildingId = buildings.getInt(buildingIdIndex);

                    // data.size() is the index this building gets if it has floors, because
                    // buildings that are skipped add no entry.
                    if (buildingId == currentStartBuildingId) {
                        currentStartBuildingPosition = data.size();
                    }

                    Cursor floors = null;
                    try {

                        floors = helper.getPreparedQueries().getFloors(Global.currentLanguage, buildingId,
                                "localizedFloorTitle", "_id");
                        if (floors.moveToFirst()) {
                            floorIdIndex = floors.getColumnIndex("_id");
                            floorTitleIndex = floors.getColumnIndex("localizedFloorTitle");

                            tempFloors = new LinkedHashMap<String, Integer>();
                            do {
                                int floorId = floors.getInt(floorIdIndex);

                                // Cursor row index, which equals the wheel index while the floor
                                // titles within the building are distinct. Whichever building
                                // holds the start floor id sets it.
                                if (floorId == currentStartFloorId) {
                                    currentStartFloorPosition = floors.getPosition();
                                }

                                tempFloors.put(floors.getString(floorTitleIndex), floorId);

                            } while (floors.moveToNext());

                            if (tempFloors.size() > 0) {
                                data.put(buildings.getString(buildingTitleIndex), tempFloors);
                            }
                        }
                    } finally {
                        if (floors != null && !floors.isClosed()) {
                            floors.close();
                        }
                    }

                } while (buildings.moveToNext());
            }

        } catch (Exception e) {
            // Any query failure is only logged; data keeps the buildings read so far, and the
            // wheels are built from them.
            e.printStackTrace();
        } finally {
            if (buildings != null && !buildings.isClosed()) {
                buildings.close();
            }

            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        if (!data.isEmpty()) {

            // Example: if the start building has no floors and comes after the only building that
            // does, its position was recorded as 1, and getFloors would return null for it; with
            // one building the only valid index is 0.
            if (data.keySet().size() == 1) {
                currentStartBuildingPosition = 0;
            }

            buildingsSpinner = createSpinner();
            // The key order of data gives the wheel order, so item n here is building n in data.
            buildingsSpinner.setViewAdapter(new SpinnerWheelAdapter(getContext(), data.keySet().toArray(new String[data.keySet().size()])));
            buildingsSpinner.setCurrentItem(currentStartBuildingPosition);
            buildingsSpinner.addScrollingListener(onBuildingChangeListener);

            // The building wheel above is built even when it will stay hidden; only the floor
            // wheel is shown when there is a single building.
            floorsSpinner = createSpinner();
            floorsSpinner.setViewAdapter(new SpinnerWheelAdapter(getContext(), getFloors(currentStartBuildingPosition)));
            floorsSpinner.setCurrentItem(currentStartFloorPosition);

            if (data.size() > 1) {
                spinnerContainer.addView(buildingsSpinner);
            }
            spinnerContainer.addView(floorsSpinner);
        }
    }

    /**
     * Inflates a wheel with the container as parent only to resolve its layout attributes, without
     * attaching it. It then gives the wheel weight 1, so two wheels share the container.
     */
    private WheelVerticalView createSpinner() {
        WheelVerticalView spinner = (WheelVerticalView) LayoutInflater.from(getContext()).inflate(R.layout.spinner_wheel, spinnerContainer, false);
        spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        return spinner;
    }

    /**
     * Walks data to the entry at the given position and returns its floor titles in order, or null
     * when the position is past the last building.
     */
    private String[] getFloors(int buildingCurrentPosition) {
        String []floors = null;
        int i = 0;

        for(Map.Entry<String, LinkedHashMap<String, Integer>> entry : data.entrySet()) {

            if (i == buildingCurrentPosition) {
                int j = 0;
                Set<Map.Entry<String, Integer>> temp = entry.getValue().entrySet();
                floors = new String[temp.size()];

                for (Map.Entry<String, Integer> tempEntry : temp) {
                    floors[j] = tempEntry.getKey();
                    j++;
                }
                break;
            }

            i++;
        }

        return floors;
    }

    /**
     * Same walk as getFloors, but returns the id at the given floor index. It returns -1 if either
     * index is out of range, for example building index 2 when data holds two buildings.
     */
    private int getFloorId(int buildingCurrentPosition, int floorCurrentPosition) {
        int i = 0;

        for(Map.Entry<String, LinkedHashMap<String, Integer>> entry : data.entrySet()) {

            if (i == buildingCurrentPosition) {
                int j = 0;
                Set<Map.Entry<String, Integer>> floors = entry.getValue().entrySet();

                for (Map.Entry<String, Integer> floor : floors) {
                    if (j == floorCurrentPosition) {
                        return floor.getValue();
                    }
                    j++;
                }
            }

            i++;
        }

        return -1;
    }
}
