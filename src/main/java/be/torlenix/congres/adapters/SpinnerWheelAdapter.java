package be.torlenix.congres.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.widgets.spinnerwheel.AbstractWheelTextAdapter;

public class SpinnerWheelAdapter extends AbstractWheelTextAdapter {

	private String[] data;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            reference to activity
	 * @param data
	 *            values which will be displayed in wheel
	 */
	public SpinnerWheelAdapter(Context context, String[] data) {
		super(context, R.layout.spinner_wheel_item, 0);
		this.data = data;
		setItemTextResource(R.id.title);
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		View view = super.getItem(index, cachedView, parent);
		// taking text view from recycled view and filling with data
		TextView tv = (TextView) view.findViewById(R.id.title);
		tv.setText(data[index]);
		return view;
	}

	@Override
	public int getItemsCount() {
		return data != null ? data.length : 0;
	}

	@Override
	protected CharSequence getItemText(int index) {
		// returning empty because items' values are set directly in
		// getItem method
		return "";
	}

}
