/*
 * A base for ViewPager adapters that keeps one view per page in an array and reuses it when the
 * page comes back. Subclasses create a page's view in getItem, fill it in setDataToItem and are
 * told when it is attached or detached. Page data are the varargs given at construction or to
 * setData. instantiateItem builds a page's view only the first time but rebinds its data on every
 * attach, and getItemPosition always answers POSITION_NONE, so notifyDataSetChanged makes the
 * pager drop and re-add every page.
 */
package be.torlenix.congres.adapters;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

@SuppressWarnings("javadoc")
public abstract class ViewPagerAdapter extends PagerAdapter
{
	private static final String		TAG			= "ViewPagerAdapter";

	/**
	 * The page count reported to the pager; it may differ from the length of itemsData, which
	 * getPageData tolerates.
	 */
	private int						nPages;
	private View[]					vPages;
	private Object[]				itemsData;
	private ViewGroup				mContainer;

	/**
	 * A negative n throws from the array allocation.
	 */
	public ViewPagerAdapter(int n, Object... list)
	{
		vPages = new View[n];
		nPages = n;
		itemsData = list;
	}

	protected abstract void setDataToItem(View view, int position);

	protected abstract void pageViewAttached(View view);

	protected abstract void pageViewDetached(View view);

	protected abstract View getItem(int position);

	/**
	 * Keeps cached views for positions that still exist: going from 5 pages to 3 keeps views 0 to
	 * 2 and drops 3 and 4. Growing leaves the new slots null, so those views are built on demand.
	 */
	public void setData(int n, Object... list)
	{
		Log.d(TAG, "setData(): n = " + n);
		nPages = n;
		itemsData = list;
		View[] pagesNew = new View[n];
		for (int i = 0; i < n; i++)
			if (i < vPages.length)
				pagesNew[i] = vPages[i];
		vPages = pagesNew;
		notifyDataSetChanged();
	}

	/**
	 * Any failure, such as a position beyond the data or null data, returns null instead of
	 * throwing.
	 */
	protected Object getPageData(int position)
	{
		Log.d(TAG, "getPageData(): position = " + position);
		Object ret = null;
		try
		{
			ret = itemsData[position];
		}
		catch (Exception e)
		{}
		return ret;
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position)
	{
		mContainer = container;
		// The view is created only once per position; after that the cached view is just rebound.
		if (vPages[position] == null)
		{
			vPages[position] = getItem(position);
			setDataToItem(vPages[position], position);
			Log.i(TAG, "instantiateItem(): pos = " + position + ",  New View");
		}
		else
		{
			setDataToItem(vPages[position], position);
			Log.i(TAG, "instantiateItem(): pos = " + position + ",  Has View");
		}
		int p = container.getChildCount();

		// addView throws if the cached view still has a parent, so this relies on destroyItem
		// having removed the view before.
		container.addView(vPages[position], p);

		pageViewAttached(vPages[position]);

		return vPages[position];
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object)
	{
		mContainer = container;
		Log.e(TAG, "destroyItem(): pos = " + position);
		// The view stays in vPages, so the same instance is reused the next time this position is
		// instantiated.
		container.removeView((View) object);

		pageViewDetached((View) object);

	}

	protected ViewGroup getContainer()
	{
		return mContainer;
	}

	@Override
	public int getItemPosition(Object object)
	{
		// The index found is only logged; the method always returns POSITION_NONE.
		int pos = -1;
		for (View v : vPages)
		{
			pos++;
			if (v == object) break;
		}

		Log.d(TAG, "getItemPosition(): pos = " + pos);
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return ((View) object == view);
	}

	@Override
	public Parcelable saveState()
	{
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader)
	{
	}

	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getCount()
	{
		return nPages;
	}
}
