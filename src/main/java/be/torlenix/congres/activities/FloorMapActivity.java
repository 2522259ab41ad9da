/*
 * Floor map module (action type 3), also opened from detail screens with the "booths" extra
 * naming the locations to highlight. The map itself is FloorMapFragment; a new intent reaching
 * this screen is handed to it so the floor of the new locations is shown.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.os.Bundle;

import be.torlenix.congres.R;
import be.torlenix.congres.fragments.FloorMapFragment;

public class FloorMapActivity extends BaseActivity {

    private FloorMapFragment mapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mapFragment = new FloorMapFragment().setData(false, false);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.top_content_container, mapFragment)
                .commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mapFragment.onNewIntent(intent);
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        mapFragment.onPerformDiffUpdatedResult();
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
