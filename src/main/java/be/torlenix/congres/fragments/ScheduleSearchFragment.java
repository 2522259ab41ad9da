/*
 * Lists programs whose title matches a search text and opens a tapped program's details. setData
 * supplies the event filter. onCreateView builds the list with an initial cursor for an empty
 * query. updateSearch swaps in a new cursor each time the text changes and remembers the text so
 * update can repeat the last search. Each query borrows the database helper only while it runs.
 */
package be.torlenix.congres.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.ProgramDetailsActivity;
import be.torlenix.congres.adapters.ScheduleSearchCursorAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;

public class ScheduleSearchFragment extends BaseFragment
{

    private ScheduleSearchCursorAdapter mScheduleSearchAdapter;
    private int eventId;
    private boolean isInEvent;

	private String currentQuery;

    /**
     * Returns this so it can be chained after construction. It must be called before the view is
     * created, because getSearchCursor reads these fields.
     */
    public ScheduleSearchFragment setData(int eventId, boolean isInEvent)
    {
    	this.eventId = eventId;
    	this.isInEvent = isInEvent;
    	return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.search_fagment, container, false);
        view.findViewById(R.id.search_container).setVisibility(View.GONE);
        // Returning true consumes every touch on the root view, so touches on empty space do not
        // reach views underneath.
        view.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.exhibitors_search_list);
        listView.setEmptyView(view.findViewById(R.id.empty_view));
        listView.setOnItemClickListener(programListener);

        // The first cursor is for an empty title query, and the adapter owns it from here on.
        mScheduleSearchAdapter = new ScheduleSearchCursorAdapter(getActivity(), getSearchCursor(""));
        listView.setAdapter(mScheduleSearchAdapter);

        return view;
    }

    /**
     * The helper is released in finally. The returned cursor stays open and belongs to the adapter
     * it is handed to.
     */
    private Cursor getSearchCursor(String querybyTitle)
    {
        Cursor cursor = null;
        SQLiteDataHelper dataHelper = getHelperInternal();
        try
        {
            cursor =  dataHelper
                    .getPreparedQueries()
                    .searchPrograms(
                            /*currentLanguage*/Global.currentLanguage,
                            /*eventId*/eventId,
                            /*isInEvent*/isInEvent,
                            /*queryByTitle*/querybyTitle,
                            /*columnNames*/"_id","startTime", "endTime", "localizedProgramsTitle", "image", "favorite", "general"
                    );
        } finally {
            if (dataHelper != null) {
                releaseHelperInternal();
            }
        }
        return cursor;
    }


    public void updateSearch(String query){
        // A call made before onCreateView does nothing and does not record the query.
        if (mScheduleSearchAdapter != null) {
            currentQuery = query;
            if (!TextUtils.isEmpty(query)) {
                // A non-empty text is wrapped in % wildcards, so "abc" is sent as "%abc%".
                // changeCursor closes the previous cursor.
                mScheduleSearchAdapter.changeCursor(getSearchCursor("%" + query + "%"));
                mScheduleSearchAdapter.notifyDataSetChanged();
            }else{
                // A null or empty text clears the list instead of querying, which lets the empty
                // view show.
                mScheduleSearchAdapter.changeCursor(null);
                mScheduleSearchAdapter.notifyDataSetChanged();
            }
        }
    }


    private AdapterView.OnItemClickListener programListener =
        new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent programIntent = new Intent(activity, ProgramDetailsActivity.class) //
                            .putExtra("id", (int) id)
                            .putExtra("title", getActivity().getIntent().getStringExtra("title")); //



                // From Jelly Bean on, the row's image view is shared with the details screen under
                // the name "image" for a scene transition. Older versions start the screen without
                // options.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getActivity().startActivityForResult(programIntent,10001, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view.findViewById(R.id.image),"image").toBundle());
                } else {
                    getActivity().startActivityForResult(programIntent,10001);
                }
            }
        };

	/**
	 * Repeats the last search. If none was made, currentQuery is null and the list is cleared.
	 */
	public void update() {
		updateSearch(currentQuery);
	}
}
