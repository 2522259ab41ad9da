/*
 * Events module (action type 27): the public events in tabs, all coming events and the
 * favourite or downloaded ones, plus the global events of GetGlobalEventsTask when some are
 * stored. Rows open the event preview or, once downloaded, the event itself; the lists are
 * reloaded on coming back, since a download or removal changes them. The menu downloads an event
 * by its private code and opens it.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.EventsCursorAdapter;
import be.torlenix.congres.adapters.FragmentPageAdapter;
import be.torlenix.congres.adapters.GlobalEventsCursorAdapter;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.fragments.EventsListFragment;
import be.torlenix.congres.fragments.GlobalEventsListFragment;
import be.torlenix.congres.tasks.GetGlobalEventsTask;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.dialogs.PrivateEventLoginDialog;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class EventsActivity extends BaseActivity implements EventsCursorAdapter.UpdateFragmentListener,
        GlobalEventsCursorAdapter.UpdateFragmentListener {

    private ViewPager viewPager;
    private ArrayList<BaseFragment> fragments = new ArrayList<>();
    private List<String> pageTitles = new ArrayList<>();
    private GlobalEventsListFragment globalEventsFragment;
    private boolean[] isNeedUpdateFragments = new boolean[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        boolean hasGlobalEvents;
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            setTitle(!TextUtils.isEmpty(title) ? title : LFUtils.getTitle(27, dbHelper));
            hasGlobalEvents = dbHelper.getGlobalEventsDAO().countOf() > 0;
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }

        fragments.add(new EventsListFragment().setData(EventsListFragment.Mode.FULL));
        fragments.add(new EventsListFragment().setData(EventsListFragment.Mode.FAVORITES));
        pageTitles.add(getString(R.string.tab_all));
        pageTitles.add(getString(R.string.tab_favorites));
        if (hasGlobalEvents) {
            globalEventsFragment = new GlobalEventsListFragment().setData(GlobalEventsListFragment.Mode.FULL);
            fragments.add(globalEventsFragment);
            pageTitles.add(getString(R.string.screens_tab_global_events));
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles));
        PagerSlidingTabStrip titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        LFUtils.prepareTabsView(this, titles, 0);
        titles.setViewPager(viewPager);
        titles.setOnPageChangeListener(pagerListener);

        new GetGlobalEventsTask(this) {
            @Override
            protected void onPostExecute(Boolean changed) {
                super.onPostExecute(changed);
                if (changed && globalEventsFragment != null)
                    globalEventsFragment.update();
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.private_event_code).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                new PrivateEventLoginDialog(EventsActivity.this, R.style.PrivateEventLoginDialog, privateEventListener, null, false);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    private PrivateEventLoginDialog.Listener privateEventListener = new PrivateEventLoginDialog.Listener() {
        @Override
        public void login(int eventId) {
            updateFragments();
            startActivityForResult(new Intent(EventsActivity.this, EventDetailsActivity.class)
                    .putExtra("title", String.valueOf(getTitle())).putExtra("event_id", eventId), 10001);
        }

        @Override
        public void cancel() {
        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();
        updateFragments();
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
        updateFragments();
    }

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }
        }
    };

    private void updateFragment(int position) {
        BaseFragment fragment = fragments.get(position);
        if (fragment instanceof EventsListFragment)
            ((EventsListFragment) fragment).update();
        else
            ((GlobalEventsListFragment) fragment).update();
    }

    @Override
    public void updateFragments() {
        for (int i = 0; i < isNeedUpdateFragments.length; i++)
            isNeedUpdateFragments[i] = true;
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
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
