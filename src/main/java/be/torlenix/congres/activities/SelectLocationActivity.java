/*
 * Hosts SelectLocationFragment and returns the chosen location id to the caller. The fragment
 * reports a choice through onLocationSelected, which puts the id into the result intent under
 * LOCATION_ID_RESULT and finishes with RESULT_OK. Pressing back, or being stopped without already
 * finishing, returns RESULT_CANCELED instead.
 */
package be.torlenix.congres.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import be.torlenix.congres.R;
import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.fragments.SelectLocationFragment;

/**
 * Activity for selecting location and return selected location id
 */
public class SelectLocationActivity extends BaseActivity implements SelectLocationFragment.LocationSelectionListener{
	
	public static final String LOCATION_IDS = "location_ids";
	public static final String LOCATION_ID_RESULT = "selected_location_id";

	@Override
	public int getContentViewId() {
		return R.layout.frame_container_layout;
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
	public boolean isCrossNavigationProhibited() {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(getString(R.string.header_stands));
		// Replacing rather than adding keeps a single location fragment in the container.
		getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, new SelectLocationFragment()).commit();
	}
	
	@Override
	public void onBackPressed() {
		// The result is set before the back handling finishes the activity, so the caller receives
		// the cancel result.
		setResult(Activity.RESULT_CANCELED, getResultIntent());
		
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Leaving the screen without a choice closes it with a cancel result instead of leaving it
		// stopped in the background.
		if (!isFinishing()) {
			setResult(Activity.RESULT_CANCELED, getResultIntent());
			finish();
		}
	}

	/**************** SelectLocationFragment.LocationSelectionListener ******************/
	@Override
	public void onLocationSelected(int locationId) {
		Intent data = getResultIntent();
		// A fresh intent is used when the base class supplies none, so the location id always has
		// an intent to travel in.
		if (data == null)
			data = new Intent();
		data.putExtra(LOCATION_ID_RESULT, locationId);
		setResult(Activity.RESULT_OK, data);
		
		finish();
	}
	
	
	@Override
	protected void onPerformDiffUpdatedResult() {
		super.onPerformDiffUpdatedResult();
		
		// After a data update the hosted fragment is asked to refresh its list of locations.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.top_content_container);
		if (f != null && f instanceof BaseFragment) {
			((SelectLocationFragment) f).update();
		}
	}
}
