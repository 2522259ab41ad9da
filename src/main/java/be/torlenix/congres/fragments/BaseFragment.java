/*
 * Abstract base for the app's fragments. Once attached it keeps the host as a BaseActivity and
 * offers no-op hooks that subclasses may override for back handling, refresh and visibility. It
 * also wraps OpenHelperManager, so each getHelperInternal call should be paired with
 * releaseHelperInternal.
 */
package be.torlenix.congres.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.ViewUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public abstract class BaseFragment extends Fragment {

    protected BaseActivity activity;

    protected void hideKeyboard() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.hideSoftKeyboard(getActivity());
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the host is not a BaseActivity; until this runs,
        // activity is null, so hideKeyboard and setTitle must not be called before attachment.
        this.activity = (BaseActivity) activity;
        super.onAttach(activity);
    }

    public boolean consumeBackEvent() {
        return false;
    }

    public void refreshState() {

    }

    public void setTitle(String title) {
        activity.setTitle(title);
    }

    public void onInvisible() {

    }

    public void onVisible() {

    }

    public View getRootView() {
        return getView();
    }

    protected SQLiteDataHelper getHelperInternal() {
        return  OpenHelperManager.getHelper(activity, SQLiteDataHelper.class);
    }

    protected void releaseHelperInternal() {
        OpenHelperManager.releaseHelper();
    }
}
