/*
 * Builds a fragment pager that looks endless. When there are two or more pages, it adds a copy of
 * the last page before the first and a copy of the first page after the last. Subclasses supply
 * fragments through getFragmentForItem, which always receives a 1-based page number. For example,
 * with 3 pages getCount is 5, and positions 0..4 map to pages 3,1,2,3,1.
 */
package be.torlenix.congres.adapters.cyclicadapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Cyclic view pager adapter for view pagers. Created to give the user an
 * impression of infinite scrolling. Keeps the last page of items before the
 * first page, if you scroll before the first page you will get the last page.
 * Then first and last pages follow each other.
 * <code>
 * [last page][page1][page2]...[page last][first page]
 * </code>
 */
public abstract class CyclicViewPagerAdapter extends FragmentPagerAdapter
{
	/**
	 * Number of real pages, not counting the two added copies.
	 */
	private int mActualPagesCount;

	public CyclicViewPagerAdapter(FragmentManager fm, int pagesCount)
	{
		super(fm);
		mActualPagesCount = pagesCount;
	}

	@Override
	public Fragment getItem(int position)
	{
		Fragment frg;
		// With 0 or 1 page no copies exist, so the position is only shifted to 1-based; position 0
		// asks for page 1.
		if (mActualPagesCount > 1)
		{
			if (position == 0)
				frg = getFragmentForItem(mActualPagesCount);
			else if (position == mActualPagesCount + 1)
				frg = getFragmentForItem(1);
			else
				frg = getFragmentForItem(position);
		} else
		{
			frg = getFragmentForItem(position + 1);
		}

		return frg;
	}

	@Override
	public int getCount()
	{
		// for infinity fake scrolling we need at least 2 items, one for first
		// and one for last
		// ex. [first] [second] [last] -> [last] [first] [second] [last] [first]
		// with one item or none, no fake pages are added
		return mActualPagesCount > 1 ? mActualPagesCount + 2 : mActualPagesCount;
	}

	/**
	 * Called with a real page number from 1 to the page count, never with a pager position.
	 */
	protected abstract Fragment getFragmentForItem(int actualPosition);
}
