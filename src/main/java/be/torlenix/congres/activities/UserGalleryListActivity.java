/*
 * My photo albums (action type 1006): the albums of the "user_id" extra. The owner can create an
 * album here and rename or delete one from its row; a tap opens the album's photos.
 */
package be.torlenix.congres.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.UserGalleryListAdapter;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.interfaces.UpdateInterface;
import be.torlenix.congres.tasks.UserGalleryTask;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.ViewUtils;

public class UserGalleryListActivity extends BaseActivity {

    private int userId;
    private boolean isCurrentUser;
    private UserGalleryListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.gallery));

        userId = getIntent().getIntExtra("user_id", -1);
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            isCurrentUser = userId == NetworkingUtils.ensureSelfUserExist(dbHelper);
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }

        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.empty_view));
        adapter = new UserGalleryListAdapter(this, getCursor(), isCurrentUser);
        adapter.setUpdateInterface(updateInterface);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) adapter.getItem(position);
                startActivityForResult(new Intent(UserGalleryListActivity.this, UserGalleryPreviewActivity.class)
                        .putExtra(UserGalleryPreviewActivity.ALBUM_ID, (int) id)
                        .putExtra("title", cursor.getString(cursor.getColumnIndex("title")))
                        .putExtra(UserGalleryPreviewActivity.ARG_CURRENT_USER, isCurrentUser), 0);
            }
        });

        View addAlbum = findViewById(R.id.add_album);
        addAlbum.setVisibility(isCurrentUser ? View.VISIBLE : View.GONE);
        addAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewAlbumDialog();
            }
        });
    }

    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            return dbHelper.getPreparedQueries().getUserAlbums(userId, "_id", "title");
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }
    }

    private UpdateInterface updateInterface = new UpdateInterface() {
        @Override
        public void update() {
            adapter.changeCursor(getCursor());
        }
    };

    private void showNewAlbumDialog() {
        TextInputLayout inputLayout = new TextInputLayout(this);
        int padding = (int) getResources().getDimension(R.dimen.base_margin);
        inputLayout.setPadding(padding, 0, padding, 0);
        final TextInputEditText editText = new TextInputEditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        ViewUtils.initEditText(editText, LFUtils.getInteractiveColor(this));
        inputLayout.addView(editText);
        new AlertDialog.Builder(this)
                .setTitle(R.string.screens_gallery_new_album)
                .setView(inputLayout)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = editText.getText().toString();
                        if (!TextUtils.isEmpty(title))
                            new UserGalleryTask(UserGalleryListActivity.this, UserGalleryTask.Type.CREATE_ALBUM, 0, title, null, true) {
                                @Override
                                protected void onPostExecute(UserGalleryTask.Result result) {
                                    super.onPostExecute(result);
                                    if (result.isSuccess())
                                        updateInterface.update();
                                }
                            }.execute();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        updateInterface.update();
    }

    @Override
    public int getContentViewId() {
        return R.layout.user_gallery_list;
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
