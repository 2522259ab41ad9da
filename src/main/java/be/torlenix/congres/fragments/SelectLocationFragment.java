/*
 * Lists floors and locations limited to a set of location ids and reports the tapped location to
 * the host activity. onAttach requires the activity to implement LocationSelectionListener.
 * onCreateView reads the ids from the activity's intent. onActivityCreated then queries with those
 * ids and binds the floor and location titles to each row.
 */
package be.torlenix.congres.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;

import java.util.Collection;

public class SelectLocationFragment extends BaseFragment
{

    public static String[] LOCATIONS_COLUMNS = new String[] {//
            "L._id",//
            "localizedFloorTitle",//
            "localizedLocationTitle" };

    private SimpleCursorAdapter mLocationsAdapter;

    private ListView listView;

    public interface LocationSelectionListener {
		void onLocationSelected(int locationId);
	}
    private LocationSelectionListener mExtListener;

    private Collection<Integer> ids;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Throwing IllegalStateException here exposes a wrong host activity at attach time rather
		// than on the first tap.
		if (!(activity instanceof LocationSelectionListener)) {
			throw new IllegalStateException(
					"Holder activity must implement LocationSelectionListener interface");
		}
		mExtListener = (LocationSelectionListener) activity;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reading the ids here sets them before onActivityCreated runs the query. If the intent
        // lacks the extra, this is null.
        ids = getActivity().getIntent().getIntegerArrayListExtra("location_ids");
        View v = inflater.inflate(R.layout.locations_list, container, false);

        listView = (ListView) v.findViewById(R.id.list_view);
        listView.setEmptyView(v.findViewById(R.id.empty_view));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Flag 0 means the adapter neither requeries nor observes the cursor itself, so fresh data
        // arrives only through update.
        mLocationsAdapter = new SimpleCursorAdapter(getActivity(),  R.layout.locations_list_row, getCursor(), new String[] { "localizedFloorTitle", "localizedLocationTitle" }, new int[] { R.id.floor,
                R.id.location }, 0);

        listView.setAdapter(mLocationsAdapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onDestroyView()
    {
        // Passing null closes the current cursor when the view is torn down.
        if (mLocationsAdapter != null)
        {
            mLocationsAdapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    /**
     * The helper is released in finally, and the cursor is returned open for the adapter to own.
     */
    private Cursor getCursor()
    {
        Cursor cursor = null;
        SQLiteDataHelper dataHelper = getHelperInternal();

        try
        {
            cursor =  dataHelper
                    .getPreparedQueries() //
                    .floorsWithLocationsByIds(Global.currentLanguage,ids, LOCATIONS_COLUMNS); //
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
        // A call is ignored until onActivityCreated has built the adapter.
        if (mLocationsAdapter != null)
        {
            mLocationsAdapter.changeCursor(getCursor());
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener =
        new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row id, narrowed to int, is what the listener receives as the location id.
                mExtListener.onLocationSelected((int)id);
            }
        };
}
