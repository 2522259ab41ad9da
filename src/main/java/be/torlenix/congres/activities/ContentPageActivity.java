/*
 * Shows one content page by handing the id, title and flags from the intent to a
 * ContentPageFragment placed in top_content_container. The INFO_PAGES extra, whose key is
 * "prohibit_navigation", hides the action bar and overrides isCrossNavigationProhibited;
 * SHOW_SHARE defaults to true. Back presses go to the fragment while it reports full-screen
 * playback. When onPerformDiffUpdatedResult runs, a background query checks whether the page row
 * still exists, then either refreshes the fragment or closes the screen as removed.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.ContentPageFragment;
import be.torlenix.congres.models.mainmodels.ContentPageModel;
import be.torlenix.congres.tasks.BaseAsyncTask;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class ContentPageActivity extends BaseActivity {
    public static final String TITLE = "title";
    public static final String INFO_PAGES = "prohibit_navigation";
    public static final String SHOW_SHARE = "show_share";

    /**
     * Kept so back handling and refreshes can reach the fragment after the transaction commits.
     */
    private ContentPageFragment fragment;
    private int id;
    private boolean infoPage;
    private boolean showShare;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getExtras().getString(TITLE);

        id = getIntent().getIntExtra("id", -1);

        infoPage = getIntent().getBooleanExtra(INFO_PAGES, false);

        showShare = getIntent().getBooleanExtra(SHOW_SHARE, true);

        setTitle(title);

        // The third argument is always true here, and showShare and infoPage come straight from
        // the intent.
        fragment = new ContentPageFragment().setData(id, title, true, showShare, infoPage);

        getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, fragment).commit();

        if (infoPage) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        // Without the extra, this falls back to the superclass answer rather than a fixed value.
        return  getIntent().getBooleanExtra(INFO_PAGES, super.isCrossNavigationProhibited());
    }

    @Override
    public void onBackPressed() {
        if (fragment != null) {
            // While the fragment reports full screen, back goes to the fragment so it can leave
            // full screen instead of closing the activity.
            if (fragment.getTubeFullScreen()) {
                    fragment.onBackPressed();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new BaseAsyncTask<Boolean>() {

            @Override
            protected Boolean doInBackground(final Void... params) {
                // The flag set here is checked in onPostExecute, so the result is applied only
                // while it is still true.
                diffUpdateRun = true;
                // The helper is taken and released on the background thread itself, through
                // OpenHelperManager instead of the activity's own helper methods.
                SQLiteDataHelper helper = OpenHelperManager.getHelper(ContentPageActivity.this, SQLiteDataHelper.class);
                try {
                    List<ContentPageModel> list = helper.getContentPagesDAO().queryForEq("_id", id);
                    // True when at least one row has this _id; a null or empty list counts as
                    // removed.
                    return !(list == null || list.size() == 0);
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }

            @Override
            protected void onPostExecute(final Boolean existed) {
                super.onPostExecute(existed);
                if (diffUpdateRun) {
                    if (existed) {
                        updateContentPageFragment();
                    } else {
                        // setResultRemoved is called before finish so the caller learns that the
                        // page no longer exists.
                        setResultRemoved();
                        finish();
                    }
                }
            }
        }.execute();
    }

    private void updateContentPageFragment() {
        if (fragment != null) {
            fragment.update();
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
        return R.layout.frame_container_layout;
    }
}
