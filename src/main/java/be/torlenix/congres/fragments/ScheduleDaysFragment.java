/*
 * Shows the event schedule as one swipeable page per day, in one of three modes: the full
 * programme, favourites only, or items matching the user's saved tag filters. After the host
 * activity is created, loadData starts DataLoaderTask. In the background, the task gathers the
 * distinct days from program start and end times, sorts them and builds a SchedulePageAdapter.
 * Back on the UI thread it either shows the empty view or attaches the pager. It opens on today's
 * page in the event time zone, or on the nearest page when today has no entries. The options menu
 * adds a tag-filter action only in FILTERS mode.
 */
package be.torlenix.congres.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.activities.SelectTagsActivity;
import be.torlenix.congres.adapters.SchedulePageAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.SchedulePageFragment.SchedulePageFocus;
import be.torlenix.congres.models.mainmodels.LooknFeelModel;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.LFUtils;

import com.astuetz.PagerSlidingTabStrip;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public class ScheduleDaysFragment extends BaseFragment {
    /**
     * Mode values read from the MODE argument. They choose which programDays query runs and
     * whether the tag-filter menu appears.
     */
    public final static int FULL = 1007;
    public final static int FAVORITES = 1008;
    public static final int FILTERS = 1009;
    
    private static final String MODE = "mode";
    private static final String EVENT_ID = "event_id";
    private static final String IS_IN_EVENT = "isInEvent";
    private static final String ARG_HOURS_ON_SCREEN = "nHoursOnScreen";

    private ViewPager mPages;
    private PagerSlidingTabStrip mTitles;
    private View mEmpty;
    private int nHoursOnScreenInitial;
    
    /**
     * SQL column expression that keeps the first 10 characters of each start time and appends
     * midnight, so every item on a day gives the same value. For example, "2015-05-12
     * 14:30:00.000" becomes "2015-05-12 00:00:00.000", and DISTINCT leaves one row per day.
     */
    private final String START_TIME = String.format("distinct substr(%s, 1, 10) || ' 00:00:00.000'",
            "startTime");
    /**
     * Same reduction as START_TIME, applied to end times, so days reached only by an item's end
     * also get a page.
     */
    private final String END_TIME = String.format("distinct substr(%s, 1, 10) || ' 00:00:00.000'",
            "endTime");
    
    /**
     * Set on the UI thread by onProgressUpdate when saved tag filters exist, and pushed to the
     * activity title bar once data is shown.
     */
    private String subTitle = null;
    
    /**
     * Everything is kept in the arguments Bundle, so the fragment can be recreated by the system
     * with the same mode, event and zoom level.
     */
    public static ScheduleDaysFragment newInstance(int mode, int eventId, boolean isInEvent, int nHoursOnScreenInitial) {
        ScheduleDaysFragment f = new ScheduleDaysFragment();
        Bundle args = new Bundle();
        args.putInt(MODE, mode);
        args.putInt(EVENT_ID, eventId);
        args.putBoolean(IS_IN_EVENT, isInEvent);
        args.putInt(ARG_HOURS_ON_SCREEN, nHoursOnScreenInitial);
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nHoursOnScreenInitial = getArguments().getInt(ARG_HOURS_ON_SCREEN);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.schedule_days, container, false);

        mPages = (ViewPager)content.findViewById(R.id.schedule_days_pages);
        mTitles = (PagerSlidingTabStrip)content.findViewById(R.id.schedule_days_titles);
        mEmpty = content.findViewById(R.id.schedule_days_empty);
        
        setHasOptionsMenu(true);
        return content;
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tabs are styled before the first load so the strip looks right once it becomes visible.
        LFUtils.prepareTabsView(getActivity(), mTitles, getArguments().getInt(EVENT_ID, 0));
        
        // -1 lets onPostExecute choose the page from today's date rather than keeping a previous
        // position.
        loadData(-1);
    }

    //set moveToCurrentItem = -1 for not move to current item
    public void loadData(int moveToCurrentItem) {
        // Returns quietly when detached, since the task needs the activity for the helper, child
        // fragments and the progress bar.
        if (getActivity() == null) {
            return;
        }
        
        // The helper is handed to the task, which runs its queries later on a background thread.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(this.getActivity(), SQLiteDataHelper.class);
        try {
            DataLoaderTask loadingTask = new DataLoaderTask(dbHelper, getArguments().getInt(MODE), moveToCurrentItem);
            loadingTask.execute();
        } catch (RuntimeException e) {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
            throw e;
        }
    }

    public String getSubTitle() {
        return subTitle;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // eventID is read here from the activity's intent, not from this fragment's arguments, so
        // both must agree for the tag check to match the loaded data.
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            int eventID = getActivity().getIntent().getIntExtra(EVENT_ID, 0);
            // The filter action is inflated only in FILTERS mode and only when the tag query
            // reports tags to show; otherwise this fragment adds nothing to the menu.
            if (getArguments().getInt(MODE) == FILTERS &&
                    dbHelper.getPreparedQueries().tagsIsVisible(1, eventID, eventID != 0, Global.currentLanguage, true)) {
                inflater.inflate(R.menu.filter_activity, menu);
                MenuItem item = menu.findItem(R.id.action_search_tags);
                item.setTitle(((LooknFeelModel) dbHelper.getLooknFeelDAO().queryForId(103)).getTitle());
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_search_tags:
            // Started through the activity, so the tag selection result goes to the activity's
            // onActivityResult with request code 103, not to this fragment.
            getActivity().startActivityForResult(new Intent(getActivity(), SelectTagsActivity.class).
                    putExtra("action_type", 1).
                    putExtra(EVENT_ID, getActivity().getIntent().getIntExtra(EVENT_ID, 0)), 
                    103);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Returns -1 before the view exists, which matches loadData's "do not move" value, so it can
     * be passed straight back in.
     */
    public int getCurrentItem() {
        return mPages != null ? mPages.getCurrentItem() : -1;
    }
    
    public void updateFragmentByDate(Date date) {
        if (mPages == null) {
            return;
        }
        SchedulePageAdapter adapter = (SchedulePageAdapter)mPages.getAdapter();
        if (adapter == null) {
            return;
        }
        // Only the first 10 characters of the SQL-formatted date are compared, so any time on the
        // same day matches the page for that day.
        String tempDate = DateUtils.formatSqlDate(date).substring(0, 10);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (DateUtils.formatSqlDate(adapter.getDate(i)).substring(0, 10).equals(tempDate)) {
                // Only the first matching page is refreshed; dates in the adapter are distinct
                // days, so there is at most one.
                adapter.updateFragmentByPosition(i);
                break;
            }
        }
    }
    
    /**
     * Turns the chosen mode into a sorted list of distinct days and a ready adapter. It returns
     * null on any failure, so onPostExecute shows the empty view.
     */
    private class DataLoaderTask extends AsyncTask<Long, Boolean, SchedulePageAdapter> {
        private SQLiteDataHelper dbHelper;
        private int mode;
        private int moveToCurrentItem;
        
        public DataLoaderTask(SQLiteDataHelper dbHelper, int mode, int moveToCurrentItem) {
            this.dbHelper = dbHelper;
            this.mode = mode;
            this.moveToCurrentItem = moveToCurrentItem;
        }
    
        @Override
        protected void onPreExecute() {
            activity.updateProgressBarVisibility(true);
        }
        
        @Override
        protected void onProgressUpdate(Boolean... values) {
            // values[0] is true when saved tag filters exist; a null subtitle clears the filter
            // notice.
            subTitle = values[0] ? getString(R.string.tags_filter_on) : null;
        }
    
        @Override
        protected SchedulePageAdapter doInBackground(Long... params) {
            try {
                Cursor cursor = null;
                List<Date> dates = new ArrayList<Date>();
                int eventId = getArguments().getInt(EVENT_ID, 0);
                boolean isInEvent = getArguments().getBoolean(IS_IN_EVENT);
                HashSet<Integer> savedItemsWithTagsIds = null;
                switch (mode) {
                    case FULL:
                        cursor = dbHelper.getPreparedQueries().programDays(Global.currentLanguage, eventId, isInEvent, false, false, null, false, START_TIME);
                        break;
                    case FAVORITES:
                        cursor = dbHelper.getPreparedQueries().programDays(Global.currentLanguage, eventId, isInEvent, true, null, null, false, START_TIME);
                        break;
                    case FILTERS:
                        // Reads the saved tag selection. Its emptiness decides the "filter on"
                        // subtitle, and the same set restricts both day queries and is passed on
                        // to each page.
                        savedItemsWithTagsIds = dbHelper.getPreparedQueries().tagsByActionType(1, null, null, eventId, eventId != 0, Global.currentLanguage, true, true, true);
                        publishProgress(savedItemsWithTagsIds.isEmpty() ? false :  true);
                        cursor = dbHelper.getPreparedQueries().programDays(Global.currentLanguage, eventId, isInEvent, false, null, savedItemsWithTagsIds, false, START_TIME);
                        break;
                }
                // When no mode matched, no cursor exists and null is returned, giving the empty
                // view.
                if (cursor == null) {
                    return null;
                }
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            // Column 0 holds the START_TIME expression, that is, a midnight
                            // timestamp for one day.
                            dates.add(DateUtils.parseSqlDate(cursor.getString(0)));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
                
                // The second query repeats the mode's filters with END_TIME and the last flag set
                // to true, to pick up days on which items end.
                switch (mode) {
                    case FULL:
                        cursor = dbHelper.getPreparedQueries().programDays(Global.currentLanguage, eventId, isInEvent, false, false, null, true, END_TIME);
                        break;
                    case FAVORITES:
                        cursor = dbHelper.getPreparedQueries().programDays(Global.currentLanguage, eventId, isInEvent, true, null, null, true, END_TIME);
                        break;
                    case FILTERS:
                        cursor = dbHelper.getPreparedQueries().programDays(Global.currentLanguage, eventId, isInEvent, false, null, savedItemsWithTagsIds, true, END_TIME);
                        break;
                }
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            Date date = DateUtils.parseSqlDate(cursor.getString(0));
                            // Skips days already found from start times. Date equality compares
                            // milliseconds, so the same midnight is not added twice.
                            if (!dates.contains(date)) {
                                dates.add(date);
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
                
                // Ascending order is required: onPostExecute compares today with the first and
                // last entries as the earliest and latest days.
                Collections.sort(dates);
                
                // Calendar view is always off for FILTERS. FAVORITES reads the
                // "myScheduleCalendarView" setting and FULL reads "scheduleCalendarView".
                SchedulePageAdapter adapter = new SchedulePageAdapter(getChildFragmentManager(), dates, mode, 
                        savedItemsWithTagsIds, eventId, isInEvent, mode != FILTERS ? ((mode == FAVORITES) ? ConfigUnits.getBoolean(dbHelper, "myScheduleCalendarView") : ConfigUnits.getBoolean(dbHelper, "scheduleCalendarView")) : false, 
                                nHoursOnScreenInitial);
                return adapter;
                
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(SchedulePageAdapter adapter) {
            if (adapter != null && adapter.getCount() > 0) {
                // The subtitle is applied only while the fragment is visible, so a hidden tab does
                // not overwrite the title bar.
                if (!isHidden() && getActivity() != null) {
                    ((BaseActivity) getActivity()).setSubTitle(subTitle);
                }
                mEmpty.setVisibility(View.GONE);
                mPages.setVisibility(View.VISIBLE);
                mTitles.setVisibility(View.VISIBLE);
                int pageIndexToSet = 0;
                SchedulePageFocus inPageFocusType = SchedulePageFocus.FOCUS_CURRENT_TIME;
                // Page choice by date only applies with two or more days. A single page stays at
                // index 0 with first-item focus.
                if (adapter.getCount() > 1) {
                    Calendar c = Calendar.getInstance();
                    // Converts the device clock to UTC by removing the local offset, then adds the
                    // current offset of the configured event time zone. This gives the wall-clock time
                    // at the event.
                    long utcTime = c.getTime().getTime() - c.getTimeZone().getOffset(c.getTimeInMillis());
                    SQLiteDataHelper dbHelper = getHelperInternal();
                    try {
                        c.setTime(new Date(utcTime + TimeZone.getTimeZone(ConfigUnits.getString(dbHelper, "eventsTimeZone")).getOffset(c.getTimeInMillis())));
                    } finally {
                        if (dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }

                    // Clearing the time fields leaves midnight of today, in the same form as the
                    // adapter's day dates, so equality works.
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    long Tnow = c.getTimeInMillis();
                    Date now = c.getTime();
                    
                    // Before the first day, open page 0 at its first item. After the last day,
                    // open the last page at its last item.
                    if (now.getTime() < adapter.getDate(0).getTime()) {
                        pageIndexToSet = 0;
                        inPageFocusType = SchedulePageFocus.FOCUS_FIRST_ITEM;
                    } else if (now.getTime() > adapter.getDate(adapter.getCount() - 1).getTime()) {
                        pageIndexToSet = adapter.getCount() - 1;
                        inPageFocusType = SchedulePageFocus.FOCUS_LAST_ITEM;
                    } else {
                        // Between the first and last day: an exact day match opens that page at
                        // the current time. Otherwise the first later day opens at its first item.
                        // For example, with days May 12 and May 14 and today May 13, page 1 opens
                        // with FOCUS_FIRST_ITEM.
                        boolean inDay = false;
                        for (int i = 0; i < adapter.getCount(); i++) {
                            long Ti = adapter.getDate(i).getTime();
                            if (Ti == Tnow) {
                                inDay = true;
                                pageIndexToSet = i;
                                inPageFocusType = SchedulePageFocus.FOCUS_CURRENT_TIME;
                                break;
                            }
                        }
                        if (!inDay) {
                            for (int i = 0; i < adapter.getCount(); i++) {
                                long Ti = adapter.getDate(i).getTime();
                                if (Ti > Tnow) {
                                    pageIndexToSet = i;
                                    inPageFocusType = SchedulePageFocus.FOCUS_FIRST_ITEM;
                                    break;
                                }
                            }
                        }
                    }
                } else if (adapter.getCount() == 1) {
                    inPageFocusType = SchedulePageFocus.FOCUS_FIRST_ITEM;
                }
                // Focus is set on the adapter before attaching it, so pages it creates get the
                // chosen focus.
                adapter.setSchedulePageFocusArgument(inPageFocusType);
                mPages.setAdapter(adapter);
                mTitles.setViewPager(mPages);
                
                // An explicit page request wins when it is not above the page count. Otherwise the
                // page computed from today is used.
                if (moveToCurrentItem == -1) {
                    mPages.setCurrentItem(pageIndexToSet);
                } else {
                    int count = mPages.getAdapter().getCount();
                    if (count != 0 && moveToCurrentItem <= count) {
                        mPages.setCurrentItem(moveToCurrentItem);
                    } else {
                        mPages.setCurrentItem(pageIndexToSet);
                    }
                }
            } else {
                // A null adapter or one with no days hides the pager and tabs and shows the empty
                // view.
                mEmpty.setVisibility(View.VISIBLE);
                mPages.setVisibility(View.GONE);
                mTitles.setVisibility(View.GONE);
            }
            // Checked because the fragment may have been detached while the task ran.
            if (activity != null) {
                activity.updateProgressBarVisibility(false);
            }
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
