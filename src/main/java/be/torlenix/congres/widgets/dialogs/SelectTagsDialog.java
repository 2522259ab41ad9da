/*
 * Shows a full-screen tag filter dialog whose list is backed by a database cursor of tags for one
 * action type, split into sections by the and_conditional column. The constructor reads colors and
 * an optional title from the database, then init calls show(), which runs onCreate the first time
 * and builds the buttons, adapter and list from those fields, so they must be set first. Tag ids
 * come from getTagsIds, which both getCursor and the cancel-all button use. onStart reloads the
 * cursor and onStop detaches it. The listener's selected() fires on save, on cancel-all (through
 * save) and when the dialog is cancelled.
 */
package be.torlenix.congres.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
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
import be.torlenix.congres.adapters.TagsCursorAdapter;
import be.torlenix.congres.adapters.sectionadapter.Sectionizer;
import be.torlenix.congres.adapters.sectionadapter.SimpleSectionAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.LabelsModel;
import be.torlenix.congres.models.mainmodels.TagModel;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.PinnedSectionListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class SelectTagsDialog extends ProgressDialog {

	private boolean isSaveVisible = false;
	
	private int actionType;
	private SelectListener listener; 
	private Button save;
	private Button cancelAll;
	private TagsCursorAdapter mTagsAdapter;
	private int interactiveColor;
	private int actionBarColor;
	
	private boolean showCancelAllButton;
	private String title;
	
	private int eventId;
	
	private SimpleSectionAdapter<Cursor> sectionAdapter;
	
	private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
		@Override
		public void onChanged() {
			if(!isSaveVisible)
				isSaveVisible = true;
		}
	};
	/**
	 * The section title is the integer in the and_conditional column turned into text, so rows
	 * holding 0 and 1 fall under sections titled "0" and "1". The cursor from getCursor must
	 * expose that column.
	 */
	private Sectionizer<Cursor> sectionizer = new Sectionizer<Cursor>() {
		@Override
		public String getSectionTitleForItem(Cursor cursor) {
			return String.valueOf(cursor.getInt(cursor.getColumnIndex("and_conditional")));
		}
	};

	/**
	 * actionType picks both the title label and which tags are listed. An eventId of 0 means no
	 * event, and getTagsIds and saveTag then receive false for their event flag.
	 */
	public SelectTagsDialog(Context context, int theme, int actionType, SelectListener listener, int eventId, boolean showCancelAllButton) {
		super(context, theme);
		
		this.actionType = actionType;
		this.listener = listener;
		this.eventId = eventId;
		this.showCancelAllButton = showCancelAllButton;

		// The helper is borrowed from OpenHelperManager and handed back in finally, so this
		// getHelper is matched by one releaseHelper even if a label lookup throws.
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {
			interactiveColor = LFUtils.getListHeaderColor(dbHelper, 0);
			actionBarColor = LFUtils.getActionBarColor(dbHelper);
			
			// Only 15, 27 and 29 get a title. For any other type title stays null, and onCreate
			// leaves the title view hidden.
			switch (actionType){
				case 15:
					title = LabelsModel.getLabel(dbHelper, "FilterTitle_TouristInfoA");
					break;
				case 27:
					title = LabelsModel.getLabel(dbHelper, "FilterTitle_Events");
					break;
				case 29:
					title = LabelsModel.getLabel(dbHelper, "FilterTitle_Facilities");
					break;
				default:
					break;
			}

		} finally {
			if (dbHelper != null) OpenHelperManager.releaseHelper();
		}
		
		// Runs last because show() inside init triggers onCreate, which reads the colors and title
		// set above.
		init(context);
	}
	
	private void init(Context context){
		// Called from the constructor, so creating the dialog also displays it.
		show();
		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		// Pins the window to the top and stretches it to fill the screen in both directions.
		wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wlp);
		
		// A back press or outside tap reports selected() just as save does. The dialog closes
		// itself on cancel, so no dismiss() is needed here.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null){
					listener.selected();
				}
			}
		});
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_tags_dialog);
		
		PinnedSectionListView tagsList = (PinnedSectionListView) findViewById(R.id.list);
		tagsList.setShadowColor(Color.WHITE);

		save = (Button) findViewById(R.id.save);
		save.setTransformationMethod(null);
		save.setTypeface(Typeface.DEFAULT);
		// Save notifies the listener before dismissing. Cancel-all reuses this handler through
		// performClick.
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null){
					listener.selected();
				}

				dismiss();
			}
		});
		
		cancelAll = (Button) findViewById(R.id.cancel_all);
		cancelAll.setTransformationMethod(null);
		cancelAll.setTypeface(Typeface.DEFAULT);
		cancelAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Writes every listed tag id through saveTag with false as the last argument. For
				// events (27), each id is written again under 1003, matching the union of both
				// types that getTagsIds returns.
				SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
				try {
					Set<Integer> tagsIds = getTagsIds(dbHelper);
					
					for (final int tagId : tagsIds) {
						dbHelper.getPreparedQueries().
						saveTag(tagId, actionType, eventId, eventId!=0, false);	
						
						if (actionType == 27){
							dbHelper.getPreparedQueries().
							saveTag(tagId, 1003, eventId, eventId!=0, false);
						}
					};
					
				} finally {
					if (dbHelper != null) OpenHelperManager.releaseHelper();
				}
				
				// Reuses save's click handler to notify the listener and dismiss.
				save.performClick();
			}
		});
		cancelAll.setVisibility(showCancelAllButton ? View.VISIBLE : View.GONE);

		// getCursor runs a fresh query here. The adapter holds that cursor until onStop swaps it
		// for null.
		mTagsAdapter = new TagsCursorAdapter(getContext(), getCursor(), actionType, eventId, true, interactiveColor);
		mTagsAdapter.setListener(tagsListener);
		sectionAdapter = new SimpleSectionAdapter<Cursor>(getContext(), mTagsAdapter,
				R.layout.list_header_for_select_tags,
				R.id.title,
				sectionizer, 
				interactiveColor, 
				R.id.divider,
				true);
		tagsList.setAdapter(sectionAdapter);
		// The row id, narrowed to int, is handed to the adapter together with the clicked view.
		tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mTagsAdapter.clickOnItem(view, (int) id);
			}
		});

		if (!TextUtils.isEmpty(title)){

			TextView titleView = (TextView) findViewById(R.id.title);
			titleView.setText(title);
			titleView.setBackgroundColor(actionBarColor);
			titleView.setVisibility(View.VISIBLE);

		}
	}

	@Override
	public void onStart(){
		super.onStart();
		// Reloads only after an onStop has cleared the cursor. The first start after onCreate
		// already has a cursor, so the tags are not queried twice.
		if (mTagsAdapter != null && mTagsAdapter.getCursor() == null){
			mTagsAdapter.changeCursor(getCursor());
		}
	}

	@Override
	protected void onStop(){
		super.onStop();
		// Detaches the cursor while the dialog is hidden; onStart brings a new one back.
		if (mTagsAdapter != null){
			mTagsAdapter.changeCursor(null);
		}
	}

	/**
	 * The returned cursor outlives the helper released in finally. It is queried by the ids from
	 * getTagsIds, with -1 and fixed flags passed to tagsByIds.
	 */
	private Cursor getCursor(){		
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {			
			return  dbHelper.getPreparedQueries().tagsByIds(actionType, Global.currentLanguage,
					getTagsIds(dbHelper), -1, true, false, false, false, TagModel.TAGS_COLUMNS);

		} finally {
			if (dbHelper != null) OpenHelperManager.releaseHelper();
		}
	}
	
	private Set<Integer> getTagsIds(SQLiteDataHelper dbHelper){
		Set<Integer> tagsIds;
		
		// Events combine the tags of both action types 27 and 1003
		if (actionType == 27){
			// The HashSet merges both lists, so an id returned for both 27 and 1003 appears once.
			// eventId is not used on this path; 0 and true are passed instead.
			tagsIds = new HashSet<Integer>();
			tagsIds.addAll(dbHelper.getPreparedQueries()
					.tagsByActionType(27, null, null, 0, true, Global.currentLanguage, false, false, false, null, null));
			
			tagsIds.addAll(dbHelper.getPreparedQueries()
					.tagsByActionType(1003, null, null, 0, true, Global.currentLanguage, false, false, false, null, null));
			
			
		}else {	
			// Other types filter by eventId, with the flag true only when an event is set. For
			// example, eventId 12 passes 12 and true, while eventId 0 passes 0 and false.
			tagsIds = dbHelper.getPreparedQueries()
					.tagsByActionType(actionType, null, null, eventId, eventId!=0, Global.currentLanguage, false, false, false, null, null);		
		}
		
		return tagsIds;
	}
	
	public interface SelectListener{
		void selected();
		void cancel();
	}
}
