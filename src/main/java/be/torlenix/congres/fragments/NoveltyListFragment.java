/*
 * Lists novelties from the local database, with the same mode, tag filter and search flow as the
 * news list. Two additions: the adapter is told the available novelty order before each query, and
 * the rows are sorted by sequence, then by title. The options menu keeps a name or company
 * grouping choice in groupBy and requeries when it changes. In FILTERS mode a tag panel is built
 * once in onCreateView, and its changes requery the novelties and set the host activity's
 * subtitle.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.activities.NoveltyDetailsActivity;
import be.torlenix.congres.adapters.NoveltyCursorAdapter;
import be.torlenix.congres.adapters.TagsCursorAdapter;
import be.torlenix.congres.adapters.sectionadapter.Sectionizer;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.TagModel;
import be.torlenix.congres.utils.LFUtils;

import java.util.Set;

public class NoveltyListFragment extends BaseFragment
{
	private final String[] COLUMNS = new String[] { "_id", "briefDescription", "fullDescription", "image", "favorite",
		"title", "visited", "n_sequence" };

	/**
	 * Evaluates to "n_sequence, LOWER(title) COLLATE UNICODE": sequence first, then title ignoring
	 * case.
	 */
	private final String SORT_BY_ORDER_AND_NAME = String.format("%s, LOWER(%s) COLLATE UNICODE", "n_sequence", "title");

	public enum Mode
	{
		FULL,
		FAVORITES,
		FILTERS,
		VISITED
	}

	private Mode mode = Mode.FULL;

	private enum GroupCriteria
	{
		NAME,
		COMPANY
	}

	/**
	 * Starts as NAME, which is the item checked when the menu is created.
	 */
	private GroupCriteria groupBy = GroupCriteria.NAME;

	private ListView listView, tagsList;
	private NoveltyCursorAdapter mNoveltiesAdapter;
	/**
	 * Null until onActivityCreated sets it. getCursor passes it on as the sort clause.
	 */
	private String sortOrder;
	private LinearLayout tagsContainer;
	private String subTitle, currentQuery;

	/**
	 * Kept so that updateGroupBy can check it later. The company item is only looked up locally.
	 */
	private MenuItem menuSortName;

	public NoveltyListFragment setMode(Mode mode)
	{
		this.mode = mode;
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.news_fragment, container, false);
		listView = (ListView) v.findViewById(R.id.list_view);
		listView.setEmptyView(v.findViewById(R.id.empty_view));

		if (mode == Mode.FILTERS)
			((TextView) v.findViewById(R.id.empty_view)).setText(getString(R.string.no_data_by_tag));

		SQLiteDataHelper dbHelper = getHelperInternal();
		try
		{
			// The panel is shown only in FILTERS mode when tags are visible. Otherwise tagsList
			// and tagsContainer stay null.
			if (mode == Mode.FILTERS && dbHelper.getPreparedQueries().tagsIsVisible(13, -1, false, Global.currentLanguage, false))
			{
				tagsList = (ListView) v.findViewById(R.id.search_by_tags_list);
				tagsContainer = (LinearLayout) tagsList.getParent();
				tagsContainer.setVisibility(View.VISIBLE);
				Set<Integer> tagsIds = dbHelper.getPreparedQueries().tagsByActionType(13, null, null, 0, false, Global.currentLanguage, false, false, false);
				// The tag adapter lives only in this local, which the click listener captures. No
				// field holds it, so update() never refreshes the tag list.
				final TagsCursorAdapter tagAdapter = new TagsCursorAdapter(getActivity(),
						dbHelper.getPreparedQueries().tagsByIds(13, Global.currentLanguage, tagsIds, -1, false, false, false, false, TagModel.TAGS_COLUMNS), 13, -1, false, LFUtils.getInteractiveColor(dbHelper));
				tagAdapter.setListener(tagsListener);
				tagsList.setAdapter(tagAdapter);
				tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						tagAdapter.clickOnItem(view, (int) id);
					}
				});
			}
		}
		finally
		{
			if (dbHelper != null)
			{
				releaseHelperInternal();
			}
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Must be set before getCursor, which passes sortOrder to the query.
		sortOrder = SORT_BY_ORDER_AND_NAME;
		mNoveltiesAdapter = new NoveltyCursorAdapter(getActivity(), getCursor());
		listView.setAdapter(mNoveltiesAdapter);
		listView.setOnItemClickListener(onItemClickListener);

		// The first getCursor call runs while mNoveltiesAdapter is still null, so it skips
		// setAvailableNoveltyOrder. This second query runs with the adapter set, so the order gets
		// passed.
		update();
	}

	@Override
	public void onDestroyView()
	{
		if (mNoveltiesAdapter != null)
		{
			mNoveltiesAdapter.changeCursor(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Nothing is inflated here, so both items must already be in the menu.
		menuSortName = menu.findItem(R.id.action_sort_name);
		MenuItem menuSortCompany = menu.findItem(R.id.action_sort_company);

		switch (groupBy)
		{
		case NAME:
			menuSortName.setChecked(true);
			break;
		case COMPANY:
			menuSortCompany.setChecked(true);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns true for the two sort items and leaves all other items to the superclass.
		boolean result = true;
		switch (item.getItemId())
		{
		case R.id.action_sort_name:
			updateGroupBy(GroupCriteria.NAME);
			break;
		case R.id.action_sort_company:
			updateGroupBy(GroupCriteria.COMPANY);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private Cursor getCursor()
	{
		SQLiteDataHelper dbHelper = getHelperInternal();
		try
		{
			Set<Integer> savedItemsWithTagsIds = null;
			if (mode == Mode.FILTERS)
			{
				// Same rule as in the news list: an empty saved tag set clears subTitle and
				// returns a null cursor.
				savedItemsWithTagsIds = dbHelper.getPreparedQueries().tagsByActionType(13, null, null, 0, false, Global.currentLanguage, true, true, false);
				subTitle = !savedItemsWithTagsIds.isEmpty() ? getString(R.string.tags_filter_on) : null;

				if (savedItemsWithTagsIds.isEmpty())
					return null; // TODO: return null or empty cursor
			}
			// Refreshed before every query once the adapter exists.
			if (mNoveltiesAdapter != null)
				mNoveltiesAdapter.setAvailableNoveltyOrder(dbHelper.getPreparedQueries().getAvailableNoveltyOrder(Global.currentLanguage));
			// The visited filter gets true only in VISITED mode and null otherwise. Tag ids are
			// passed only in FILTERS mode.
			return dbHelper.getPreparedQueries().getNovelties(Global.currentLanguage, mode == Mode.FAVORITES, mode == Mode.VISITED ? true : null, mode == Mode.FILTERS ? savedItemsWithTagsIds : null, currentQuery,
					sortOrder, COLUMNS);
		}
		finally
		{
			if (dbHelper != null)
			{
				releaseHelperInternal();
			}
		}
	}

	/**
	 * Does nothing until onActivityCreated creates the adapter.
	 */
	public void update()
	{
		if (mNoveltiesAdapter != null)
		{
			mNoveltiesAdapter.changeCursor(getCursor());
		}
	}

	public void updateSearch(String currentQuery)
	{
		// For example, "lamp" becomes "%lamp%". A null or empty string clears the search.
		if (!TextUtils.isEmpty(currentQuery))
			this.currentQuery = '%' + currentQuery + '%';
		else
			this.currentQuery = null;

		update();
	}

	public String getSubTitle()
	{
		return subTitle;
	}

	/**
	 * Does nothing if the choice is unchanged. Only NAME checks its item and resets sortOrder.
	 * COMPANY records the choice and requeries with the current sortOrder.
	 */
	private void updateGroupBy(final GroupCriteria criteria)
	{
		if (groupBy != criteria)
		{
			groupBy = criteria;
			switch (criteria)
			{
			case NAME:
				menuSortName.setChecked(true);
				sortOrder = SORT_BY_ORDER_AND_NAME;
				break;
			}
			update();
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Opens the details screen with the row id cast to int and the host's title. The
			// result comes back to the host activity under request code 10001.
			Intent intent = new Intent(getActivity(), NoveltyDetailsActivity.class).putExtra("id", (int) id).putExtra("title",
					getActivity().getIntent().getStringExtra("title"));

			if (Build.VERSION.SDK_INT >= 16)
				getActivity().startActivityForResult(intent, 10001,
						ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view.findViewById(R.id.image), "image").toBundle());
			else
				getActivity().startActivityForResult(intent, 10001);
		}
	};

	/**
	 * Uses the upper-cased first letter of the title as the section, so "bolt" goes under "B". An
	 * empty or null title gives "".
	 */
	private Sectionizer<Cursor> alphabetSectionizer = new Sectionizer<Cursor>()
	{
		@Override
		public String getSectionTitleForItem(Cursor c)
		{
			String lastName = c.getString(c.getColumnIndex("title"));
			return TextUtils.isEmpty(lastName) ? "" : String.valueOf(lastName.charAt(0)).toUpperCase();
		}
	};

	private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener()
	{

		// update() recomputes subTitle before it is passed to the host, which must be a
		// BaseActivity.
		@Override
		public void onChanged()
		{
			update();
			((BaseActivity) getActivity()).setSubTitle(subTitle);
		}
	};

}
