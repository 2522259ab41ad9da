/*
 * Provides one schedule page per date in the list it is given, either as a calendar-style fragment
 * or as a list fragment, chosen once by the constructor flag. Each page fragment is built from the
 * shared event, mode, tag and hour settings plus its own date. Live fragments are recorded by
 * position as the pager creates them and dropped when it destroys them, so
 * updateFragmentByPosition can refresh a list page that is on screen. saveState returns null, so
 * the pager keeps no page state from this adapter.
 */
package be.torlenix.congres.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.fragments.SchedulePageFragment;
import be.torlenix.congres.fragments.SchedulePageListFragment;
import be.torlenix.congres.utils.DateUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class SchedulePageAdapter extends FragmentStatePagerAdapter {

	/**
	 * Only calendar pages get this focus, and it is read when getItem builds a page, so it must be
	 * set before the pages are created.
	 */
	SchedulePageFragment.SchedulePageFocus argPageFocusType;
	
	private List<Date> mDates;
	private FragmentManager mManager;
	private SparseArray<BaseFragment> mFragments;
	private int mode;
	private boolean isInEvent;
	private boolean calendarView;
	private int eventId;
	private HashSet<Integer> programWithTagsIds;
	private int nHoursOnScreenInitial;
	
	public SchedulePageAdapter(FragmentManager p_fm, List<Date> data, int pMode,
			HashSet<Integer> programWithTagIDs, 
			int pEventId,
			boolean pIsInEvent,
			boolean pCalendarView,
			int pnHoursOnScreenInitial) {
		
		super(p_fm);
		mManager = p_fm;
		mDates = data;
		mFragments = new SparseArray<BaseFragment>();
		mode = pMode;
		programWithTagsIds = programWithTagIDs;
		isInEvent = pIsInEvent;
		eventId = pEventId;
		calendarView = pCalendarView;
		nHoursOnScreenInitial = pnHoursOnScreenInitial;
	}

	public void setSchedulePageFocusArgument(SchedulePageFragment.SchedulePageFocus inPageFocusType) {
		argPageFocusType = inPageFocusType;
	}
	
	public Date getDate(int index) {
		// Returns null when no date list was given; an index out of range still throws.
		return mDates == null?null:mDates.get(index);
	}
	
	@Override
	public Fragment getItem(int index) {
		// The date at this index picks the day; calendar pages also get the focus and initial hour
		// count.
		return calendarView?SchedulePageFragment.newInstance(eventId, isInEvent, mDates.get(index), mode, argPageFocusType, programWithTagsIds, nHoursOnScreenInitial):SchedulePageListFragment.newInstance(eventId, isInEvent, mDates.get(index), mode, programWithTagsIds);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// An out-of-range position yields an empty title instead of throwing.
		return position < 0 || position > mDates.size()-1?"":DateUtils.PROGRAMS_TO_DATE.format(mDates.get(position));
	}
	
	@Override
	public int getCount() {
		return mDates.size();
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		BaseFragment fragment = (BaseFragment) super.instantiateItem(container, position);
		// Records the fragment so a later update can find it by position.
		mFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the recorded fragment in its own committed transaction and drops it from the map
		// before the base class handles the page.
		mManager.beginTransaction().remove(mFragments.get(position)).commit();
		mFragments.remove(position);
		super.destroyItem(container, position, object);
	}
	
	public void updateFragmentByPosition(int position) {
		BaseFragment f = mFragments.get(position);
		// Only list pages are refreshed; calendar pages and positions with no live fragment are
		// left alone.
		if(f != null && !calendarView) {
			((SchedulePageListFragment)f).update();
		}
	}
}
