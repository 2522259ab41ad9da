/*
 * Lists the videos of one album, identified by the "id" extra, and opens a video's details when a
 * row is tapped. The title starts as the "title" extra and is replaced by the album's own title
 * when the album row exists. After a child screen reports a change, a background task reloads the
 * album. If the album still exists and is visible, the title and list are refreshed; otherwise the
 * screen sets a removed result and finishes, so the album list can refresh in turn.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.VideoGalleryItemAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.VideoAlbumModel;
import be.torlenix.congres.tasks.BaseAsyncTask;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class VideoGalleryItemsActivity extends BaseActivity {
    private VideoGalleryItemAdapter mVideoGalleryItemAdapter;
    private int mAlbumId;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra gives -1, which then matches no album row, leaving the intent title and
        // an empty list.
        mAlbumId = intent.getIntExtra("id", -1);
        title = intent.getStringExtra("title");
        SQLiteDataHelper dataHelper = getHelperInternal(this);
        try {
            // A null model means no such album, so the title from the intent is kept.
            VideoAlbumModel model = dataHelper.getVideoAlbumDAO().queryForId(mAlbumId);
            if (model != null){
                title = model.getTitle();
            }
        } finally {
            if (dataHelper != null){
                releaseHelperInternal();
            }
        }

        // setup  listview
        final ListView listView = (ListView) findViewById(R.id.list_view);
        mVideoGalleryItemAdapter = new VideoGalleryItemAdapter(this, getCursor());
        listView.setAdapter(mVideoGalleryItemAdapter);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setEmptyView(findViewById(R.id.empty_view));
        setTitle(title);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // The row id is sent as "itemId" narrowed to int for the details screen.
            startActivityForResult(new Intent(VideoGalleryItemsActivity.this, VideoGalleryDetailsActivity.class).putExtra("itemId", (int) id), 0);
        }
    };

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(final Void... params) {
                // Set on the worker thread and checked in onPostExecute before any UI change is
                // made.
                diffUpdateRun = true;
                // The helper is taken from OpenHelperManager directly and is balanced by
                // releaseHelper in finally.
                SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(VideoGalleryItemsActivity.this, SQLiteDataHelper.class);
                try {
                    final VideoAlbumModel albumItemModel = dataHelper.getVideoAlbumDAO().queryForId(mAlbumId);
                    // A hidden album is treated the same as a deleted one.
                    if (albumItemModel != null && albumItemModel.isVisible()) {
                        // The title is written on the worker thread and read in onPostExecute on
                        // the UI thread.
                        title = albumItemModel.getTitle();
                        return true;
                    } else {
                        return false;
                    }
                } finally {
                    if (dataHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                super.onPostExecute(result);
                if (diffUpdateRun){
                    if (result){
                        setTitle(title);
                        if (mVideoGalleryItemAdapter != null) {
                            mVideoGalleryItemAdapter.changeCursor(getCursor());
                        }
                    } else {
                        // Marks the result as removed so the parent's isResultRemoved check
                        // triggers its own refresh before this screen closes.
                        setResultRemoved();
                        VideoGalleryItemsActivity.this.finish();
                    }
                }
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        if (mVideoGalleryItemAdapter != null) {
            mVideoGalleryItemAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    /**
     * Queries only this album's items in the current language, with _ID supplying the ids used by
     * the click handler.
     */
    private Cursor getCursor() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            return helper.getPreparedQueries().getVideoItems(Global.currentLanguage, mAlbumId,
                BaseColumns._ID,
                "title",
                "image");
        } finally {
            if (helper != null) {
                releaseHelperInternal();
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
        return R.layout.list_activity;
    }
}
