/*
 * Hosts the coupon list as the single page of a ViewPager whose tab strip is hidden, and refreshes
 * that list when a child screen reports a change. Refreshes go through updateFragments: the page
 * on screen is updated at once, while every other page is flagged and updated lazily when
 * pagerListener sees it selected. onActivityResult triggers this either through
 * onPerformDiffUpdatedResult or when the favorites result carries a changed flag.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.CouponsCursorAdapter;
import be.torlenix.congres.adapters.FragmentPageAdapter;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.fragments.CouponsListFragment;
import be.torlenix.congres.utils.LFUtils;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Activity that display list coupons.
 * 
 *         Class CouponsActivity.java
 * 
 */
public class CouponsActivity extends BaseActivity implements CouponsCursorAdapter.UpdateFragmentListener {

	private String title;
	private List<String> pageTitles = new ArrayList<String>();
	private FragmentPageAdapter mFragmentPageAdapter;
	private ViewPager viewPager;
	private ArrayList<BaseFragment> fragments;
	private int currentSearchVisibility = -1;

	/**
	 * Sizes the pending-update array when the activity is constructed, so it must match the number
	 * of fragments added in onCreate; each page index seen by the listener indexes this array.
	 */
	private int countOfFragments = 1;
	private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

	private PagerSlidingTabStrip titles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");

		SQLiteDataHelper dbHelper = this.getHelperInternal(this);

		try {
			if (TextUtils.isEmpty(title)) {
				title = LFUtils.getTitle(74, dbHelper);
			}
			this.title = title;
			setTitle(title);
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}

		// Starts with no page waiting for an update.
		setIsNeedUpdateFragments(false);
		fragments = new ArrayList<BaseFragment>();
		fragments.add(new CouponsListFragment().setMode(CouponsListFragment.Mode.FULL));

		pageTitles.add(getString(R.string.tab_all));

		mFragmentPageAdapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles);

		viewPager = (ViewPager) findViewById(R.id.pager);

		viewPager.setAdapter(mFragmentPageAdapter);

		titles = (PagerSlidingTabStrip) findViewById(R.id.titles);

		LFUtils.prepareTabsView(this, titles, 0);

		titles.setViewPager(viewPager);
		titles.setOnPageChangeListener(pagerListener);

		// The strip stays bound to the pager so page changes still reach pagerListener; with one
		// page it is hidden.
		this.titles.setVisibility(View.GONE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (this.isResultUpdated(data) || this.isResultRemoved(data)) {
			this.onPerformDiffUpdatedResult();
		}

		// Both the request code and the result code must be 10001 before the favorite flag is
		// read; a missing flag counts as unchanged.
		if (requestCode == 10001) {
			switch (resultCode) {
			case 10001:
				boolean isFromFavoriteActivity = data.getBooleanExtra("favorite_is_changed", false);
				if (isFromFavoriteActivity) {

					updateFragments();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean isSomeDetailsActivity() {
		return false;
	}

	@Override
	public boolean isHidingActionBar() {
		return false;
	}

	@Override
	public int getTopImageHeightForAbAnimation() {
		return 0;
	}

	@Override
	public int getContentViewId() {
		return R.layout.view_pager_activity;
	}

	private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Each flag triggers one update: it is cleared first, so selecting the page again does
			// nothing until updateFragments sets it again.
			if (isNeedUpdateFragments[position]) {
				isNeedUpdateFragments[position] = false;
				updateFragment(position);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	private void updateFragment(int position) {
		// getItem returns the fragment held in the adapter list; the cast relies on every page
		// being a CouponsListFragment.
		CouponsListFragment currentFragment = (CouponsListFragment) mFragmentPageAdapter.getItem(position);
		currentFragment.update();
	}

	private void setIsNeedUpdateFragments(boolean isNeedUpdate) {
		for (int i = 0; i < countOfFragments; i++) {
			isNeedUpdateFragments[i] = isNeedUpdate;
		}
	}

	@Override
	public void updateFragments() {
		// Flags every page, then clears and updates the current one directly; with the single
		// page, index 0 is flagged and cleared again, leaving nothing pending.
		setIsNeedUpdateFragments(true);
		int currentItem = viewPager.getCurrentItem();
		isNeedUpdateFragments[currentItem] = false;
		updateFragment(currentItem);
	}

	@Override
	protected void onPerformDiffUpdatedResult() {
		super.onPerformDiffUpdatedResult();
		// Any updated or removed result handled in onActivityResult ends in a list refresh.
		updateFragments();
	}
}
