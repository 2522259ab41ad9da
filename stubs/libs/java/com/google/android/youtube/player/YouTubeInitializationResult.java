// Stand-in for the YouTube player API's YouTubeInitializationResult (the API is not served here);
// the stand-in player always starts, so only success exists.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS
}
