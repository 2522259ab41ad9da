/*
 * Shows speakers in a tabbed pager with an all-speakers tab, a favorites tab and, only when the
 * data helper reports tags as visible, a filter tab. Each tab is a SpeakersListFragment scoped to
 * the intent's event id, where 0 means no event. Refreshes are lazy: updateFragments refreshes the
 * visible page at once and flags the others, which refresh when they are next selected. The
 * action-bar search applies only to the page that was showing when the search field opened, and
 * changing page collapses it. After a diff update, a background check may add or remove the filter
 * tab, or leave the screen when its event no longer exists.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.FragmentPageAdapter;
import be.torlenix.congres.adapters.SpeakersCursorAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.fragments.SpeakersListFragment;
import be.torlenix.congres.tasks.BaseAsyncTask;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.SearchViewStyle;

import com.astuetz.PagerSlidingTabStrip;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the cursor adapter's UpdateFragmentListener through updateFragments.
 */
public class SpeakersActivity extends BaseActivity implements SpeakersCursorAdapter.UpdateFragmentListener
{
	
	/**
	 * Held apart from the list so its subtitle can be read and it can be removed later; stays null
	 * while tags are unavailable.
	 */
	private SpeakersListFragment filterFragment;
	
	/**
	 * Page positions, matching the order fragments are added in onCreate; FILTERS exists only
	 * while isTagsAvailable is true.
	 */
	private final int FULL        = 0;
	private final int FAVORITES   = 1;
	private final int FILTERS     = 2;
	private int eventId;
	private String title;
	private ViewPager viewPager;
	private PagerSlidingTabStrip titles;
	private List<String> pageTitles = new ArrayList<>();
	private boolean isTagsAvailable;
	
	private ArrayList<BaseFragment> fragments;
	private FragmentPageAdapter mFragmentPageAdapter;
	
	private MenuItem searchItem;
	/**
	 * Set to -1 until the layout listener first runs, then mirrors the visibility of the search
	 * edit frame; both the query and page handlers read it.
	 */
	private int currentSearchVisibility = -1;
	
	private View searchEditFrame;
	/**
	 * The page showing when the search field last became visible; only this page receives query
	 * changes.
	 */
	private int currentFragmentForSearch = 0;
	
	private int countOfFragments = 3;
	/**
	 * Indexed by page position and sized for at most three pages; true means that page must
	 * refresh when it is next selected.
	 */
	private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];
	
	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		String title  = getIntent().getStringExtra("title");
		eventId             = getIntent().getIntExtra("event_id", 0);
		
		SQLiteDataHelper dataHelper = getHelperInternal(this);
		try
		{
			// A blank title extra falls back to a title from the database.
			this.title = !TextUtils.isEmpty(title) ? title : LFUtils.getTitle(4, dataHelper);
			setTitle(this.title);
			// Decides whether the third tab exists before any fragment is built; the helper is
			// released in finally even if the query throws.
			isTagsAvailable = dataHelper.getPreparedQueries()
										.tagsIsVisible(4, eventId, eventId!=0, Global.currentLanguage, false);
		}finally
		{
			if(dataHelper!=null)
				releaseHelperInternal();
		}
		
		setIsNeedUpdateFragments(false);
		
		fragments = new ArrayList<BaseFragment>();
		// eventId != 0 is passed as the flag that the list is limited to one event.
		fragments.add(new SpeakersListFragment().setData(SpeakersListFragment.Mode.FULL, eventId, eventId!=0));
		fragments.add(new SpeakersListFragment().setData(SpeakersListFragment.Mode.FAVORITES, eventId, eventId!=0));
		
		if(isTagsAvailable)
		{
			filterFragment = new SpeakersListFragment().setData(SpeakersListFragment.Mode.FILTERS, eventId, eventId!=0);
			fragments.add(filterFragment);
		}
		
		
		pageTitles.add(getString(R.string.tab_all));
		pageTitles.add(getString(R.string.tab_favorites));
		// Titles are appended in the same order as fragments because the adapter pairs them by
		// index.
		if(isTagsAvailable)
			pageTitles.add(getString(R.string.tab_filter));
		mFragmentPageAdapter = new FragmentPageAdapter(
				getSupportFragmentManager(), fragments, pageTitles);
		
		
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(mFragmentPageAdapter);
		
		titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
		LFUtils.prepareTabsView(this,titles, eventId);
		titles.setViewPager(viewPager);
		// The strip registers itself on the pager, so page changes reach pagerListener through the
		// strip.
		titles.setOnPageChangeListener(pagerListener);

	}
	
	@Override
	public int getContentViewId()
	{
		return R.layout.view_pager_activity;
	}
	
	@Override
	public boolean isSomeDetailsActivity()
	{
		return false;
	}
	
	@Override
	public int getTopImageHeightForAbAnimation()
	{
		return 0;
	}

	
	@Override
	public boolean isHidingActionBar()
	{
		return false;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.speakers_activity, menu);
		
		searchItem = menu.findItem(R.id.action_search);
		searchItem.setVisible(true);
		
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(
				searchItem);
		
		SearchViewStyle.on(searchView)
					   .setCursorColor(getResources().getColor(R.color.action_bar_and_top_cel))
					   .setTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
					   .setHintTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
					   .setCloseBtnImageResource(R.drawable.cancel_action_bar)
					   .setSearchHintDrawable(R.drawable.search_action_bar);
		
		searchView.setOnQueryTextListener(onQueryTextListener);
		
		MenuItemCompat.setOnActionExpandListener(searchItem,
												 new MenuItemCompat.OnActionExpandListener()
												 {
													 @Override
													 public boolean onMenuItemActionExpand(MenuItem item)
													 {
														 return true; // Return true to expand action view
													 }
													 
													 @Override
													 public boolean onMenuItemActionCollapse(MenuItem item)
													 {
														 // Clears the query on the page where the search
														 // started. When the collapse comes from
														 // onPageSelected, currentSearchVisibility is still
														 // VISIBLE because no layout pass has run yet, so the
														 // original page is reset even though another page is
														 // now showing.
														 updateSearch(null, currentFragmentForSearch);
														 return true; // Return true to collapse action view
													 }
												 });
		
		searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
		// Detects opening and closing of the search field by watching the edit frame's visibility
		// on each layout pass. oldVisibility starts at -1, so the first pass always counts as a
		// change.
		searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			int oldVisibility = -1;
			
			@Override
			public void onGlobalLayout()
			{
				currentSearchVisibility = searchEditFrame.getVisibility();
				if(currentSearchVisibility!=oldVisibility)
				{
					oldVisibility = currentSearchVisibility;
					if(currentSearchVisibility==View.VISIBLE)
					{
						// Remembers the page the search belongs to.
						currentFragmentForSearch = viewPager.getCurrentItem();
					}
					else
						updateProgressBarVisibility(false);
				}
			}
		});
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any updated or removed result starts a diff refresh, in addition to the request-specific
		// handling below.
		if(isResultUpdated(data) || isResultRemoved(data))
		{
			onPerformDiffUpdatedResult();
		}
		
		switch(requestCode)
		{
			case 10001:
			{
				switch(resultCode)
				{
					case 10001:
					{
						// A changed favourite from the launched screen refreshes the lists.
						if(data.getBooleanExtra("favorite_is_changed", false))
							updateFragments();
					}
					break;
				}
			}
		}
	}
	
	private void updateFragment(int fragment)
	{
		// The cast to SpeakersListFragment assumes every page in the adapter is a speakers list.
		FragmentPageAdapter adapter = (FragmentPageAdapter) viewPager.getAdapter();
		((SpeakersListFragment) adapter.getItem(fragment)).update();
	}
	
	private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		
		}
		
		@Override
		public void onPageScrollStateChanged(int state)
		{
		}
		
		@Override
		public void onPageSelected(int position)
		{
			// On the filter page the subtitle comes from the filter fragment; on any other page it
			// is cleared.
			if(isTagsAvailable)
				setSubTitle(position==FILTERS ? filterFragment.getSubTitle() : null);
			// The flag is cleared before refreshing, so a page refreshes once per pending update.
			if(isNeedUpdateFragments[position])
			{
					isNeedUpdateFragments[position] = false;
				updateFragment(position);
			}
			
			// Collapsing triggers the collapse listener, which resets the query on the page that
			// was searched.
			if(currentSearchVisibility==View.VISIBLE)
				MenuItemCompat.collapseActionView(searchItem);
		}
	};
	
	private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener()
	{
		@Override
		public boolean onQueryTextSubmit(String s)
		{
			return false;
		}
		
		@Override
		public boolean onQueryTextChange(String s)
		{
			// Non-empty text is forwarded even before visibility is recorded, but updateSearch
			// still drops it unless the field is visible.
			if(currentSearchVisibility==View.VISIBLE || !TextUtils.isEmpty(s))
			{
				// updateSearch only applies the query if the current fragment is
				// the one that was displayed when the search view was expanded

				updateSearch(s, viewPager.getCurrentItem());
			}
			return true;
		}
	};
	
	private void updateSearch(String s, int position)
	{
		// For example, if the search opened on page 1, typing while page 1 shows filters page 1;
		// if page 0 shows, nothing happens.
		if(currentSearchVisibility==View.VISIBLE && position==currentFragmentForSearch)
		{
			FragmentPageAdapter adapter = (FragmentPageAdapter) viewPager.getAdapter();
			((SpeakersListFragment) adapter.getItem(position)).updateSearch(s);
		}
	}
	
	private void setIsNeedUpdateFragments(boolean isNeedUpdate)
	{
		for(int i=0; i<countOfFragments; i++)
			isNeedUpdateFragments[i] = isNeedUpdate;
	}
	
	@Override
	public void updateFragments()
	{
		// With page 1 showing, the flags become [true, false, true] and page 1 refreshes right
		// away; pages 0 and 2 refresh when selected.
		setIsNeedUpdateFragments(true);
		isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
		updateFragment(viewPager.getCurrentItem());
	}
	
	@Override
	protected void onPerformDiffUpdatedResult()
	{
		super.onPerformDiffUpdatedResult();
		
		new BaseAsyncTask<Boolean>(){

			@Override
			protected Boolean doInBackground(Void... params)
			{
				// Marks a diff refresh as running; onPostExecute acts only while this is true.
				diffUpdateRun = true;
				SQLiteDataHelper helper = OpenHelperManager.getHelper(SpeakersActivity.this, SQLiteDataHelper.class);
				try
				{
					// Availability is checked only when the screen is scoped to one event.
					if(eventId!=0)
					{
						boolean isEventAvailable = helper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId);
						if(!isEventAvailable)
							return null;
					}
					// A null return means the event is gone; otherwise the result is the current
					// tag visibility.
					return helper.getPreparedQueries()
							   .tagsIsVisible(4, eventId, eventId!=0, Global.currentLanguage, false);
				}finally
				{
					if(helper!=null)
						releaseHelperInternal();
				}
			}
			
			@Override
			protected void onPostExecute(Boolean tagsIsAvailable)
			{
				super.onPostExecute(tagsIsAvailable);
				if(diffUpdateRun)
				{
					if(tagsIsAvailable == null)
					{
						Bundle bundle = new Bundle();
						bundle.putBoolean("clear_top_flag", true);
						// Leaves this screen for another module with the clear-top flag, because
						// the shown event no longer exists.
						ActivityUnits.goToModuleByActionType(27, SpeakersActivity.this, "", bundle);
					}
					else
					{
						if(tagsIsAvailable!=isTagsAvailable)
						{
							if(tagsIsAvailable)
							{
								filterFragment = null;
								// The new fragment is appended last, so it lands at position 2,
								// matching FILTERS.
								filterFragment = new SpeakersListFragment().setData(SpeakersListFragment.Mode.FILTERS, eventId, eventId!=0);
								fragments.add(filterFragment);
								pageTitles.add(getString(R.string.tab_filter));
							}else
							{
								fragments.remove(filterFragment);
								// Removes the fragment by reference and the first title equal to
								// the filter tab string.
								pageTitles.remove(getString(R.string.tab_filter));
							}
							isTagsAvailable = tagsIsAvailable;
							// Both the strip and the adapter are notified so the tab count matches
							// the fragment list.
							titles.notifyDataSetChanged();
							mFragmentPageAdapter.notifyDataSetChanged();
						}
						
						// Every page is refreshed whenever the event still exists, whether or not
						// the tabs changed.
						updateFragments();
					}
				}
			}
		}.execute();
	}
}
