/*
 * Base activity that builds a row of tab indicator views and keeps one hosted fragment visible at
 * a time. addTab tags each indicator with its position, maps it to its FragmentTab, adds the
 * fragment hidden, and selects the first tab added. Clicks go through tabClickListener to
 * selectTabByItsIndicator, which lets the tab's OnTabSelectedListener veto the change, hides every
 * fragment and then shows the chosen one. The tabs map, currentTab and currentTabPosition are
 * shared by all of these, and onCreate must run before any addTab call.
 */
package be.torlenix.congres.activities;

import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.utils.ViewUtils;

import java.util.HashMap;

public abstract class TabActivity extends BaseActivity {
    protected static final String TAG = "TabActivity";
    private FragmentManager mManager;
    private LinearLayout tabsContainer;
    /**
     * Keyed by the indicator view, so a clicked view leads straight back to its tab.
     */
    private HashMap<View, FragmentTab> tabs;
    private FragmentTab currentTab;
    private LayoutParams cachedLinearParams;
    private int currentTabPosition = 0;
    /**
     * Counts addTab calls, while tabs.size() counts distinct indicator keys.
     */
    private int tabsCount;
    
    private LayoutInflater inflater;

    public static interface OnTabSelectedListener {
        /**
         * 
         * @return true if the selection shouldn't proceed
         */
        public boolean onTabSelected();
    }
    
    public static interface OnTabClickListener {
        public void onTabClick(int position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mManager = getSupportFragmentManager();
        tabs = new HashMap<View, TabActivity.FragmentTab>(3);
        inflater = LayoutInflater.from(this);
        // Looked up right after super.onCreate, so tabs_container must already be in the
        // activity's view at that point.
        tabsContainer = (LinearLayout) findViewById(R.id.tabs_container);
        // One shared params object with weight 1, so every indicator gets the same weight in the
        // container.
        cachedLinearParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        cachedLinearParams.weight = 1;
    }

    @Override
    public int getContentViewId() {
        return R.layout.tab_activty;
    }
    
    public FragmentTab getCurrentTab() {
        return currentTab;
    }
    
    protected int getTabsCount() {
        return tabsCount;
    }
    
    protected int getCurrentTabPosition() {
        return currentTabPosition;
    }
    
    public void addTab(FragmentTab tab) {
        View tabBTN = tab.getIndicator();
        // The position is the map size before the put, so the first tab gets 0 and the second gets
        // 1.
        tabBTN.setTag(R.id.tab_position, tabs.size());
        tabs.put(tabBTN, tab);
        tabBTN.setOnClickListener(this.tabClickListener);
        tabBTN.setLayoutParams(cachedLinearParams);
        tabsContainer.addView(tabBTN);
        Log.d(TAG, "---> addTab(): " + tab.hashCode());
        
        // Every fragment starts hidden, and only selectTabByItsIndicator shows one.
        mManager.beginTransaction().add(R.id.fragment_container, tab.getFr()).hide(tab.getFr())
                .commit();
        // The first tab is forced enabled and selected, which makes currentTab non-null.
        // onBackPressed and updateTabsSelection dereference currentTab, so they need at least one
        // added tab. From the second tab on, the else branch shows the container's parent.
        if (tabs.size() == 1) {
            tab.setEnabled(true);
            selectTabByItsIndicator(tab.getIndicator());
        } else if (tabs.size() > 0) {
            ((View) tabsContainer.getParent()).setVisibility(View.VISIBLE);
        }
        tabsCount++;
    }

    public void hideTabs() {
        ((View) tabsContainer.getParent()).setVisibility(View.GONE);
    }

    public void showTabs() {
        ((View) tabsContainer.getParent()).setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the selection of the tabs in view when the current tab is disabled.
     */
    protected void updateTabsSelection() {
        if(currentTab.isEnabled()) {
            return;
        }
        // With a single tab it is already current, so it is only re-enabled.
        if (tabs.size() == 1) {
            getTabByPosition(0).setEnabled(true);
        } else if (tabs.size() > 1){
            boolean hasSelected = false;
            // HashMap iteration order is unrelated to tab position, so the enabled tab picked here
            // is not necessarily the leftmost one.
            for (FragmentTab tab : tabs.values()) {
                if (tab.isEnabled()) {
                    selectTabByItsIndicator(tab.getIndicator());
                    hasSelected = true;
                    break;
                }
            }
            // If no tab is enabled, the tab at position 0 is enabled and selected.
            if(!hasSelected) {
                FragmentTab tab = getTabByPosition(0);
                tab.setEnabled(true);
                selectTabByItsIndicator(tab.getIndicator());
            }
        }
    }
    
    protected void selectTabManually(FragmentTab tabToSelect) {
        Log.d(TAG, "---> selectTabManually() - " + tabToSelect.hashCode());
        // Tabs that were never added are ignored.
        if(tabs.containsKey(tabToSelect.getIndicator())) {
            selectTabByItsIndicator(tabToSelect.getIndicator());
        }
    }
    
    protected FragmentTab getTabByPosition(int position) {
        FragmentTab result = null;
        // getChildAt returns null for an out-of-range position, and the method then returns null.
        View indicator = tabsContainer.getChildAt(position);
        
        if (indicator != null) {
            result = tabs.get(indicator);
        }
        // The child at this position may wrap the actual indicator; fall back to its first child
        if (result == null && indicator != null && indicator instanceof ViewGroup) {
            View nestedIndicator = ((ViewGroup) indicator).getChildAt(0);
            result = tabs.get(nestedIndicator);
        }
        
        return result;
    }
    
    @Override
    public void onBackPressed() {
         
         // The back press reaches the activity only when the current fragment reports it did not
         // handle it.
         if(!currentTab.getFr().consumeBackEvent()) {
                 super.onBackPressed();
         }
    }

    private void unSelectAllTabs() {
        for (FragmentTab t : tabs.values()) {
            t.getIndicator().setSelected(false);
            t.getFr().onInvisible();
            // Each fragment is hidden in its own transaction, and the caller shows the selected
            // one afterwards.
            mManager.beginTransaction().hide(t.getFr()).commit();
        }
    }

    protected View initTabIndicator(StateListDrawable image) {
        View v = inflater.inflate(R.layout.tab_indicator, tabsContainer, false);
        ((ImageView) v.findViewById(R.id.tab_image)).setImageDrawable(image);
        return v;
    }

    protected View createTabIndicator(StateListDrawable image, String string, ColorStateList colors) {
        View v = initTabIndicator(image);
        TextView textView = (TextView) v.findViewById(R.id.tab_text);
        textView.setText(string);
        textView.setTextColor(colors);
        return v;
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Selection runs before the subclass hook and the tab's click listener. The click
            // listener still gets the position tag even when the select listener vetoed the
            // change.
            selectTabByItsIndicator(v);
            TabActivity.this.newTabWasSelectedByUser();
            FragmentTab tempTab = tabs.get(v);
            if(tempTab != null && tempTab.getOnTabClickListener() != null) {
                tempTab.getOnTabClickListener().onTabClick((Integer) v.getTag(R.id.tab_position));
            }
        }
    };

    /**
     * Hook for subclasses, called only for user clicks and not for programmatic selection.
     */
    protected void newTabWasSelectedByUser() {
        //convenience method for subclasses to execute an action. Do nothing by default.
    }
    
    private void selectTabByItsIndicator(View tabIndicator) {
        FragmentTab tempTab = tabs.get(tabIndicator);
        // The position is stored before the veto check.
        currentTabPosition = (Integer) tabIndicator.getTag(R.id.tab_position);
        Log.d(TAG, "---> tabClickListener.onClick() for tab: " +tempTab.hashCode());
        if (tempTab.getOnSelectTabListener() == null || !tempTab.getOnSelectTabListener().onTabSelected()) {
            ViewUtils.hideSoftKeyboard(this);
            // Tapping the tab that is already current refreshes its fragment instead of switching.
            if (currentTab == tempTab) {
                currentTab.getFr().refreshState();
            } else {
                currentTab = tempTab;
                // unSelectAllTabs also hides the new tab's fragment, so the show must come after
                // it.
                unSelectAllTabs();
                currentTab.getIndicator().setSelected(true);
                mManager.beginTransaction().show(currentTab.getFr()).commit();
                currentTab.getFr().onVisible();
            }
        }
    };

    /**
     * Inner class, so each instance is tied to the activity that created it.
     */
    public class FragmentTab {
        private String tabTitle;
        private BaseFragment fr;
        private View indicator;
        private boolean enabled = true;
        private OnTabSelectedListener onSelectTabListener;
        private OnTabClickListener onTabClickListener;

        public String getTabTitle() {
            return tabTitle;
        }

        public void setTabTitle(String tabTitle) {
            this.tabTitle = tabTitle;
        }

        public BaseFragment getFr() {
            return fr;
        }

        public void setFragment(BaseFragment fr) {
            this.fr = fr;
        }

        public View getIndicator() {
            return indicator;
        }

        public void setTabIndicator(View tab) {
            this.indicator = tab;
            // The stored enabled flag is pushed onto the new view, so setEnabled and
            // setTabIndicator can be called in either order.
            if (this.indicator != null) {
                this.indicator.setEnabled(enabled);
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            if (indicator != null) {
                indicator.setEnabled(enabled);
            }
            // The flag is stored even when no indicator exists yet, and setTabIndicator applies it
            // later.
            this.enabled = enabled;
        }

        public void setOnSelectTabListener(OnTabSelectedListener onSelectTabListener) {
            this.onSelectTabListener = onSelectTabListener;
        }

        /**
         * Private, but still readable by TabActivity because FragmentTab is nested inside it.
         */
        private OnTabSelectedListener getOnSelectTabListener() {
            return onSelectTabListener;
        }
        
        public void setOnTabClickListener(OnTabClickListener listener) {
            this.onTabClickListener = listener;
        }
        
        public OnTabClickListener getOnTabClickListener() {
            return onTabClickListener;
        }
    }
}
