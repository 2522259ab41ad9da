/*
 * Photo gallery module (action type 18): the albums with their cover image; a tap opens this
 * screen again for that album ("album_id" extra), which lists the album's photos in order, and a
 * tap on a photo shows it large.
 */
package be.torlenix.congres.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.VideoGalleryAlbumAdapter;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.dialogs.ImageDialog;

public class GalleryListActivity extends BaseActivity {

    private int albumId;
    private CursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        albumId = getIntent().getIntExtra("album_id", -1);
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            setTitle(!TextUtils.isEmpty(title) ? title : LFUtils.getTitle(18, dbHelper));
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }

        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.empty_view));
        adapter = albumId == -1 ? new VideoGalleryAlbumAdapter(this, getCursor()) : new PhotosAdapter(this, getCursor());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) adapter.getItem(position);
                if (albumId == -1)
                    startActivityForResult(new Intent(GalleryListActivity.this, GalleryListActivity.class)
                            .putExtra("album_id", (int) id)
                            .putExtra("title", cursor.getString(cursor.getColumnIndex("title"))), 0);
                else
                    new ImageDialog(GalleryListActivity.this, null, cursor.getInt(cursor.getColumnIndex("image")), null,
                            false, false, false, null, 0);
            }
        });
    }

    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (albumId == -1)
                return dbHelper.getPreparedQueries().getAlbums("_id", "title", "image");
            return dbHelper.getReadableDatabase().query("AlbumsImages", new String[]{"_id", "image"}, "album = ?",
                    new String[]{String.valueOf(albumId)}, null, null, "sequence");
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isResultUpdated(data) || isResultRemoved(data))
            onPerformDiffUpdatedResult();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        adapter.changeCursor(getCursor());
    }

    /**
     * One photo of the album per row, as wide as the screen.
     */
    private static class PhotosAdapter extends CursorAdapter {

        PhotosAdapter(Context context, Cursor c) {
            super(context, c, true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            ImageView image = new ImageView(context);
            image.setAdjustViewBounds(true);
            image.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return image;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            int imageId = cursor.getInt(cursor.getColumnIndex("image"));
            if (view.getTag() == null || (Integer) view.getTag() != imageId) {
                ((ImageView) view).setImageBitmap(null);
                AsyncImageLoader.displayImage((ImageView) view, imageId);
                view.setTag(imageId);
            }
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.list_activity;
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
