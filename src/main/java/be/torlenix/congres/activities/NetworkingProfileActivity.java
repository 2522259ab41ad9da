/*
 * Shows one networking profile through a NetworkingProfileFragment. The user id comes from the
 * intent, or from the self user when the id extra is absent. Results from child screens either
 * trigger a background check that the user still exists, or forward a removal directly. On back,
 * the activity reports under result code 10001 whether the fragment changed a favorite, which
 * NewsActivity reads.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.NetworkingProfileFragment;
import be.torlenix.congres.tasks.BaseAsyncTask;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class NetworkingProfileActivity extends BaseActivity {

    public static final String ARG_USER_ID = "user_id";
    /**
     * Holds -1 until onCreate reads the intent. Every later step, including the existence check,
     * reads it.
     */
    private int currentUserId = -1;
    private NetworkingProfileFragment fragment;
    /**
     * Set when an existence check starts and cleared by onBackPressed, so a check that ends after
     * back is pressed neither refreshes nor finishes.
     */
    private boolean diffUpdateRun = false;

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentUserId = getIntent().getIntExtra(ARG_USER_ID, -1);
        SQLiteDataHelper dbHelper = null;
        try {
            dbHelper = getHelperInternal(this);
            String title = getIntent().getStringExtra("title");
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(62, dbHelper);
            }
            setTitle(title);

            // The check uses hasExtra rather than -1, so an explicit id of -1 is kept and only a
            // missing extra falls back to the self user.
            if (!getIntent().hasExtra(ARG_USER_ID)) {
                currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
            }

        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        // The fragment gets its user id before the transaction is committed, after the helper has
        // already been released.
        fragment = new NetworkingProfileFragment();
        fragment.setUserId(currentUserId);
        getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, fragment).commit();
    }

    private void updateFragment() {
        if (fragment != null) {
            fragment.update();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An updated result triggers the existence check. A removed result is passed up at once
        // and this screen closes.
        if (isResultUpdated(data)) {
            onPerformDiffUpdatedResult();
        } else if (isResultRemoved(data)) {
            setResultRemoved();
            finish();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean success = false;
                diffUpdateRun = true;
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(NetworkingProfileActivity.this, SQLiteDataHelper.class);
                try {
                    // Example: if a data update deleted user 42, queryForId(42) returns null and
                    // the result is false.
                    if (dbHelper.getMMUserDAO().queryForId(currentUserId) == null) {
                        return false;
                    }
                    success = true;
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // A true result refreshes the fragment. A false result marks the profile removed
                // for the caller and closes.
                if (diffUpdateRun) {
                    if (result) {
                        updateFragment();
                    } else {
                        setResultRemoved();
                        finish();
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {
        diffUpdateRun = false;
        if (fragment != null) {
            // Any result intent already set is reused, so earlier updated or removed markers
            // travel back together with the favorite flag.
            Intent data = getResultIntent();
            if (data == null) {
                data = new Intent();
            }
            data.putExtra("favorite_is_changed", fragment.isFavoriteChanged());
            setResult(10001, data);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        // Reports 0 until the fragment exists, then the fragment's header height.
        return fragment != null ? fragment.getHeaderHeight() : 0;
    }

    @Override
    public boolean isHidingActionBar() {
        return true;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }
}
