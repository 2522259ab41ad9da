/*
 * Shows the programs of one day in a list and opens a program's details when a row is tapped.
 * newInstance packs the day, event, mode and tag ids into the fragment arguments. getCursor reads
 * them back, runs a prepared query and gives the open cursor to a ScheduleCursorAdapter. update
 * re-runs the same query and swaps the new cursor in, and onDestroy detaches it.
 */
package be.torlenix.congres.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.ProgramDetailsActivity;
import be.torlenix.congres.adapters.ScheduleCursorAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.LFUtils;

import java.util.Date;
import java.util.HashSet;

public class SchedulePageListFragment extends BaseFragment
{

    private final String[] COLUMNS = new String[] { //
            "S._id", //
            "localizedProgramsTitle", //
            "startTime", //
            "endTime", //
            "favorite", //
            "S.image", //
            "general", //
            "usedForMeetings", //
            "meeting_state", //
    };
    private ScheduleCursorAdapter mScheduleAdapter;
    private ListView listView;

    /**
     * Everything goes into the arguments bundle so the values survive fragment re-creation. The
     * date and the tag set are Serializable and are cast back in getCursor.
     */
    public static SchedulePageListFragment newInstance(int eventId, boolean isInEvent, Date date, int mode,HashSet<Integer> programWithTagsIds)
    {
        SchedulePageListFragment fragment = new SchedulePageListFragment();
        Bundle args = new Bundle();
        args.putSerializable("currentDate", date);
        args.putInt("mode", mode);
        args.putInt("eventId", eventId);
        args.putBoolean("isInEvent", isInEvent);
        args.putSerializable("program_tags_ids", programWithTagsIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.list_activity, container, false);

        listView = (ListView) v.findViewById(R.id.list_view);
        listView.setEmptyView(v.findViewById(R.id.empty_view));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The adapter receives an open cursor here and owns it from now on; each later
        // changeCursor call closes the cursor it replaces.
        mScheduleAdapter = new ScheduleCursorAdapter(getActivity(), getCursor());

        listView.setDivider(getResources().getDrawable(R.drawable.list_divider));
        listView.setDividerHeight(LFUtils.getPixelsFromDp(getActivity(), 1));
        listView.setAdapter(mScheduleAdapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    /**
     * The helper is released in finally even if the query throws, but the cursor stays open and is
     * returned to the caller, which must close it.
     */
    private Cursor getCursor()
    {
        Cursor cursor = null;
        SQLiteDataHelper dataHelper = getHelperInternal();

        try
        {
            Bundle args=getArguments();

         /*
          * mode argument: 1008 - only favorites, 1009 - filter on the programs with the given tags
           */
            int mode =args.getInt("mode");
            // Mode sets the three filter arguments. With 1008 the favourites flag is true and the
            // next two are null. With 1009 the flag is false, the next one is null and the tag id
            // set from the arguments is passed. Any other mode gives false, Boolean false and
            // null. The formatted date is cut to its first ten characters, so the query gets a
            // whole day.
            cursor =  dataHelper
                    .getPreparedQueries() //
                    .programsForDay(//
                            Global.currentLanguage, //
                            args.getInt("eventId", 0), //
                            args.getBoolean("isInEvent"), //
                            DateUtils.formatSqlDate((Date) args.getSerializable("currentDate")).substring(0, 10), //

                /* onlyFavorites */(mode == 1008), //
                (mode != 1008 && mode != 1009) ? Boolean.valueOf(false) : null, //
                /*programsWithAnyScheduledTag*/(mode == 1009) ? (HashSet<Integer>) getArguments().getSerializable("program_tags_ids") : null, //
                    COLUMNS
            );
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

    public void update()
    {
        // A call made before onActivityCreated finds no adapter and is ignored.
        if (mScheduleAdapter != null)
        {
           mScheduleAdapter.changeCursor(getCursor());
        }
    }

    @Override
    public void onDestroy()
    {
        if (mScheduleAdapter != null)
        {
            // Passing null closes the current cursor so it does not outlive the fragment.
            mScheduleAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    private AdapterView.OnItemClickListener onItemClickListener =
            new AdapterView.OnItemClickListener()
            {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The row id is narrowed to int, and the title extra is copied from the host
                    // activity's intent. Starting through the activity sends the result to the
                    // activity's onActivityResult, not to this fragment.
                    getActivity().startActivityForResult(new Intent(getActivity(), ProgramDetailsActivity.class) //
                            .putExtra("id", (int) id)
                            .putExtra("title", getActivity().getIntent().getStringExtra("title")), //
                            10001);

                }
            };
}
