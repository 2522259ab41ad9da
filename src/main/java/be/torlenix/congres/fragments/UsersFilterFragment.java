/*
 * Shows a checkbox list of the values for one UsersFilterModel.Type, plus an "all" checkbox, and
 * saves each change through the database helper. The caller supplies the type and values through
 * setData before the fragment is shown, and they survive recreation through the instance state.
 * update() marks the values found in the saved filters, counts them, and checks "all" only when
 * none is saved. Toggling a row adjusts that count and saves the value at once; tapping the "all"
 * row runs Task, which saves every value as unchecked and then rebuilds the list through update().
 */
package be.torlenix.congres.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.UsersFilterAdapter;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.UsersFilterModel;
import be.torlenix.congres.tasks.BaseAsyncTask;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class UsersFilterFragment extends BaseFragment {

	/**
	 * Returns this for chaining. values must be non-null before onActivityCreated, because
	 * update() iterates it.
	 */
	public UsersFilterFragment setData(UsersFilterModel.Type type, Set<String> values) {
		this.type = type;
		this.values = values;
		return this;
	}

	private View v;
	private CheckBox all;
	private UsersFilterAdapter adapter;
	private ListView listView;
	private UsersFilterModel.Type type = UsersFilterModel.Type.POSITION;
	private Set<String> values;
	private HashSet<String> savedUserFilters;
	private List<UsersFilterModel> models;
	/**
	 * Number of checked values. The "all" box is set whenever it drops to 0 and cleared on any
	 * check.
	 */
	private int count = 0;
	private UsersFilterAdapter.Listener listener = new UsersFilterAdapter.Listener() {
		@Override
		public void onChecked(boolean isChecked, String value) {
			SQLiteDataHelper dbHelper = getHelperInternal();
			if (isChecked) {
				count++;
			} else {
				count--;
			}
			// For example, with one value checked, unchecking it takes count from 1 to 0, so "all"
			// becomes checked.
			if (count == 0) all.setChecked(true);
			if (isChecked) all.setChecked(false);
			try {
				// Each toggle is written at once rather than batched.
				dbHelper.getPreparedQueries().saveUsersFilter(value, type, isChecked, true);
			} finally {
				if (dbHelper != null) {
					releaseHelperInternal();
				}
			}
		}
	};
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reset here; update() recounts from the database after the task finishes.
			count = 0;
			new Task(getActivity(), all.isChecked()).execute();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The presence of the values key decides the restore, and onSaveInstanceState writes both
		// keys only when values is non-null.
		if (savedInstanceState != null && savedInstanceState.containsKey("users_filter_values")) {
			type = (UsersFilterModel.Type) savedInstanceState.getSerializable("users_filter_type");
			// A LinkedHashSet keeps the saved order of the values.
			values = new LinkedHashSet<>(savedInstanceState.getStringArrayList("users_filter_values"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (values != null) {
			outState.putSerializable("users_filter_type", type);
			// Copied into an ArrayList because a Bundle stores string lists, not sets.
			outState.putStringArrayList("users_filter_values", new ArrayList<>(values));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		v = inflater.inflate(R.layout.user_filters_fragment, container, false);

		listView = (ListView) v.findViewById(R.id.list_view);
		all = (CheckBox) v.findViewById(R.id.all);
		((View) all.getParent()).setOnClickListener(onClickListener);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final SQLiteDataHelper dbHelper = getHelperInternal();
		try {
			int actionBarColor = LFUtils.getActionBarColor(dbHelper);
			v.findViewById(R.id.divider).setBackgroundColor(actionBarColor);
			String title = null;
			switch (type) {
				case POSITION:
					title = getString(R.string.filter_all_position);
					break;
				case COMPANY:
					title = getString(R.string.filter_all_location);
					break;
				case EXPERTISE:
					title = getString(R.string.filter_all_expertise);
					break;
				case SECTOR:
					title = getString(R.string.filter_all_sector);
					break;
			}
			((TextView) v.findViewById(R.id.filter_title)).setText(title.toUpperCase());

			ViewUtils.initCheckBox(all, LFUtils.getInteractiveColor(dbHelper));
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The row click is delegated to the adapter.
				adapter.clickOnItem(view);
			}
		});

		// The list is built only after the title and the checkbox color are set.
		update();
	}

	private void update() {
		count = 0;
		SQLiteDataHelper dbHelper = getHelperInternal();
		try {
			// If this returns null, every model stays unchecked, count stays 0 and "all" stays
			// checked.
			savedUserFilters = dbHelper.getPreparedQueries().getSavedUserFiltersList(type, true);
			models = new ArrayList<>();
			boolean isAll = true;
			for (String value : values) {
				UsersFilterModel model = new UsersFilterModel();
				if (savedUserFilters != null) {
					boolean saved = savedUserFilters.contains(value);
					model.setChecked(saved);
					if (saved) {
						count++;
						isAll = false;
					}
				}
				model.setTitle(value);
				model.setType(type);
				models.add(model);
			}

			// isAll is still true when no value is saved, including when values is empty.
			all.setChecked(isAll);

			// A new adapter is built on each update, so the checked states always come from the
			// database.
			adapter = new UsersFilterAdapter(getActivity(), models, LFUtils.getInteractiveColor(dbHelper));
			adapter.setListener(listener);

			listView.setAdapter(adapter);
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}
	}

	private class Task extends BaseAsyncTask<Void> {

		private boolean isChecked;

		public Task(Context context, boolean isChecked) {
			super(context, true);
			this.isChecked = isChecked;
		}

		@Override
		protected Void doInBackground(Void... params) {
			SQLiteDataHelper dbHelper = getHelperInternal();
			try {
				for (UsersFilterModel model : models) {
					// Every value is written as unchecked on the background thread, whatever was
					// checked before.
					dbHelper.getPreparedQueries().saveUsersFilter(model.getTitle(), type, false, true);
				}
			} finally {
				if (dbHelper != null) {
					releaseHelperInternal();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread after the writes, so update() reads the cleared state and
			// resets count and the "all" box.
			update();
		}
	}
}
