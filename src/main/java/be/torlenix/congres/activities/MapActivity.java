/*
 * Map of one address: MapFragment marks the "latitude"/"longitude" extras; the "title" extra is
 * the screen title.
 */
package be.torlenix.congres.activities;

import android.os.Bundle;

import be.torlenix.congres.R;
import be.torlenix.congres.fragments.MapFragment;
import be.torlenix.congres.utils.ActivityUnits;

/**
 * Screen that only takes its title from the intent and places one MapFragment in the frame
 * container, keeping the standard action bar with no top image animation.
 */
public class MapActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getIntent().getStringExtra(ActivityUnits.TITLE));
        // Only on first creation: after recreation the fragment manager restores the MapFragment
        // itself, and another replace would discard it.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.top_content_container, new MapFragment())
                    .commit();
    }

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
}
