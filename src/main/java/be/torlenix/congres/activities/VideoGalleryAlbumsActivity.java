/*
 * Lists the video albums for the current language and opens an album's item list when a row is
 * tapped. The title comes from the "title" extra, or from LFUtils when the extra is empty. When a
 * child screen reports an update or a removal, the list is requeried. The adapter owns its cursor:
 * each new cursor goes in through changeCursor, and onDestroy passes null to close the last one.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.VideoGalleryAlbumAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.LFUtils;

public class VideoGalleryAlbumsActivity extends BaseActivity {
    private VideoGalleryAlbumAdapter mVideoGalleryAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dataHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)){
                // Used only when the intent brought no title.
                title = LFUtils.getTitle(57, dataHelper);
            }
            setTitle(title);
        } finally {
            if (dataHelper != null){
                releaseHelperInternal();
            }
        }

        // setup  listview
        ListView listView = (ListView) findViewById(R.id.list_view);
        mVideoGalleryAdapter = new VideoGalleryAlbumAdapter(this, getCursor());
        listView.setAdapter(mVideoGalleryAdapter);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setEmptyView(findViewById(R.id.empty_view));
    }

    /**
     * The helper is released right after the query, while the returned cursor goes to the adapter.
     * The _ID column supplies the row id that onItemClick passes on.
     */
    private Cursor getCursor() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            return helper.getPreparedQueries()
                    .getVideoAlbums(Global.currentLanguage, BaseColumns._ID, "title", "image");
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    public boolean onCreateOptionsMenu (final Menu menu) {
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // The row id is narrowed to int because the items screen reads the "id" extra with
            // getIntExtra.
            startActivityForResult(new Intent(VideoGalleryAlbumsActivity.this, VideoGalleryItemsActivity.class).putExtra("id", (int) id), 0);
        }
    };

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        if (mVideoGalleryAdapter != null){
            // changeCursor swaps in the fresh query and closes the previous cursor.
            mVideoGalleryAdapter.changeCursor(this.getCursor());
        }
    }

    @Override
    protected void onDestroy() {
        // Passing null closes the current cursor before the activity goes away.
        if (mVideoGalleryAdapter != null){
            mVideoGalleryAdapter.changeCursor(null);
        }
        super.onDestroy();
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
