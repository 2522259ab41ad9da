/*
 * One video of the video gallery: its title and its YouTube player, found by the "itemId" extra.
 */
package be.torlenix.congres.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.VideoItemModel;

public class VideoGalleryDetailsActivity extends DetailsYouTubeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SQLiteDataHelper dataHelper = getHelperInternal(this);
        try {
            VideoItemModel model = dataHelper.getVideoItemDAO().queryForId(getIntent().getIntExtra("itemId", -1));
            if (model == null) {
                finish();
                return;
            }
            setTitle(model.getTitle());
            String video = !TextUtils.isEmpty(model.getLink()) ? model.getLink() : model.getIdentifier();
            if (!TextUtils.isEmpty(video)) {
                ViewGroup itemsContainer = (ViewGroup) findViewById(R.id.items_container);
                itemsContainer.addView(LayoutInflater.from(this).inflate(R.layout.youtube, itemsContainer, false));
                instantiateYoutube(video);
            }
        } finally {
            if (dataHelper != null)
                releaseHelperInternal();
        }
    }

    @Override
    protected int getYoutubeStartButtonId() {
        return R.id.youtube_start;
    }

    @Override
    protected int getYoutubePreviewImageId() {
        return R.id.youtube_preview;
    }

    @Override
    protected int getYoutubeFrameContainerId() {
        return R.id.youtube_frame_container;
    }

    @Override
    protected int getMainScrollId() {
        return R.id.scroll;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return true;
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
        return R.layout.video_gallery_details;
    }
}
