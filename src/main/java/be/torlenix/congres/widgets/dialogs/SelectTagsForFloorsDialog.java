/*
 * Shows a full-screen dialog for picking tags from a given id set, backed by an in-memory list of
 * TagModel objects rather than a cursor. The constructor loads, localizes, sorts and pre-checks
 * the tags, reads colors and a title, then calls init, whose show() runs onCreate to build the
 * list from those fields. The checked state lives on the TagModel objects, and returnSelectedTags
 * collects it for the listener on save or on cancellation. Cancel-all reports null instead.
 */
package be.torlenix.congres.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.TagsAdapter;
import be.torlenix.congres.adapters.sectionadapter.Sectionizer;
import be.torlenix.congres.adapters.sectionadapter.SimpleSectionAdapter;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.LabelsModel;
import be.torlenix.congres.models.mainmodels.TagModel;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.LocalizationUtils;
import be.torlenix.congres.widgets.PinnedSectionListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SelectTagsForFloorsDialog extends ProgressDialog {

	private SelectListener listener; 
	private Button save;
	private Button cancelAll;

	private boolean showCancelAllButton;
	private String title;
	private int interactiveColor;
	private int actionBarColor;

	private List<TagModel> tags;

	private SimpleSectionAdapter<TagModel> sectionAdapter;
	/**
	 * Sections by the boolean from isAndConditional, so the section titles are the strings "true"
	 * and "false".
	 */
	private Sectionizer<TagModel> sectionizer = new Sectionizer<TagModel>() {

		@Override
		public String getSectionTitleForItem(TagModel tag) {
			return String.valueOf(tag.isAndConditional());
		}
	};

	public SelectTagsForFloorsDialog(Context context, int theme, int actionType, HashSet<Integer> tagsIds, HashSet<Integer> selectedTagsIds, SelectListener listener, 
			boolean showCancelAllButton) {
		super(context, theme);

		this.listener = listener;
		this.showCancelAllButton = showCancelAllButton;

		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			// Loads only the rows whose _id is in tagsIds. LocalizationUtils.filter is then
			// applied to that list before sorting.
			tags = dbHelper.getTagsDAO().queryBuilder()
					.where().in("_id", tagsIds)
					.query();
			LocalizationUtils.filter(tags);

			// Sorted by order, then by title.
			Collections.sort(tags, TagModel.getComparator(TagModel.SortParameter.BY_ORDER, TagModel.SortParameter.BY_TITLE));

			// Pre-checks tags only when a non-empty selection is given. For example, selection {5}
			// over tags 5 and 8 checks 5 and unchecks 8. A null or empty selection leaves each
			// tag's checked state as loaded.
			if (selectedTagsIds != null && !selectedTagsIds.isEmpty()){
				for (TagModel tag : tags){
					tag.setChecked(selectedTagsIds.contains(tag.getId()));
				}
			}
			interactiveColor = LFUtils.getListHeaderColor(dbHelper, 0);
			actionBarColor = LFUtils.getActionBarColor(dbHelper);
			
			// Only 29 and 3 have titles. Other types leave title null, so the title view stays
			// hidden.
			switch (actionType){
				case 29:
					title = LabelsModel.getLabel(dbHelper, "FilterTitle_Floors_For_Facility");
					break;

				case 3:
					title = LabelsModel.getLabel(dbHelper, "FilterTitle_Floors");
					break;
				default:
					break;
			}


		}catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (dbHelper != null) OpenHelperManager.releaseHelper();
		}

		// Must follow the loading above, because show() in init triggers onCreate, which hands
		// tags to the adapter.
		init(context);
	}

	private void init(Context context){
		show();
		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wlp);

		// Cancelling returns the current checked set, the same as save.
		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				returnSelectedTags();
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_tags_dialog);

		PinnedSectionListView list = (PinnedSectionListView) findViewById(R.id.list);
		list.setShadowColor(Color.WHITE);

		save = (Button) findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnSelectedTags();

				dismiss();
			}
		});

		cancelAll = (Button) findViewById(R.id.cancel_all);
		// Passes null, not an empty set. This differs from saving with nothing checked, where
		// returnSelectedTags passes an empty set.
		cancelAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (listener != null){
					listener.selected(null);
				}

				dismiss();
			}
		});
		cancelAll.setVisibility(showCancelAllButton ? View.VISIBLE : View.GONE);

		// The adapter is given the same list that returnSelectedTags later reads the checked flags
		// from.
		final TagsAdapter adapter = new TagsAdapter(getContext(), tags, true, 0, interactiveColor);
		sectionAdapter = new SimpleSectionAdapter<TagModel>(getContext(), adapter,
				R.layout.list_header_for_select_tags,
				R.id.title,
				sectionizer, 
				interactiveColor, 
				R.id.divider,
				true);
		list.setAdapter(sectionAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				adapter.clickOnItem(view);
			}
		});

		if (!TextUtils.isEmpty(title)){
			TextView titleView = (TextView) findViewById(R.id.title);
			titleView.setText(title);
			titleView.setBackgroundColor(actionBarColor);
			titleView.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Builds a fresh set of ids from the checked tags. For example, tags 4, 7 and 9 with only 7
	 * checked yield {7}. Nothing is built when there is no listener.
	 */
	private void returnSelectedTags(){
		if (listener != null){

			HashSet<Integer> ids = new HashSet<Integer>();
			for (TagModel t : tags){
				if (t.isChecked()) ids.add(t.getId());
			}

			listener.selected(ids);
		}
	}

	public interface SelectListener{
		void selected(HashSet<Integer> tagIds);
		void cancel();
	}
}
