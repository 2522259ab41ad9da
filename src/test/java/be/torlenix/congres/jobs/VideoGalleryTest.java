/*
 * Opens the video gallery (module 57), taps the Keynotes album and checks that the list holds that
 * album's videos but not another album's. It then opens Closing words, presses the start button
 * and expects the expected identifier text among the shown texts after a run.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertTrue;

import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.VideoGalleryAlbumsActivity;
import be.torlenix.congres.activities.VideoGalleryDetailsActivity;
import be.torlenix.congres.activities.VideoGalleryItemsActivity;
import org.junit.Test;

/** The video gallery opens an album, a video of it, and plays that video. */
public class VideoGalleryTest extends AppTestBase {

    @Test
    public void playsAVideoOfAnAlbum() {
        VideoGalleryAlbumsActivity albums = openModule(57, VideoGalleryAlbumsActivity.class);
        // tapRow is reused from PhotoGalleryTest to tap the list row that shows this text.
        PhotoGalleryTest.tapRow(albums.findViewById(R.id.list_view), "Keynotes");

        VideoGalleryItemsActivity videos = next(VideoGalleryItemsActivity.class);
        String shown = texts(videos).toString();
        // Impression film must be absent, which shows the list is limited to the tapped album.
        assertTrue(shown, shown.contains("Last year's keynote") && !shown.contains("Impression film"));
        PhotoGalleryTest.tapRow(videos.findViewById(R.id.list_view), "Closing words");

        VideoGalleryDetailsActivity video = next(VideoGalleryDetailsActivity.class);
        video.findViewById(R.id.youtube_start).performClick();
        run(1000);
        shown = texts(video).toString();
        // The check reads all shown texts after the start click and run, not a single view.
        assertTrue(shown, shown.contains("ScMzIvxBSi4"));
    }
}
