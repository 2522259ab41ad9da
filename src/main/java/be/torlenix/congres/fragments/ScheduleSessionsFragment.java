/*
 * Builds an expandable list of the days that have programs and opens a program's details when a
 * child row is tapped. onCreateView queries the distinct days on which programs start and those on
 * which they end. It merges them into one sorted set of day strings and sets the result as the
 * adapter's group cursor. Only one group stays expanded at a time, tracked in
 * mLastExpandedPosition, and the keyboard is hidden on both pause and resume.
 */
package be.torlenix.congres.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.ProgramDetailsActivity;
import be.torlenix.congres.adapters.ProgramSessionAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class ScheduleSessionsFragment extends BaseFragment
{
    private ExpandableListView mList;
    /**
     * -1 means no group has been expanded yet.
     */
    private int mLastExpandedPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View mainView =  inflater.inflate(R.layout.program_sessions_list, container, false);
        mList = (ExpandableListView) mainView.findViewById(R.id.program_sessions_list);
        mList.setEmptyView(mainView.findViewById(R.id.empty_view));
        mList.setGroupIndicator(null);
        mList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {
            @Override
            public void onGroupExpand(int groupPosition)
            {

                // Expanding a different group collapses the previous one. Expanding the same group
                // again leaves it alone.
                if (mLastExpandedPosition != -1 && groupPosition != mLastExpandedPosition)
                {
                    mList.collapseGroup(mLastExpandedPosition);
                }

                mLastExpandedPosition = groupPosition;
            }
        });
        mList.setOnChildClickListener(programListener);

        // The start-day cursor is used as it is unless the end-day query finds extra days.
        Cursor cursor = getCursor(true);
        ProgramSessionAdapter adapter = new ProgramSessionAdapter(getActivity());
        try
        {
            List<Date> dates = new ArrayList<>();
            boolean addNewItems = false;

            // Day strings share one fixed-width form, so the TreeSet keeps them in order and drops
            // duplicates.
            TreeSet<String> datesTree = new TreeSet<>();


            if (cursor.moveToFirst())
            {
                do
                {
                    String tempDate = cursor.getString(0);

                    dates.add(DateUtils.parseSqlDate(tempDate));
                    datesTree.add(tempDate);
                } while (cursor.moveToNext());
            }

            Cursor cursor2 = getCursor(false);
            try {
                if (cursor2.moveToFirst()) {
                    do {
                        String tempDate = cursor2.getString(0);
                        Date date = DateUtils.parseSqlDate(tempDate);

                        // Duplicates are detected by comparing parsed Date values. An end day
                        // already seen as a start day is skipped, and only a new day sets
                        // addNewItems.
                        if (!dates.contains(date)) {
                            dates.add(date);
                            datesTree.add(tempDate);
                            addNewItems = true;

                        }
                    } while (cursor2.moveToNext());
                }
                // The group cursor is rebuilt only when new days were found. Each day in the
                // sorted set becomes one row of a single-column MatrixCursor. For example, start
                // days A and C plus end day B give rows A, B, C. The start-day cursor is closed
                // because it is replaced.
                if (addNewItems) {
                    MatrixCursor matrixCursor = new MatrixCursor(new String[]{"row1"});
                    ArrayList<String> datesArray = new ArrayList<>(datesTree);

                    for (int i = 0; i < datesArray.size(); i++) {
                        matrixCursor.addRow(new Object[]{datesArray.get(i)});
                    }

                    cursor.close();
                    cursor = new MergeCursor(new Cursor[]{matrixCursor});

                }
            }
         finally
         {
                // The end-day cursor is only read for its values, so it is closed here in every
                // case.
                cursor2.close();
         }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        adapter.setGroupCursor(cursor);
        mList.setAdapter(adapter);

        return  mainView;
    }

    private ExpandableListView.OnChildClickListener programListener =
            new ExpandableListView.OnChildClickListener()
            {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                            int childPosition, long id)
                {
                    getActivity().startActivityForResult(new Intent(activity, ProgramDetailsActivity.class) //
                            .putExtra("id", (int) id)
                            .putExtra("title", getActivity().getIntent().getStringExtra("title")), //
                            10001);

                    // Returning true marks the click as handled.
                    return true;
                }
            };

    @Override
    public void onPause()
    {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewUtils.hideSoftKeyboard(activity);
    }

    /**
     * Selects the first ten characters of startTime or endTime followed by a midnight time, with
     * distinct so each day appears once. The seventh argument is true only for the end-time query.
     * The helper is released in finally, and the caller owns the cursor.
     */
    private Cursor getCursor(boolean isStartTime){
        Cursor cursor;
        SQLiteDataHelper dataHelper = getHelperInternal();

        try
        {
            cursor =  dataHelper
                    .getPreparedQueries() //
                    .programDays(Global.currentLanguage, 0, false, false, true, null, !isStartTime, String.format("distinct substr(%s, 1, 10) || ' 00:00:00.000'", isStartTime ? "startTime" : "endTime"));
        }
        finally
        {
            if (dataHelper != null)
            {
                releaseHelperInternal();
            }
        }

        return cursor;
    }
}
