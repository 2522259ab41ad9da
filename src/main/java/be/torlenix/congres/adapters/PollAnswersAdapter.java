/*
 * Lists poll answers as rows with a radio button, a title and an info icon, and tracks a single
 * chosen answer by its position. While the adapter is enabled, the checked radio follows
 * checkedPosition, which changes when a radio becomes checked, either directly or through a row
 * click. While it is disabled, each radio shows the answer's own stored checked state and cannot
 * be changed. The info icon opens PollAnswerActivity for the answer id held in its tag. getView
 * reuses row views and keeps their children in a ViewHolder.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.activities.PollAnswerActivity;
import be.torlenix.congres.models.mainmodels.PollAnswerModel;

import java.util.List;

public class PollAnswersAdapter extends ArrayAdapter<PollAnswerModel> {
	private String title;
	/**
	 * -1 means no answer has been chosen yet, and getCheckedPosition returns it as is.
	 */
	private int checkedPosition = -1;
	private boolean enabled = true;
	private LayoutInflater inflater;

	public PollAnswersAdapter(Context context, List<PollAnswerModel> objects, String title) {
		super(context, R.layout.poll_answer_row, objects);
		this.inflater = LayoutInflater.from(context);
		this.title = title;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// Every row is rebound so the radios switch between the local choice and each answer's
		// stored state.
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// The model's id is returned rather than the position.
		return getItem(position).getId();
	}

	private CompoundButton.OnCheckedChangeListener onRadioCheckedChangeListener = new RadioButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only checking events count. Setting checkedPosition and rebinding every row is what
			// unchecks the other radios, so only one answer stays chosen.
			if (isChecked) {
				checkedPosition = (Integer) buttonView.getTag();
				notifyDataSetChanged();
			}
		}
	};

	public int getCheckedPosition() {
		return checkedPosition;
	}

	private View.OnClickListener OnInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getContext(), PollAnswerActivity.class);
			// The tag holds the answer id set in getView. The context must be a BaseActivity, or
			// the cast throws.
			intent.putExtra("id", (Integer) v.getTag());
			intent.putExtra("title", title);
			((BaseActivity) getContext()).startActivityForResult(intent, 0);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView = convertView;
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.poll_answer_row, parent, false);
			rowView.setOnClickListener(onRowClickListener);
			holder = new ViewHolder();
			holder.radio = (RadioButton) rowView.findViewById(R.id.poll_answer_radio);
			holder.radio.setOnCheckedChangeListener(onRadioCheckedChangeListener);
			holder.title = (TextView) rowView.findViewById(R.id.poll_answer_title);
			holder.info = (ImageView) rowView.findViewById(R.id.poll_answer_info);
			holder.info.setOnClickListener(OnInfoClickListener);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		PollAnswerModel pollAnswerModel = getItem(position);
		// The tag is set before setChecked because setChecked can fire the radio listener, which
		// reads this tag as the position.
		holder.radio.setTag(position);
		// For example, when enabled with checkedPosition 2, only row 2 is checked; when disabled,
		// each row shows its model's isChecked.
		holder.radio.setChecked(enabled ? position == checkedPosition : pollAnswerModel.isChecked());
		holder.radio.setEnabled(enabled);
		holder.title.setText(pollAnswerModel.getTitle());
		// INVISIBLE keeps the icon's space in the layout when the answer has no description.
		holder.info.setVisibility(TextUtils.isEmpty(pollAnswerModel.getDescription()) ? View.INVISIBLE : View.VISIBLE);
		holder.info.setTag(pollAnswerModel.getId());

		return rowView;
	}

	private View.OnClickListener onRowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// While enabled, a click anywhere on the row checks its radio, which fires the radio
			// listener and updates checkedPosition.
			if (enabled) {
				ViewHolder holder = (ViewHolder) v.getTag();
				holder.radio.setChecked(true);
			}
		}
	};

	static class ViewHolder {
		RadioButton radio;
		TextView title;
		ImageView info;
	};
}
