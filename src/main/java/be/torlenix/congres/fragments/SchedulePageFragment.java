/*
 * Shows the programme of one day in a ScheduleView and decides where that view first scrolls. The
 * day, mode, tag filter, event and focus type arrive as arguments from the factory method.
 * onActivityCreated starts a SchedulePageLoader with those arguments. When results arrive, the
 * items are sorted and a start time is chosen from the focus type. Item and location-title clicks
 * go to the host activity, which must implement SchedulePageProcessorActivity.
 */
package be.torlenix.congres.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.loaders.SchedulePageLoader;
import be.torlenix.congres.models.mainmodels.ProgramModel;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.widgets.ScheduleView;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public class SchedulePageFragment extends BaseFragment {
    public static final String ARG_CURRENT_DATE = "currentDate";
    public static final String ARG_MODE = "mode";
    public static final String ARG_PROGRAM_TAGS_IDS = "program_tags_ids";
    public static final String ARG_EVENT_ID = "eventId";
    public static final String ARG_IS_IN_EVENT = "isInEvent";
    public static final String ARG_INITIAL_FOCUS_TYPE = "initial_focus";
    private static final String ARG_HOURS_ON_SCREEN = "nHoursOnScreen";

    private ScheduleView mSchedule;
    private View mEmpty;
    private SchedulePageProcessorActivity mActivity;
    private int nHoursOnScreenInitially;
    private SchedulePageFocus mInitialFocusType; 
    /**
     * Where the day view first scrolls: to the first relevant item, to the last item, or to the
     * current time in the event zone.
     */
    public static enum SchedulePageFocus {
        FOCUS_FIRST_ITEM,
        FOCUS_LAST_ITEM,
        FOCUS_CURRENT_TIME,
    }
    
    public static SchedulePageFragment newInstance(int eventId, boolean isInEvent, 
                                                    Date currentDate, int mode, SchedulePageFocus focusType, HashSet<Integer> programTagsIds, int nHoursOnScreenInitially) {
        SchedulePageFragment fragment = new SchedulePageFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CURRENT_DATE, currentDate);
        args.putInt(ARG_MODE, mode);
        args.putInt(ARG_EVENT_ID, eventId);
        args.putBoolean(ARG_IS_IN_EVENT, isInEvent);
        // A null focus type leaves the key absent, which onCreate turns into FOCUS_FIRST_ITEM.
        if (focusType != null) {
            args.putString(ARG_INITIAL_FOCUS_TYPE, focusType.toString());
        }
        args.putSerializable(ARG_PROGRAM_TAGS_IDS, programTagsIds);
        args.putInt(ARG_HOURS_ON_SCREEN, nHoursOnScreenInitially);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nHoursOnScreenInitially = getArguments().getInt(ARG_HOURS_ON_SCREEN);
        // falls back to the first item when no valid focus type was passed
        try {
            // With the key absent, getString returns null and valueOf throws; the catch below
            // handles it.
            mInitialFocusType = SchedulePageFocus.valueOf(getArguments().getString(ARG_INITIAL_FOCUS_TYPE));
        } catch (Exception e) {
            mInitialFocusType = SchedulePageFocus.FOCUS_FIRST_ITEM;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.schedule_page, container, false);

        mSchedule = (ScheduleView)content.findViewById(R.id.schedule_schedule);
        // Values of zero or below are replaced by 1, so the view always shows at least one hour.
        mSchedule.setInitialNumHoursOnScreen(nHoursOnScreenInitially > 0 ? nHoursOnScreenInitially : 1);
        
        mSchedule.setOnItemClickListener(new ScheduleView.OnItemClickListener() {
            @Override
            public void onItemClicked(int programId) {
                // Forwards item clicks to the host activity; onAttach guarantees that it
                // implements the callback interface.
                mActivity.onScheduleItemClicked(programId);
            }
            
            @Override
            public void onTitleClicked(int locationId) {
                mActivity.onLocationTitleClicked(locationId);
            }
        });
        
        mEmpty = content.findViewById(R.id.schedule_page_empty);

        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 0 with the fragment's own arguments, so onCreateLoader's bundle and
        // getArguments() refer to the same values.
        getLoaderManager().initLoader(0, getArguments(), mLoaderCallbacks);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time, not at the first click, when the host does not implement the
        // callback interface.
        if (!(activity instanceof SchedulePageProcessorActivity)) {
            throw new IllegalArgumentException("Activity must implement SchedulePageProcessorActivity interface");
        }

        mActivity = (SchedulePageProcessorActivity)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /**
     * Builds the loader from the page arguments and hands its titles and programs to the schedule
     * view. A null result shows the empty view.
     */
    private LoaderManager.LoaderCallbacks<SchedulePageLoader.Result> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<SchedulePageLoader.Result>() {

        @Override
        public Loader<SchedulePageLoader.Result> onCreateLoader(int id, Bundle bundle) {
            getActivity().setProgressBarIndeterminateVisibility(true);
            return new SchedulePageLoader(getActivity(), (Date) bundle.getSerializable(ARG_CURRENT_DATE), getArguments().getInt(ARG_MODE), 
                    (HashSet<Integer>)getArguments().getSerializable(ARG_PROGRAM_TAGS_IDS), bundle.getInt(ARG_EVENT_ID, 0), bundle.getBoolean(ARG_IS_IN_EVENT));
        }

        @Override
        public void onLoadFinished(Loader<SchedulePageLoader.Result> loader, SchedulePageLoader.Result result) {
            if (result != null) {
                SQLiteDataHelper dbHelper = getHelperInternal();
                try {
                    mEmpty.setVisibility(View.GONE);

                    Date date = ((Date)getArguments().getSerializable(ARG_CURRENT_DATE));
                    List<ProgramModel> scheduleItems = result.getSchedules();
                    // Sorting is done before the first and last items are picked by index for the
                    // focus choice.
                    Collections.sort(scheduleItems);
                    
                    // Defaults to the page's day, which is used when the day has no items.
                    Date startTime = new Date(date.getTime());
                    if (scheduleItems.size() > 0) {
                        switch (mInitialFocusType) {
                        case FOCUS_FIRST_ITEM:
                            startTime = scheduleItems.get(getIndexFirstItemToBeShown(scheduleItems, date)).getStartTime();
                            break;
                        case FOCUS_LAST_ITEM:
                            startTime = scheduleItems.get(scheduleItems.size() - 1).getStartTime();
                            break;
                        case FOCUS_CURRENT_TIME:
                            // Calendar.getTime returns an absolute instant, so the event zone here
                            // does not change the value. The boolean passed to setData below marks
                            // current-time focus.
                            Calendar now = Calendar.getInstance(TimeZone.getTimeZone(ConfigUnits.getString(dbHelper, "eventsTimeZone")));
                            startTime = now.getTime();
                            break;
                        }
                    }
                    
                    mSchedule.setData(date, result.getTitles(), result.getSchedules(), startTime, mInitialFocusType == SchedulePageFocus.FOCUS_CURRENT_TIME, ConfigUnits.getString(dbHelper, "eventsTimeZone"));
                } finally {
                    if (dbHelper != null) {
                        releaseHelperInternal();
                    }
                }
            } else {
                mEmpty.setVisibility(View.VISIBLE);
            }
            if (getActivity() != null) {
                getActivity().setProgressBarIndeterminateVisibility(false);
            }
        }

        @Override
        public void onLoaderReset(Loader<SchedulePageLoader.Result> result) {
            // May run after the view is destroyed, so the view and activity are null-checked.
            if (mEmpty != null) {
                mEmpty.setVisibility(View.VISIBLE);
            }
            if (getActivity() != null) {
                getActivity().setProgressBarIndeterminateVisibility(false);
            }
        }
    };

    /**
     * Returns the first item that starts at or after targetDate, or that started earlier and still
     * runs more than one minute past it. For example, an item from 23:30 the day before to 00:30
     * is chosen for a midnight target, since it ends 30 minutes later. Returns 0 when nothing
     * qualifies.
     */
    private int getIndexFirstItemToBeShown(List<ProgramModel> scheduleItems, Date targetDate) {
        for (int i = 0; i < scheduleItems.size(); i++) {
            if (scheduleItems.get(i).getStartTime().getTime() >= targetDate.getTime() ||
                    scheduleItems.get(i).getStartTime().before(targetDate) && 
                    scheduleItems.get(i).getEndTime().getTime() - targetDate.getTime() > 60 * 1000) {
                return i;
            }
        }
        return 0;
    }
    
    /**
     * Must be implemented by any activity hosting this fragment; it receives the program and
     * location ids from clicks in the schedule view.
     */
    public interface SchedulePageProcessorActivity {
        public void onScheduleItemClicked(int programId);
        
        public void onLocationTitleClicked(int locationId);
    }
}
