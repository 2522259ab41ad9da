package be.torlenix.congres.adapters.cyclicadapter;

import android.support.v4.view.ViewPager;

/**
 * Makes a pager with a CyclicViewPagerAdapter wrap around: it starts on the real first page, and once the pager comes to rest on the
 * copy of the last page before the first, it jumps without animation to the real last page, and
 * from the copy of the first page after the last to the real first page.
 */
public class CyclicViewPagerHandler implements ViewPager.OnPageChangeListener {
    private final ViewPager mPager;

    public CyclicViewPagerHandler(ViewPager pager) {
        mPager = pager;
        if (pager.getAdapter() instanceof CyclicViewPagerAdapter && pager.getAdapter().getCount() >= 4
                && pager.getCurrentItem() == 0) {
            pager.setCurrentItem(1, false);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state != ViewPager.SCROLL_STATE_IDLE || !(mPager.getAdapter() instanceof CyclicViewPagerAdapter)) {
            return;
        }
        int count = mPager.getAdapter().getCount();
        if (count < 4) {
            // Fewer than two real pages: there are no copies to wrap over.
            return;
        }
        int current = mPager.getCurrentItem();
        if (current == 0) {
            mPager.setCurrentItem(count - 2, false);
        } else if (current == count - 1) {
            mPager.setCurrentItem(1, false);
        }
    }
}
