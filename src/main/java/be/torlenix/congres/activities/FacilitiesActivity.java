/*
 * Shows facilities in a tabbed pager: a full list, a floor map and, only when the device has a
 * Bluetooth adapter and the config flag is on, a nearby list. onCreate reads titles and flags
 * through a database helper that it always releases in a finally block, then builds the fragments
 * and their page titles in the same order and links the pager to the tab strip. The filter and
 * search menu items exist only for the full-list page, so the page listener, the subtitle callback
 * and the diff-update handler keep their visibility and the subtitle in step with the current
 * page. Search text reaches the full-list fragment only while the search edit frame is recorded as
 * visible.
 */
package be.torlenix.congres.activities;

import android.bluetooth.BluetoothAdapter;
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
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.fragments.FacilitiesListFragment;
import be.torlenix.congres.fragments.FloorMapFragment;
import be.torlenix.congres.interfaces.UpdateInterface;
import be.torlenix.congres.models.mainmodels.LooknFeelModel;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.SearchViewStyle;
import be.torlenix.congres.widgets.dialogs.SelectTagsDialog;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class FacilitiesActivity extends BaseActivity {

  /**
   * Intent extra; when true, onCreate selects page 1, the map, after the pager is wired.
   */
  public static final String ARG_OPEN_MAP = "open_mpa";

  private String title;
  private String filterTitle;

  private boolean isTagsAvailable;
  private boolean isNearByAvailable;

  // Page indexes in the view pager
  private final int FULL = 0;
  private final int MAP = 1;
  /**
   * This index is a real page only when isNearByAvailable holds; otherwise the pager has two
   * pages, so comparisons with NEARBY never match.
   */
  private final int NEARBY = 2;

  /**
   * Last visibility of the search edit frame seen by the layout listener. The -1 start matches no
   * View visibility constant, so updateSearch forwards nothing before the menu exists.
   */
  private int currentSearchVisibility = -1;

  private MenuItem filterItem;
  private MenuItem searchItem;

  private FacilitiesListFragment fullFragment;
  private FacilitiesListFragment nearByFragment;
  private FloorMapFragment mapFragment;
  private List<String> pageTitles = new ArrayList<>();
  private ArrayList<BaseFragment> fragments;
  private FragmentPageAdapter mFragmentPageAdapter;
  private ViewPager viewPager;
  private PagerSlidingTabStrip titles;
  private View searchEditFrame;

  @Override
  public int getContentViewId() {
    return R.layout.view_pager_activity;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The local variable shadows the field; the intent extra wins, and LFUtils supplies a title
    // only when the extra is null or empty.
    String title = getIntent().getStringExtra("title");

    SQLiteDataHelper dbHelper = getHelperInternal(this);
    try {
      if (TextUtils.isEmpty(title))
        title = LFUtils.getTitle(29, dbHelper);

      this.title = title;
      setTitle(this.title);

      this.filterTitle = ((LooknFeelModel) dbHelper.getLooknFeelDAO().queryForId(103)).getTitle();
      this.isTagsAvailable = dbHelper.getPreparedQueries().tagsIsVisible(29, 0, false, Global.currentLanguage, false);
      // getDefaultAdapter returns null on devices without Bluetooth, so the nearby tab needs both
      // hardware and the config flag.
      this.isNearByAvailable = (BluetoothAdapter.getDefaultAdapter() != null && ConfigUnits.getBoolean(dbHelper, "isFacilityNearByTabEnabled"));

      fullFragment = new FacilitiesListFragment().setMode(FacilitiesListFragment.Mode.FULL, updateSubTitleInterface);
      mapFragment = new FloorMapFragment().setData(true, true);
      fragments = new ArrayList<>();
      fragments.add(fullFragment);
      fragments.add(mapFragment);

      // List order sets the pager index and must match FULL, MAP and NEARBY and the order of
      // pageTitles below.
      if(isNearByAvailable) {
        nearByFragment = new FacilitiesListFragment().setMode(FacilitiesListFragment.Mode.NEARBY, updateSubTitleInterface);
        fragments.add(nearByFragment);
      }

      // The adapter pairs titles with fragments by index, so titles are added in the same order
      // and the third is added under the same condition.
      pageTitles.add(getString(R.string.tab_by_name));
      pageTitles.add(LFUtils.getTitle(3, dbHelper));
      if(isNearByAvailable)
        pageTitles.add(getString(R.string.tab_in_range));

      mFragmentPageAdapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles);
      viewPager = (ViewPager) findViewById(R.id.pager);
      viewPager.setAdapter(mFragmentPageAdapter);
      titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
      LFUtils.prepareTabsView(this, titles, 0);
      titles.setViewPager(viewPager);
      titles.setOnPageChangeListener(pagerListener);

      boolean openMap = getIntent().getBooleanExtra(ARG_OPEN_MAP, false);
      if (openMap)
        viewPager.setCurrentItem(1);
    } finally {
      // Every database read in onCreate happens inside the try, so the helper is released even if
      // a query throws.
      if (dbHelper != null)
        releaseHelperInternal();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.facility_activity, menu);

    filterItem = menu.findItem(R.id.action_search_tags);
    // Visibility is taken from the current page here because the menu can be built after a page is
    // already selected, for example when the map was opened through the extra.
    filterItem.setVisible(isTagsAvailable && viewPager.getCurrentItem() == 0);
    filterItem.setTitle(filterTitle);

    searchItem = menu.findItem(R.id.action_search);
    searchItem.setVisible(viewPager.getCurrentItem() == 0);

    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

    SearchViewStyle.on(searchView).
        setCursorColor( getResources().getColor(R.color.action_bar_and_top_cel) ).
        setTextColor( getResources().getColor(R.color.action_bar_and_top_cel) ).
        setHintTextColor( getResources().getColor(R.color.action_bar_and_top_cel) ).
        setCloseBtnImageResource(R.drawable.cancel_action_bar).
        setSearchHintDrawable(R.drawable.search_action_bar);

    searchView.setOnQueryTextListener(onQueryTextListener);

    MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        // Passing null clears the full list's query, subject to the visibility check in
        // updateSearch.
        updateSearch(null);
        return true;
      }
    });

    searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
    // Runs on every layout pass. When the visibility differs from the previous pass it is only
    // recorded; when it is unchanged, for example VISIBLE on two passes in a row, the progress bar
    // is hidden.
    searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      int oldVisibility = -1;
      @Override
      public void onGlobalLayout() {
        currentSearchVisibility = searchEditFrame.getVisibility();
        if( currentSearchVisibility != oldVisibility ) {
          oldVisibility = currentSearchVisibility;
        } else {
          updateProgressBarVisibility(false);
        }
      }
    });

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.action_search_tags:
        // selectTagsListener refreshes the full list when the user confirms a selection.
        new SelectTagsDialog(this, R.style.SelectTagsDialog, 29, selectTagsListener, 0, false);
        return true;
      case R.id.action_update_near_by:
        // nearByFragment is null when the nearby tab is disabled, and a refresh is requested only
        // while that tab is showing.
        if ( viewPager.getCurrentItem() == NEARBY && nearByFragment != null)
          nearByFragment.getInBeaconTags( true );
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any result that reports an updated or removed item triggers the same refresh path as a diff
    // update.
    if (isResultUpdated(data) || isResultRemoved(data))
      onPerformDiffUpdatedResult();
    else if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK && nearByFragment != null)
      nearByFragment.getInBeaconTags( true );
  }

  private SelectTagsDialog.SelectListener selectTagsListener = new SelectTagsDialog.SelectListener() {
    @Override
    public void selected() {
      if (fullFragment != null)
        fullFragment.update();
    }

    @Override
    public void cancel() { }
  };

  private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
    @Override
    public boolean onQueryTextSubmit(String query) {
      return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
      // Non-empty text passes this check even with the frame hidden, but updateSearch still drops
      // it unless the frame is visible.
      if(currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(newText))
        updateSearch(newText);
      return true;
    }
  };

  private void updateSearch(String query){
    if(currentSearchVisibility == View.VISIBLE)
      fullFragment.updateSearch(query);
  }

  private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
    @Override
    public void onPageScrollStateChanged(int state) { }
    @Override
    public void onPageSelected(int position) {
      // The subtitle comes from the full list only on its page and only when tags exist; every
      // other case clears it.
      setSubTitle((isTagsAvailable && position == FULL) ? fullFragment.getSubTitle() : null );
      if (filterItem != null)
        filterItem.setVisible(isTagsAvailable && (viewPager.getCurrentItem() == FULL));
      if(searchItem != null)
        searchItem.setVisible(viewPager.getCurrentItem() == FULL);
      // Leaving the page with search open collapses it, which fires onMenuItemActionCollapse and
      // clears the query.
      if(currentSearchVisibility == View.VISIBLE) {
        MenuItemCompat.collapseActionView(searchItem);
      }
      // Selecting the nearby tab asks its fragment for beacon tags with false, while the menu
      // action uses true.
      if(position == NEARBY && nearByFragment != null) {
        nearByFragment.getInBeaconTags( false );
        askToTurnOnBluetooth();
      }
    }
  };

  @Override protected void onPerformDiffUpdatedResult() {
    super.onPerformDiffUpdatedResult();
    if (fullFragment != null) {
      fullFragment.update();
    }
    if (mapFragment != null) {
      mapFragment.onPerformDiffUpdatedResult();
    }

    SQLiteDataHelper dbHelper = getHelperInternal(FacilitiesActivity.this);
    try {
      // Tag availability is queried again because updated data can add or remove tags, which
      // changes the filter item and the subtitle.
      isTagsAvailable = dbHelper.getPreparedQueries().tagsIsVisible( 29, 0, false, Global.currentLanguage, false);
    } finally {
      if (dbHelper != null)
        releaseHelperInternal();
    }

    // When tags disappear the subtitle is cleared, since it comes from the tag filter shown by the
    // full list.
    if (filterItem != null)
      filterItem.setVisible(isTagsAvailable && (viewPager.getCurrentItem() == FULL));
    if(!isTagsAvailable)
      setSubTitle(null);
  }

  private UpdateInterface updateSubTitleInterface = new UpdateInterface() {
    @Override
    public void update() {
      // Fragments call this when their subtitle may have changed; the same page and tag rule as in
      // onPageSelected applies.
      setSubTitle((isTagsAvailable && viewPager.getCurrentItem() == FULL) ? fullFragment.getSubTitle() : null );
    }
  };

  /**
   * Hooks for BaseActivity: the action bar stays visible, this is not a details screen, and there
   * is no top image, so the height for the action bar animation is 0.
   */
  @Override public boolean isHidingActionBar() { return false; }

  @Override public boolean isSomeDetailsActivity() { return false; }

  @Override public int getTopImageHeightForAbAnimation() { return 0; }

}
