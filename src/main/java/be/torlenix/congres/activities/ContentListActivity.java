/*
 * Hosts one ContentListFragment, configured by the ACTION_TYPE intent extra, in
 * top_content_container. The title comes from the "title" extra, or else from LFUtils.getTitle for
 * the same action type through a database helper that is released in a finally block. Updated or
 * removed results from child screens make the hosted fragment reload through update().
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.ContentListFragment;
import be.torlenix.congres.utils.LFUtils;

public class ContentListActivity extends BaseActivity {


    /**
     * Missing from the intent, the action type defaults to -1, and that value goes to both the
     * title lookup and the fragment.
     */
    public static final String ACTION_TYPE = "action_type";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");

        SQLiteDataHelper helper = getHelperInternal(this);

        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(getIntent().getIntExtra(ACTION_TYPE, -1), helper);
            }

        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        setTitle(title);

        ContentListFragment fragment = new ContentListFragment().setData(getIntent().getIntExtra(ACTION_TYPE, -1), true);

        // replace() swaps out any fragment already in the container instead of stacking a second
        // list.
        getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, fragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Here the superclass runs first, and the refresh follows only for updated or removed
        // results.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // The fragment is found by its container id, not through a stored reference; the
        // instanceof check guards the cast.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.top_content_container);
        if (fragment != null && fragment instanceof ContentListFragment) {
            ((ContentListFragment) fragment).update();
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
