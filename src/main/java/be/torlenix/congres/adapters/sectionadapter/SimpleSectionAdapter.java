/*
 * Wraps a list adapter and inserts a header row before each new section title, using the title the
 * Sectionizer returns for each item. findSections builds an ordered map from each title to its
 * header's list position. Every other method converts list positions to underlying indexes through
 * that map. Header rows are view type 0 and are disabled, and the pinned list view pins them. The
 * indexer methods answer from the same map.
 */
package be.torlenix.congres.adapters.sectionadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import be.torlenix.congres.widgets.PinnedSectionListView;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleSectionAdapter<T> extends BaseAdapter implements SectionIndexer,
		PinnedSectionListView.PinnedSectionListAdapter {
	static final String TAG = SimpleSectionAdapter.class.getSimpleName();

	static final boolean DEBUG = false;

	private static final int VIEW_TYPE_SECTION_HEADER = 0;

	private Context mContext;

	private BaseAdapter mListAdapter;
	/**
	 * Maps each section title to its header's list position, in the order the title was first
	 * seen.
	 */
	private Map<String, Integer> mSections; // mSection - mPosition

	private Sectionizer<T> mSectionizer;
	private int mSectionHeaderLayoutId;

	private int mSectionTitleTextViewId;
	/**
	 * Section titles in map order; they serve as the index for getSections and
	 * getPositionForSection.
	 */
	private String[] mSectionTitles;

	/**
	 * -1 means no divider id, so header colouring is turned off.
	 */
	private int mSectionDividerId = -1;

	private int mInteractiveColor = -1;

	private boolean hideFirstHeader;

	public SimpleSectionAdapter(Context context, BaseAdapter listAdapter,
			int sectionHeaderLayoutId, int sectionTitleTextViewId,
			Sectionizer<T> sectionizer, int interactiveColor, int dividerId, boolean hideFirstDiv) {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null.");
		}

		if (listAdapter == null) {
			throw new IllegalArgumentException("listAdapter cannot be null.");
		}

		if (sectionizer == null) {
			throw new IllegalArgumentException("sectionizer cannot be null.");
		}

		// Inflates the header layout once to check that the title id names a TextView, so
		// getView's cast cannot fail later.
		if (!isTextView(context, sectionHeaderLayoutId, sectionTitleTextViewId)) {

			throw new IllegalArgumentException(
					"sectionTitleTextViewId should be a TextView.");
		}

		this.mContext = context;
		this.mListAdapter = listAdapter;
		this.mSectionHeaderLayoutId = sectionHeaderLayoutId;
		this.mSectionTitleTextViewId = sectionTitleTextViewId;
		this.mSectionizer = sectionizer;
		this.mSections = new LinkedHashMap<String, Integer>();

		this.mInteractiveColor = interactiveColor;
		this.mSectionDividerId = dividerId;

		hideFirstHeader = hideFirstDiv;

		// Sections must exist before the first getCount call, because the count includes one row
		// per header.
		findSections();
	}

	private boolean isTextView(Context context, int layoutResId,
			int textViewResId) {
		View view = View.inflate(context, layoutResId, null);
		View textView = view.findViewById(textViewResId);
		return textView instanceof TextView;

	}

	@Override
	public int getCount() {
		return mListAdapter.getCount() + getSectionCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		SectionHolder sectionHolder = null;

		switch (this.getItemViewType(position)) {
		case VIEW_TYPE_SECTION_HEADER:
			if (view == null) {
				view = View.inflate(mContext, mSectionHeaderLayoutId, null);
				sectionHolder = new SectionHolder();
				sectionHolder.titleTextView = (TextView) view
						.findViewById(mSectionTitleTextViewId);

				// Colour is applied only when the view is first inflated, and only when both a
				// colour and a divider id were given; a recycled header keeps the colour it
				// already has.
				if (mInteractiveColor != -1 && mSectionDividerId != -1) {
					sectionHolder.titleTextView.setTextColor(mInteractiveColor);

					sectionHolder.divider = view.findViewById(mSectionDividerId);
					sectionHolder.divider.setBackgroundColor(mInteractiveColor);
				}

				view.setTag(sectionHolder);
			} else {
				sectionHolder = (SectionHolder) view.getTag();
			}

			if (mInteractiveColor != -1 && mSectionDividerId != -1) {
				// With hideFirstHeader set, the divider is hidden only for the header at list
				// position 0.
				sectionHolder.divider.setVisibility(hideFirstHeader && position == 0
						? View.GONE : View.VISIBLE);
			}
			break;
		default:
			int listViewPosition = getIndexForPosition(position);
			// The underlying adapter gets the converted index, so it never sees the header
			// offsets.
			view = mListAdapter.getView(listViewPosition, convertView, parent);
			break;
		}

		// sectionHolder is set only in the header branch, so only header rows get their title text
		// here.
		if (sectionHolder != null) {
			String sectionName = sectionTitleForPosition(position);
			sectionHolder.titleTextView.setText(sectionName);
		}

		return view;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Header rows are disabled, so any section at all makes this false.
		return mListAdapter.areAllItemsEnabled() && mSections.size() == 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Underlying view types are shifted up by one so they cannot clash with header type 0;
		// this is why getViewTypeCount adds one.
		return mSections.values().contains(position) ? VIEW_TYPE_SECTION_HEADER
				: mListAdapter.getItemViewType(getIndexForPosition(position)) + 1;
	}

	@Override
	public int getViewTypeCount() {
		return mListAdapter.getViewTypeCount() + 1;
	}

	@Override
	public boolean isEnabled(int position) {
		return !mSections.values().contains(position)
				&& mListAdapter.isEnabled(getIndexForPosition(position));
	}

	@Override
	public Object getItem(int position) {
		return mListAdapter.getItem(getIndexForPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return mListAdapter.getItemId(getIndexForPosition(position));
	}

	@Override
	public void notifyDataSetChanged() {
		// The wrapped adapter is notified first so that findSections reads its new data. Only then
		// are observers told, so they see the rebuilt positions.
		mListAdapter.notifyDataSetChanged();
		findSections();
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		mListAdapter.notifyDataSetInvalidated();
		findSections();
		super.notifyDataSetInvalidated();
	}

	/**
	 * Subtracts the number of headers that sit before the position. For example, with headers at 0
	 * and 3, position 4 has two headers before it and maps to index 2. A header position maps to
	 * the index of the item that follows it.
	 */
	public int getIndexForPosition(int position) {
		int nSections = 0;

		for (Map.Entry<String, Integer> entry : mSections.entrySet()) {
			if (entry.getValue() < position) {
				nSections++;
			}
		}

		return position - nSections;
	}

	private void findSections() {
		// Rebuilt from scratch, so titles that no longer occur disappear.
		mSections.clear();
		int nSections = 0;

		for (int i = 0; i < mListAdapter.getCount(); i++) {
			T instance = (T) mListAdapter.getItem(i);
			String sectionName = mSectionizer.getSectionTitleForItem(instance);
			// A title seen again later adds no second header, so items only land under their own
			// header when each section's items are adjacent.
			if (!mSections.containsKey(sectionName)) {
				// The header position is the item index plus the headers already placed. For
				// example, for items A,A,B the headers go to 0 and 3, and the list has 5 rows.
				mSections.put(sectionName, i + nSections);

				nSections++;
			}
		}

		mSectionTitles = new String[mSections.size()];
		int i = 0;
		for (Object key : mSections.keySet()) {
			mSectionTitles[i] = key.toString();
			i++;
		}
	}

	private int getSectionCount() {
		return mSections.size();
	}

	// position is a position in the list view, not in the underlying data.
	private String sectionTitleForPosition(int position) {
		for (Map.Entry<String, Integer> entry : mSections.entrySet()) {
			if (entry.getValue() == position) {
				return entry.getKey();
			}
		}
		// Returned for a position that is not a header.
		return "";
	}

	@Override
	public int getPositionForSection(int section) {
		// Returns 0 when there are no sections or the index is past the last section.
		if (mSections.size() == 0 || mSectionTitles.length == 0
				|| section >= mSectionTitles.length) {
			return 0;
		} else {
			return mSections.get(mSectionTitles[section]);

		}

	}

	@Override
	public int getSectionForPosition(int position) {
		int section = 0;

		Object[] sections = getSections();
		section = getIndexWithinSections(position);
		// A result past the last section is clamped to 0.
		if (section >= sections.length) {
			section = 0;
		}
		return section;
	}

	@Override
	public Object[] getSections() {
		return mSectionTitles;
	}

	/**
	 * Returns the index of the section that contains the given list position.
	 */
	public int getIndexWithinSections(int listPosition) {
		// Counts the headers that lie strictly before the position. Unless the position is itself
		// a header, it steps back one to reach the enclosing section. For example, with headers at
		// 0 and 3: position 4 gives 1, position 3 gives 1, and positions 1 and 0 give 0.
		int listCount = 0;
		boolean sectionNext = false;
		for (Map.Entry<String, Integer> entry : mSections.entrySet()) {
			if (listPosition > entry.getValue()) {
				listCount++;
			} else if (listPosition == entry.getValue()) {
				sectionNext = true;
				break;
			} else {
				break;
			}
		}
		if (!sectionNext) {
			listCount = Math.max((listCount - 1), 0);
		}
		return listCount;
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		return viewType == VIEW_TYPE_SECTION_HEADER;
	}

	static class SectionHolder {
		public TextView titleTextView;
		public View divider;

	}
}
