/*
 * Shows an event's participants from a database cursor, grouped under pinned section headers by
 * the first letter of the current sort key. The host sets mode, event and scope with setData
 * before the view is built. onActivityCreated then reads the header color, loads a cursor sorted
 * by full name and wraps the cursor adapter in a section adapter. A sort menu choice swaps the
 * sort order and sectionizer together, rebuilds the section adapter and reloads through update,
 * which updateSearch also uses. In filter mode the query is limited to saved tag ids, and
 * getSubTitle reports whether that filter is active.
 */
package be.torlenix.congres.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.ParticipantDetailsActivity;
import be.torlenix.congres.adapters.ParticipantsCursorAdapter;
import be.torlenix.congres.adapters.sectionadapter.Sectionizer;
import be.torlenix.congres.adapters.sectionadapter.SimpleSectionAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.PinnedSectionListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class ParticipantsListFragment extends BaseFragment {

	/**
	 * Each value pairs one sort order with one sectionizer in updateGroupBy.
	 */
	private static enum GroupCriteria {
		NAME, FIRST_NAME, COMPANY
	}

	/**
	 * FAVORITES asks getParticipants for favorites only; FILTERS passes saved tag ids and changes
	 * the empty-list text; FULL does neither.
	 */
	public enum Mode {
		FULL, FAVORITES, FILTERS
	}

	/**
	 * An adapter that binds the participants to the list view using a
	 * cursor
	 */
	private ParticipantsCursorAdapter mParticipantsAdapter;

	private PinnedSectionListView pinnedListView;
	private SimpleSectionAdapter<Cursor> sectionAdapter;

	private boolean isInEvent;
	private int eventId;
	private int listHeaderColor;
	private String subTitle;
	private String currentQuery;
	private String sortOrder;

	/**
	 * The sectionizers look up localizedParticipantFullName, localizedParticipantFirstName and
	 * company by name, so those columns must stay in this projection.
	 */
	private final String[] COLUMNS = new String[] {
			"_id",
			"localizedParticipantFirstName",
			"localizedParticipantFullName",
			"localizedParticipantBriefDescription",
			"image", "company",
			"insertion", "nameTitle",
			"favorite", "position" };

	private final String SORT_BY_NAME = String.format("%s COLLATE LOCALIZED, %s COLLATE LOCALIZED",
			"localizedParticipantFullName", "localizedParticipantFirstName");
	private final String SORT_BY_FIST_NAME = String.format("%s COLLATE LOCALIZED, %s COLLATE LOCALIZED",
			"localizedParticipantFirstName", "localizedParticipantFullName");
	/**
	 * The CASE term ranks a null or empty company as 2 and any other as 1, so participants without
	 * a company come after all others; ties fall back to full name, then first name.
	 */
	private final String SORT_BY_COMPANY = String.format(
			"CASE WHEN (%1$s IS NULL  or %1$s = '') THEN 2 ELSE 1 END ASC, " + "%1$s COLLATE LOCALIZED, %2$s COLLATE LOCALIZED, %3$s COLLATE LOCALIZED",
			"company", "localizedParticipantFullName",
			"localizedParticipantFirstName");

	private Mode mode = Mode.FULL;
	private GroupCriteria groupBy = GroupCriteria.NAME;

	private MenuItem menuSortName;
	private MenuItem menuSortFirstName;
	private MenuItem menuSortCompany;

	/**
	 * Must be called before the fragment is shown, because onCreateView, onActivityCreated and
	 * getCursor read these fields; returns this so it can be chained.
	 */
	public ParticipantsListFragment setData(Mode mode, int eventId, boolean isInEvent) {
		this.mode = mode;
		this.eventId = eventId;
		this.isInEvent = isInEvent;
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to run and show the sort items.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.pinned_list_activity, container, false);
		pinnedListView = (PinnedSectionListView) v.findViewById(R.id.list_view);
		pinnedListView.setEmptyView(v.findViewById(R.id.empty_view));
		// Only filter mode replaces the layout's default empty text.
		if (mode == Mode.FILTERS) {
			((TextView) v.findViewById(R.id.empty_view)).setText(getString(R.string.no_data_by_tag));
		}

		return v;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The helper is taken per use and released in finally, as getCursor does, so it is let go
		// even if the color lookup throws.
		SQLiteDataHelper dbHelper = getHelperInternal();
		try {
			listHeaderColor = LFUtils.getListHeaderColor(dbHelper, eventId);
		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		pinnedListView.setShadowColor(listHeaderColor);

		// Starts on name order to match the default groupBy and alphabetSectionizer; these three
		// must agree.
		sortOrder = SORT_BY_NAME;
		mParticipantsAdapter = new ParticipantsCursorAdapter(getActivity(), getCursor());
		sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), mParticipantsAdapter, R.layout.list_header,
				R.id.title, alphabetSectionizer, listHeaderColor, R.id.divider, false);
		pinnedListView.setAdapter(sectionAdapter);
		pinnedListView.setOnItemClickListener(onItemClickListener);

	}

	@Override
	public void onDestroyView() {
		if (mParticipantsAdapter != null) {
			// Detaches the cursor from the adapter before the view goes away.
			mParticipantsAdapter.changeCursor(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		menu.findItem(R.id.action_sort).setVisible(true);
		menuSortName = menu.findItem(R.id.action_sort_name);
		menuSortFirstName = menu.findItem(R.id.action_sort_first_name);
		menuSortCompany = menu.findItem(R.id.action_sort_company);
		// The menu can be rebuilt, so the checked item is restored from groupBy.
		switch (groupBy) {
		case NAME:
			menuSortName.setChecked(true);
			break;
		case FIRST_NAME:
			menuSortFirstName.setChecked(true);
			break;
		case COMPANY:
			menuSortCompany.setChecked(true);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sort items are handled here and return true; any other id goes to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_sort_name:
			updateGroupBy(GroupCriteria.NAME);
			break;
		case R.id.action_sort_first_name:
			updateGroupBy(GroupCriteria.FIRST_NAME);
			break;
		case R.id.action_sort_company:
			updateGroupBy(GroupCriteria.COMPANY);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Builds the query from mode, eventId, isInEvent, currentQuery and sortOrder. Only filter mode
	 * loads saved tag ids and sets subTitle; other modes pass null ids and leave subTitle as it
	 * was.
	 */
	private Cursor getCursor() {
		SQLiteDataHelper dbHelper = getHelperInternal();
		try {
			Set<Integer> savedItemsWithTagsIds = null;
			if (mode == Mode.FILTERS) {
				savedItemsWithTagsIds = dbHelper.getPreparedQueries().tagsByActionType(14,
						null, null, 0, false, Global.currentLanguage, true, true, false);
				// subTitle is null when no tag ids are saved.
				subTitle = !savedItemsWithTagsIds.isEmpty() ? getString(R.string.tags_filter_on) : null;
			}

			return dbHelper.getPreparedQueries().getParticipants(Global.currentLanguage, eventId, isInEvent,
					mode == Mode.FAVORITES, mode == Mode.FILTERS ? savedItemsWithTagsIds : null, currentQuery,
					sortOrder, COLUMNS);
		} finally {
			if (dbHelper != null)
				OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Updates the list of participants by loading a new cursor.
	 */
	public void update() {
		// Before onActivityCreated the adapter is null, so nothing reloads; a query stored by
		// updateSearch still applies when the first cursor is loaded.
		if (mParticipantsAdapter != null) {
			mParticipantsAdapter.changeCursor(getCursor());
			// Lets the section adapter recompute its headers for the new rows.
			sectionAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sets the search filter used when loading the participants and reloads
	 * the list. An empty query clears the filter.
	 * */
	public void updateSearch(String query) {
		if (!TextUtils.isEmpty(query)) {
			// For example "ann" is stored as "%ann%".
			this.currentQuery = "%" + query + "%";
		} else {
			this.currentQuery = null;
		}
		update();
	}

	public String getSubTitle() {
		return subTitle;
	}

	/**
	 * Opens the details of the clicked participant.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
			// The id is the row's _id value cast to int; the title is passed on from the host
			// activity's intent.
			Intent intent = new Intent(getActivity(), ParticipantDetailsActivity.class).putExtra("id",
					(int) id).putExtra("filter_mode", mode == Mode.FILTERS).putExtra("title",
					getActivity().getIntent().getStringExtra("title"));
			// On Jelly Bean and later the clicked row's R.id.image view is shared under the name
			// "image". The result goes to the host activity, not to this fragment.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				getActivity().startActivityForResult(intent, 10001,
						ActivityOptionsCompat.makeSceneTransitionAnimation(
								getActivity(),
								view.findViewById(R.id.image),
								"image").toBundle());
			} else {
				getActivity().startActivityForResult(intent, 10001);
			}
		}
	};

	private Sectionizer<Cursor> alphabetSectionizer = new Sectionizer<Cursor>() {
		@Override
		public String getSectionTitleForItem(Cursor c) {
			// Uppercased first character of the full name, so "dupont" gives "D"; a null or empty
			// name gives "".
			String lastName = c.getString(c.getColumnIndex("localizedParticipantFullName"));
			return TextUtils.isEmpty(lastName) ? "" : String.valueOf(lastName.charAt(0)).toUpperCase();
		}
	};

	private Sectionizer<Cursor> firstNameSectionizer = new Sectionizer<Cursor>() {
		@Override
		public String getSectionTitleForItem(Cursor c) {
			// Same rule applied to the first name.
			String lastName = c.getString(c.getColumnIndex("localizedParticipantFirstName"));
			return TextUtils.isEmpty(lastName) ? "" : String.valueOf(lastName.charAt(0)).toUpperCase();
		}
	};

	private Sectionizer<Cursor> companySectionizer = new Sectionizer<Cursor>() {
		@Override
		public String getSectionTitleForItem(Cursor c) {
			// Participants with no company share the "" section, which SORT_BY_COMPANY places
			// last.
			String company = c.getString(c.getColumnIndex("company"));
			return TextUtils.isEmpty(company) ? "" : String.valueOf(company.charAt(0)).toUpperCase();
		}
	};

	/**
	 * Does nothing when the criteria is already active, so choosing the same item again causes no
	 * reload. It uses the menu items set in onCreateOptionsMenu, so it must only run after the
	 * menu exists.
	 */
	private void updateGroupBy(GroupCriteria criteria) {
		if (groupBy != criteria) {
			groupBy = criteria;
			switch (criteria) {
			case NAME:
				menuSortName.setChecked(true);
				sortOrder = SORT_BY_NAME;
				sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), mParticipantsAdapter,
						R.layout.list_header, R.id.title, alphabetSectionizer, listHeaderColor, R.id.divider, false);
				break;
			case FIRST_NAME:
				menuSortFirstName.setChecked(true);
				sortOrder = SORT_BY_FIST_NAME;
				sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), mParticipantsAdapter,
						R.layout.list_header, R.id.title, firstNameSectionizer, listHeaderColor, R.id.divider, false);
				break;
			case COMPANY:
				menuSortCompany.setChecked(true);
				sortOrder = SORT_BY_COMPANY;
				sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), mParticipantsAdapter,
						R.layout.list_header, R.id.title, companySectionizer, listHeaderColor, R.id.divider, false);
				break;
			}
			// The new adapter is attached before update, so the reload is sectioned by the new
			// sectionizer and update notifies that adapter.
			pinnedListView.setAdapter(sectionAdapter);
			update();
		}
	}

}
