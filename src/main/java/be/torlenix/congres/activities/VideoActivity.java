/*
 * Plays the YouTube video whose id comes in the "identifier" extra, in a player that fills the
 * screen; the screen closes when the player cannot start.
 */
package be.torlenix.congres.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import be.torlenix.congres.R;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public class VideoActivity extends BaseActivity implements YouTubePlayer.OnInitializedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.top_content_container);
        YouTubePlayerSupportFragment playerFragment;
        if (restored instanceof YouTubePlayerSupportFragment) {
            playerFragment = (YouTubePlayerSupportFragment) restored;
        } else {
            playerFragment = new YouTubePlayerSupportFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.top_content_container, playerFragment)
                    .commit();
        }
        playerFragment.initialize(getString(R.string.api_key), this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        if (!wasRestored)
            youTubePlayer.loadVideo(getIntent().getStringExtra("identifier"));
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        onBackPressed();
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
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
        return R.layout.frame_container_layout;
    }
}
