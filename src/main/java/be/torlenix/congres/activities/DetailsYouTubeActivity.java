/*
 * Base for detail screens that embed a YouTube video: subclasses supply the view ids, and
 * instantiateYoutube shows a preview image with a start button in a container sized to the window.
 * Tapping start hides the preview, creates a player fragment and initializes it with this activity
 * as listener; onInitializationSuccess then attaches fullscreen and playback listeners and loads
 * the video. tubePlayer, tubeFullScreen and the two hide flags are shared between these callbacks
 * and onBackPressed to decide when the player is torn down and the preview restored. hideYoutube
 * removes the player and its container altogether.
 */
package be.torlenix.congres.activities;

import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import be.torlenix.congres.R;
import be.torlenix.congres.utils.ImageUtils;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class DetailsYouTubeActivity extends BaseActivity implements YouTubePlayer.OnInitializedListener {
	/**
	 * Format template for the preview image; its one placeholder receives the video id with any
	 * query part cut off.
	 */
	public static final String PREVIEW_MAX = "http://img.youtube.com/vi/%s/maxresdefault.jpg";

	private YouTubePlayerSupportFragment youTubePlayerFragmentSet;
	private View youtubeStartButton;
	private ImageView youtubePreview;

	private String mTubeLink;
	private YouTubePlayer tubePlayer;
	private boolean tubeFullScreen;
	/**
	 * Set when the video ends in fullscreen with auto-hide on, so the player is removed only after
	 * fullscreen has been left.
	 */
	private boolean hidePlayerAfterReturnFromFullscreen;
	/**
	 * True when the link carries rel=0; the player is then removed when the video finishes.
	 */
	private boolean hideTubePlayerAtTheEnd;
	
	private ScrollView vMainScroll;

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
		// On failure the fragment is dropped and the preview with its start button returns, so the
		// user can tap start again.
		getSupportFragmentManager().beginTransaction().remove(youTubePlayerFragmentSet).commit();
		((View) youtubeStartButton.getParent()).setVisibility(View.VISIBLE);
		youtubePreview.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// In fullscreen, Back pauses and leaves fullscreen instead of closing the screen.
		if (tubeFullScreen) {
			tubePlayer.pause();
			tubePlayer.setFullscreen(false);
			tubeFullScreen = false;
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Youtube initalized callback.
	 * 
	 * @see YouTubePlayer.OnInitializedListener#onInitializationSuccess(YouTubePlayer.Provider,
	 *      com.google.android.youtube.player.YouTubePlayer, boolean)
	 */
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
		if (vMainScroll == null) {
			vMainScroll = (ScrollView) findViewById(getMainScrollId());

		}
		// A restored player keeps its earlier setup, so listeners and the video are set up only on
		// a fresh initialization; the scroll view is looked up once either way.
		if (!wasRestored) {
			tubePlayer = youTubePlayer;
			tubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
				@Override
				public void onFullscreen(boolean isFullscreen) {
					tubeFullScreen = isFullscreen;
					if (!isFullscreen) {
						// Leaving fullscreen rebuilds the layout; this one-shot listener scrolls
						// to the bottom on the next layout pass and then removes itself so later
						// layouts are untouched.
						vMainScroll.getViewTreeObserver().addOnGlobalLayoutListener(
								new ViewTreeObserver.OnGlobalLayoutListener() {
									@Override
									public void onGlobalLayout() {
										vMainScroll.fullScroll(ScrollView.FOCUS_DOWN);
										vMainScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
									}
								});

						if (hidePlayerAfterReturnFromFullscreen) {
							hideYoutubePlayer();
						}
					}
				}
			});
			tubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
				@Override
				public void onLoading() {

				}

				@Override
				public void onLoaded(String videoId) {
				}

				@Override
				public void onAdStarted() {
				}

				@Override
				public void onVideoStarted() {
					// A new playback cancels a hide still pending from an earlier ended video.
					hidePlayerAfterReturnFromFullscreen = false;
				}

				@Override
				public void onVideoEnded() {
					if (hideTubePlayerAtTheEnd) {
						if (!tubeFullScreen) {
							hideYoutubePlayer();
						} else {
							// In fullscreen the player is not removed directly: fullscreen is
							// exited first and onFullscreen then hides it through the flag.
							tubePlayer.setFullscreen(false);
							hidePlayerAfterReturnFromFullscreen = true;
						}
					}
				}

				@Override
				public void onError(YouTubePlayer.ErrorReason errorReason) {
				}
			});

			tubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);
			String tubeId = getYouTubeId(Uri.parse(mTubeLink));
			// Example: a link ending in /abc?rel=0 gives id abc?rel=0, so i is 3, auto-hide is on
			// and abc is loaded; a link with v=abc&rel=0 gives id abc, i is -1, and the rel query
			// parameter turns auto-hide on.
			int i = tubeId.indexOf('?');
			hideTubePlayerAtTheEnd = (i >= 0 && tubeId.toLowerCase().contains("rel=0"))
					|| "0".equals(Uri.parse(mTubeLink).getQueryParameter("rel"));
			tubePlayer.loadVideo(i >= 0 ? tubeId.substring(0, i) : tubeId);
		}
	}

	private String getYouTubeId(Uri videoUri) {
		// Uses the v query parameter when present; otherwise the last piece after splitting on
		// slashes, which may still hold a query such as ?rel=0 that callers cut off at the first
		// question mark.
		String youTubeId = videoUri.getQueryParameter("v");
		if (youTubeId == null) {
			String[] tmp = videoUri.toString().split("/");
			youTubeId = tmp[tmp.length - 1];
		}
		return youTubeId;
	}

	private void hideYoutubePlayer() {
		// A null player means nothing is shown, so repeated calls do nothing.
		if (tubePlayer != null) {
			getSupportFragmentManager().beginTransaction().remove(youTubePlayerFragmentSet).commit();
			((View) youtubeStartButton.getParent()).setVisibility(View.VISIBLE);
			youtubePreview.setVisibility(View.VISIBLE);
			tubePlayer = null;
		}
	}

	protected abstract int getMainScrollId();

	protected abstract int getYoutubePreviewImageId();

	protected abstract int getYoutubeFrameContainerId();

	protected abstract int getYoutubeStartButtonId();

	public void instantiateYoutube(String videoLink) {
		// A null or empty link is rejected before any view is touched.
		if (TextUtils.isEmpty(videoLink))
			throw new IllegalArgumentException("Youtube link can not be empty");
		mTubeLink = videoLink;

		String tubeId = getYouTubeId(Uri.parse(mTubeLink));
		int i = tubeId.indexOf('?');

		youtubePreview = (ImageView) findViewById(getYoutubePreviewImageId());
		ImageLoader.getInstance().displayImage(String.format(PREVIEW_MAX, i >= 0 ? tubeId.substring(0, i) : tubeId),
				youtubePreview);

		int margin = (int) getResources().getDimension(R.dimen.youtube_margin);
		// The container spans the window width minus one margin on each side.
		int width = (int) (ImageUtils.getXWindowSize(this) - 2 * margin);
		// Height is a fixed fraction of the width; for example a width of 580 px gives a height of
		// 326 px.
		int height = (int) (0.5620689655172414 * width);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.setMargins(margin, margin, margin, margin);
		ViewGroup vYtContainer = (ViewGroup) findViewById(getYoutubeFrameContainerId());
		vYtContainer.setLayoutParams(params);
		vYtContainer.setVisibility(View.VISIBLE);

		((GradientDrawable) findViewById(R.id.youtube_start_background).getBackground())
				.setColor(getActionBarBgColor());

		youtubeStartButton = findViewById(getYoutubeStartButtonId());
		((View) youtubeStartButton.getParent())
				.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		youtubeStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps while a player exists are ignored, so at most one player fragment is
				// created at a time.
				if (tubePlayer == null) {
					((View) youtubeStartButton.getParent()).setVisibility(View.GONE);
					youtubePreview.setVisibility(View.GONE);

					youTubePlayerFragmentSet = new YouTubePlayerSupportFragment();
					youTubePlayerFragmentSet.initialize(getString(R.string.api_key), DetailsYouTubeActivity.this);
					getSupportFragmentManager().beginTransaction()
							.replace(getYoutubeFrameContainerId(), youTubePlayerFragmentSet).commit();
				}
			}
		});
	}

	protected void hideYoutube() {
		hideYoutubePlayer();
		findViewById(getYoutubeFrameContainerId()).setVisibility(View.GONE);
		// The link is cleared together with the player and its container.
		mTubeLink = null;
	}
}
