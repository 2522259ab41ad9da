/*
 * Lists filter entries, each as a row with a checkbox and a title, and toggles an entry when its
 * row is clicked. getView binds a model to a row and stores the entry's title under R.id.id and
 * the holder under R.id.view as view tags. The owner passes a clicked row to clickOnItem, which
 * finds the first entry whose title matches that tag ignoring case, flips its state, updates the
 * checkbox and reports to the optional Listener.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.models.mainmodels.UsersFilterModel;
import be.torlenix.congres.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class UsersFilterAdapter extends ArrayAdapter<UsersFilterModel>
{
	// List of all the filter items.
	private final List<UsersFilterModel> list;

	// Inflates a UI from an XML - clones it.
	private LayoutInflater inflater = null;

	/**
	 * Holds the holder of the row bound last; getView reassigns it on every call, so it does not
	 * belong to any one row.
	 */
	private MessageBoardTagsWrapper wrapper = null;

	private Listener listener;

	private ArrayList<Integer> savedTags = new ArrayList<>();

	private int interactiveColor;

	public interface Listener
	{
		/**
		 * Receives the entry's new state and the title read from the row's R.id.id tag.
		 */
		public void onChecked(boolean checked, String tagTitle);
	}

	public UsersFilterAdapter(Context context, List<UsersFilterModel> list, int interactiveColor)
	{
		super(context, R.layout.users_filter_row, list);
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.interactiveColor = interactiveColor;
	}

	/*
	 * getView method is called when a row is displayed.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		if (view == null)
		{
			view = inflater.inflate(R.layout.users_filter_row, parent, false);
			wrapper = new MessageBoardTagsWrapper(view);
			view.setTag(wrapper);
		}
		else
		{
			// A recycled row carries its holder under R.id.view, which the end of getView writes
			// on every bind.
			wrapper = (MessageBoardTagsWrapper) view.getTag(R.id.view);
		}

		UsersFilterModel o = list.get(position);

		wrapper.getCheckbox().setChecked(o.isChecked());

		// The checkbox colour is reapplied on every bind, not only when the row is inflated.
		ViewUtils.initCheckBox(wrapper.getCheckbox(), interactiveColor);
		wrapper.getTags().setText(o.getTitle());

		view.setTag(R.id.id, o.getTitle());
		view.setTag(R.id.view, wrapper);
		return view;
	}

	/**
	 * The lookup is by title, so two entries whose titles differ only in case both resolve to the
	 * first of them. A view without an R.id.id tag yields the string "null" and matches only an
	 * entry with that title.
	 */
	public void clickOnItem(View view)
	{
		String tag = String.valueOf(view.getTag(R.id.id));

		UsersFilterModel findItem = null;
		for (UsersFilterModel tempTag : list)
		{
			if (tempTag.getTitle().equalsIgnoreCase(tag))
			{
				findItem = tempTag;
				break;
			}
		}

		if (findItem != null)
		{
			// The model is updated first and the checkbox then copies its state, so later rebinds
			// in getView agree with what the user sees.
			findItem.setChecked(!findItem.isChecked());
			((CheckBox) view.findViewById(R.id.checkBoxTags)).setChecked(findItem.isChecked());
			if (listener != null)
				listener.onChecked(findItem.isChecked(), tag);
		}
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	/*
	 * ViewHolder class, which will hold memory locations for all the views in the cloned view.
	 */
	class MessageBoardTagsWrapper
	{
		private View base;
		private TextView tag;
		private CheckBox checker;

		public MessageBoardTagsWrapper(View base)
		{
			this.base = base;
		}

		// get Tags
		public TextView getTags()
		{
			// The view is looked up on first access and cached after that.
			if (tag == null)
			{
				tag = (TextView) base.findViewById(R.id.textViewTags);
			}
			return tag;
		}

		// getCheckbox
		public CheckBox getCheckbox()
		{
			if (checker == null)
			{
				checker = (CheckBox) base.findViewById(R.id.checkBoxTags);
			}
			return checker;
		}
	}
}
