/*
 * Shows a WebViewFragment for the URL in the "url" extra, titled by the "title" extra. Network
 * availability is checked once, at creation. Without a network, it shows a snack bar and closes
 * the screen after two seconds instead of loading anything.
 */
package be.torlenix.congres.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;

import be.torlenix.congres.R;
import be.torlenix.congres.fragments.WebViewFragment;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

public class WebViewActivity extends BaseActivity {
    /**
     * Intent extra keys that callers must use when starting this activity.
     */
    public static final String URL = "url";
    public static final String TITLE = "title";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getIntent().getStringExtra(TITLE));
        if (Network.isNetworkAvailable(this)) {
            // replace puts the fragment into the top content container from the frame container
            // layout.
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.top_content_container, new WebViewFragment().setUrl(getIntent().getStringExtra(URL)))
                .commit();
        } else {
            CancelableSnackBar.make(getView(), this, getString(R.string.network_unavailable), -1).show();
            Handler handler = new Handler();
            // The 2000 ms delay keeps the snack bar visible before the activity finishes.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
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
