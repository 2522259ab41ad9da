/*
 * Lists news from the local database in a ListView, in one of three modes. getCursor builds the
 * query from the mode, the saved tag ids (FILTERS only) and the search pattern. update swaps the
 * new cursor into the adapter. In FILTERS mode a tag list is shown above the news: its changes
 * requery the news and push the subtitle that getCursor computed to the host activity.
 * onDestroyView detaches the cursor when the view goes away.
 */
package be.torlenix.congres.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.activities.NewsDetailsActivity;
import be.torlenix.congres.adapters.NewsCursorAdapter;
import be.torlenix.congres.adapters.TagsCursorAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.TagModel;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;

import java.util.Set;

public class NewsListFragment extends BaseFragment
{
	/**
	 * The projection passed to getNews. "_id" supplies the row id that the item click handler
	 * sends to the details screen.
	 */
	private final String[] COLUMNS = new String[] { "_id", "localizedNewsTitle", "localizedNewsBriefDescription", "localizedNewsFullDescription", "date_column", "image", "favorite" };

	public enum Mode
	{
		FULL,
		FAVORITE,
		FILTERS
	}

	/**
	 * Must be set through setMode before the view is created, because onCreateView picks the empty
	 * text and the tag panel from it.
	 */
	private Mode mode = Mode.FULL;

	private ListView listView, tagsList;
	private NewsCursorAdapter mNewsAdapter;
	private TagsCursorAdapter mTagsAdapter;
	private LinearLayout tagsContainer;

	private String subTitle, currentQuery;
	
	/**
	 * Returns this so the call can be chained right after construction.
	 */
	public NewsListFragment setMode(Mode mode)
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
			// The tag panel exists only in FILTERS mode when tags are visible. Otherwise tagsList,
			// tagsContainer and mTagsAdapter stay null, which update() checks before refreshing
			// tags.
			if (mode == Mode.FILTERS && dbHelper.getPreparedQueries().tagsIsVisible(5, 0, false, Global.currentLanguage, false))
			{
				tagsList = (ListView) v.findViewById(R.id.search_by_tags_list);
				// The tag list's parent is taken as the container that gets shown.
				tagsContainer = (LinearLayout) tagsList.getParent();
				tagsContainer.setVisibility(View.VISIBLE);
				mTagsAdapter = new TagsCursorAdapter(getActivity(), getTagsCursor(dbHelper), 5, -1, false, LFUtils.getInteractiveColor(dbHelper));
				mTagsAdapter.setListener(tagsListener);
				tagsList.setAdapter(mTagsAdapter);
				tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						// Tag row clicks are passed to the adapter with the row id cast to int.
						mTagsAdapter.clickOnItem(view, (int) id);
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
		// In FILTERS mode with no saved tags getCursor returns null, so the list starts empty and
		// the empty view shows the no-data-by-tag text.
		mNewsAdapter = new NewsCursorAdapter(getActivity(), getCursor());
		listView.setAdapter(mNewsAdapter);
		listView.setOnItemClickListener(onItemClickListener);
	}

	@Override
	public void onDestroyView()
	{
		if (mNewsAdapter != null)
		{
			// Detaches the cursor before the list view is destroyed.
			mNewsAdapter.changeCursor(null);
		}
		super.onDestroyView();
	}

	private Cursor getCursor()
	{
		SQLiteDataHelper dbHelper = getHelperInternal();
		try
		{
			Set<Integer> savedItemsWithTagsIds = null;
			if (mode == Mode.FILTERS)
			{
				// subTitle is set here as a side effect, so every requery also refreshes the text
				// returned by getSubTitle. An empty tag set clears the subtitle and gives a null
				// cursor, not a query.
				savedItemsWithTagsIds = dbHelper.getPreparedQueries().tagsByActionType(5, null, null, 0, false, Global.currentLanguage, true, true, false);
				subTitle = !savedItemsWithTagsIds.isEmpty() ? getString(R.string.tags_filter_on) : null;

				if (savedItemsWithTagsIds.isEmpty())
					return null; // TODO: return null or empty cursor
			}

			// The favorites flag is true only in FAVORITE mode, and tag ids are passed only in
			// FILTERS mode. A null currentQuery applies no text search.
			return dbHelper.getPreparedQueries().getNews(5, mode == Mode.FAVORITE, true, ConfigUnits.getBoolean(dbHelper, "personalNewsEnabled"),
					Global.currentLanguage, mode == Mode.FILTERS ? savedItemsWithTagsIds : null, currentQuery, COLUMNS);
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
	 * Loads the tag ids first, then their rows. The caller owns dbHelper and releases it.
	 */
	private Cursor getTagsCursor(SQLiteDataHelper dbHelper)
	{
		Set<Integer> tagsIds = dbHelper.getPreparedQueries().tagsByActionType(5, null, null, 0, false, Global.currentLanguage, false, false, false);
		return dbHelper.getPreparedQueries().tagsByIds(5, Global.currentLanguage, tagsIds, -1, false, false, false, false, TagModel.TAGS_COLUMNS);
	}
	
	/**
	 * Does nothing before onActivityCreated creates the adapter. The tag list is refreshed only in
	 * FILTERS mode, and only when its panel was built.
	 */
	public void update()
	{
		if (mNewsAdapter != null)
		{
			mNewsAdapter.changeCursor(getCursor());
			if (mode == Mode.FILTERS)
			{
				SQLiteDataHelper dbHelper = getHelperInternal();
				try
				{
					if (mTagsAdapter != null && dbHelper.getPreparedQueries().tagsIsVisible(5, 0, false, Global.currentLanguage, false))
						mTagsAdapter.changeCursor(getTagsCursor(dbHelper));
				}
				finally
				{
					if (dbHelper != null)
					{
						releaseHelperInternal();
					}
				}
			}
		}
	}

	/**
	 * Wraps the text in % wildcards, so "expo" becomes "%expo%". A null or empty string clears the
	 * search.
	 */
	public void updateSearch(String currentQuery)
	{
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
	 * Request code 10001 is sent through the host activity, so the activity gets the result.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Intent intent = new Intent(getActivity(), NewsDetailsActivity.class).putExtra("id", (int) id)
					.putExtra("filter_mode", mode == Mode.FILTERS)
					.putExtra("title", getActivity().getIntent().getStringExtra("title"));

			// From API 16 the image view is passed as a shared element named "image". Older
			// versions start the activity without options.
			if (Build.VERSION.SDK_INT >= 16)
				getActivity().startActivityForResult(intent, 10001,
						ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view.findViewById(R.id.image), "image").toBundle());
			else
				getActivity().startActivityForResult(intent, 10001);
		}
	};

	/**
	 * update() runs first so getCursor recomputes subTitle before it is pushed. The cast requires
	 * the host to be a BaseActivity.
	 */
	private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener()
	{

		@Override
		public void onChanged()
		{
			update();
			((BaseActivity) getActivity()).setSubTitle(subTitle);
		}
	};

}
