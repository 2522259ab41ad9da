// Stand-in for the YouTube player API's YouTubePlayerSupportFragment (the API is not served here):
// a support Fragment that, once its view exists, hands its listener a player which takes the video id,
// reports it loaded and playing, and shows the id in place of the video.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Unlike the YouTube API fragment, no video plays here: the developer key is ignored and
 * initialization always succeeds, with wasRestored false.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private final Player player = new Player();
    private YouTubePlayer.OnInitializedListener pendingListener;
    private TextView screen;

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        if (getView() == null) {
            pendingListener = listener;
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, player, false);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(inflater.getContext());
        screen.setGravity(Gravity.CENTER);
        screen.setBackgroundColor(0xFF000000);
        screen.setTextColor(0xFFFFFFFF);
        return screen;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pendingListener != null) {
            YouTubePlayer.OnInitializedListener listener = pendingListener;
            pendingListener = null;
            listener.onInitializationSuccess(this, player, false);
        }
    }

    /** The id of the video last loaded, or null. */
    public String getVideoId() {
        return player.videoId;
    }

    public boolean isPlaying() {
        return player.playing;
    }

    private class Player implements YouTubePlayer {

        String videoId;
        boolean playing;
        boolean fullscreen;
        OnFullscreenListener fullscreenListener;
        PlayerStateChangeListener stateListener;

        /**
         * Calls onLoading, onLoaded and onVideoStarted synchronously within this call, and never
         * calls onAdStarted or onVideoEnded; the YouTube API reports these events later, as the
         * video loads and plays.
         */
        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            if (stateListener != null) {
                stateListener.onLoading();
                stateListener.onLoaded(videoId);
            }
            playing = true;
            if (screen != null)
                screen.setText(videoId);
            if (stateListener != null)
                stateListener.onVideoStarted();
        }

        @Override
        public void pause() {
            playing = false;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            if (this.fullscreen != fullscreen) {
                this.fullscreen = fullscreen;
                if (fullscreenListener != null)
                    fullscreenListener.onFullscreen(fullscreen);
            }
        }

        /**
         * The flags are ignored here.
         */
        @Override
        public void setFullscreenControlFlags(int flags) {
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }
    }
}
