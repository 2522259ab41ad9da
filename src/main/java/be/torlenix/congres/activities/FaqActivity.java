/*
 * Hosts a single FAQ list fragment in full mode inside a ViewPager, with the pager's title strip
 * hidden. onCreate resolves the title and calls closeAllSections on the database helper before the
 * fragment is created. Adapter callbacks for refreshing content and scroll position are forwarded
 * to that one fragment, and a diff-updated result triggers the same refresh.
 */
package be.torlenix.congres.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.FaqExpandableListAdapter;
import be.torlenix.congres.adapters.FaqListAdapter;
import be.torlenix.congres.adapters.FragmentPageAdapter;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.fragments.FaqListFragment;
import be.torlenix.congres.utils.LFUtils;

import java.util.ArrayList;

public class FaqActivity extends BaseActivity implements FaqExpandableListAdapter.UpdateFragmentListener, FaqListAdapter.UpdateFragmentListener {

    /**
     * Kept so listener callbacks reach the fragment directly, without a lookup through the pager.
     */
    private FaqListFragment fullFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<BaseFragment> fragments = new ArrayList<>(1);

        // A non-empty "title" extra wins; otherwise the title comes from the database.
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper db = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title))
                title = LFUtils.getTitle(36, db);
            setTitle(title);
            // Runs before the fragment exists, so the list is built after the sections are closed.
            db.closeAllSections();
        } finally {
            if (db != null)
                releaseHelperInternal();
        }
        fullFragment = new FaqListFragment().setMode(FaqListFragment.Mode.FULL);
        fragments.add(fullFragment);

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The adapter holds exactly one page; the null third argument passes no page titles.
        final FragmentPageAdapter adapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments, null);
        pager.setAdapter(adapter);
        // With only one page, the title strip is hidden.
        findViewById(R.id.titles).setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Serves both the expandable and the plain FAQ adapter listener interfaces.
     */
    @Override
    public void updateFragments() {
        fullFragment.update();
    }

    @Override
    public void updateCurrentScrollPosition() {
        fullFragment.updateCurrentScrollPosition();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // A data change refreshes the fragment the same way an adapter request does.
        updateFragments();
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
        return R.layout.view_pager_activity;
    }
}
