/*
 * Twitter module (action type 8): the tweets of the source URL from the config, in
 * TwitterFeedFragment.
 */
package be.torlenix.congres.activities;

import android.os.Bundle;
import android.text.TextUtils;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.TwitterFeedFragment;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;

public class TwitterFeedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        String url;
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            setTitle(!TextUtils.isEmpty(title) ? title : LFUtils.getTitle(8, dbHelper));
            url = ConfigUnits.getString(dbHelper, "twitterUrl");
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }

        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.top_content_container, TwitterFeedFragment.newInstance(url))
                    .commit();
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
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
