/*
 * Shows a full-screen tag filter dialog for one action type, whose cursor-backed list is sectioned
 * by localized tag group title. The constructor reads colors, an optional title and the number of
 * tag groups, and that count then decides the header layout, the shadow color and how tags are
 * queried. init's show() runs onCreate, which builds the buttons and adapter from those fields,
 * and onStart and onStop reload and detach the cursor. The listener's selected() fires on save, on
 * cancel-all (through save) and on cancellation.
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
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.PinnedSectionListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class SelectTagsWithGroupsDialog extends ProgressDialog {

	private boolean isSaveVisible = false;
	
	private int actionType;
	private SelectListener listener; 
	private Button save;
	private Button cancelAll;
	private TagsCursorAdapter mTagsAdapter;
	private int actionBarColor;
	private int listHeaderColor;
	private int interactiveColor;
	
	private int groupsCount;
	
	private boolean showCancelAllButton;
	private String title;

	private String tagsWithoutGroupHeader;
	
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
	 * Groups rows by the localizedTagGroupTitle column. A null or empty title falls into the
	 * section named by the tags_without_group string, so ungrouped tags share one section.
	 */
	private Sectionizer<Cursor> sectionizer = new Sectionizer<Cursor>() {
		@Override
		public String getSectionTitleForItem(Cursor cursor) {
			String groupTitle = cursor.getString(cursor.getColumnIndex("localizedTagGroupTitle"));
			
			if (TextUtils.isEmpty(groupTitle)){
				groupTitle = tagsWithoutGroupHeader;
			}
			
			return groupTitle;
		}
	};

	public SelectTagsWithGroupsDialog(Context context, int theme, int actionType, SelectListener listener, int eventId, boolean showCancelAllButton) {
		super(context, theme);
		
		this.actionType = actionType;
		this.listener = listener;
		this.eventId = eventId;
		this.showCancelAllButton = showCancelAllButton;
		
	    // Loaded before any query so the sectionizer has its fallback header.
	    tagsWithoutGroupHeader = getContext().getString(R.string.tags_without_group);
		
		Cursor tagsGroups = null;
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {
			// Both the header color and the interactive color are read for this event id.
			listHeaderColor = LFUtils.getListHeaderColor(dbHelper, eventId);
			interactiveColor = LFUtils.getListHeaderColor(dbHelper, eventId);
			
			actionBarColor = LFUtils.getActionBarColor(dbHelper);
			
			// Only 62 and 66 have titles. Other types leave title null, which keeps the title view
			// hidden.
			switch (actionType){
				case 62:
					title = LabelsModel.getLabel(dbHelper, "FilterTitle_Users");
					break;
				case 66:
					title = LabelsModel.getLabel(dbHelper, "FilterTitle_Timeline");
					break;
				default:
					break;
			}
			
			// The two flags are true for 62 and 66 respectively. Only the row count is kept, and
			// the cursor is closed in finally before the helper is released.
			tagsGroups = dbHelper.getPreparedQueries().getTagGroups(Global.currentLanguage, null, 
					actionType == 62, 
					actionType == 66);
			
			groupsCount = tagsGroups.getCount();

		} finally {
			if (tagsGroups != null && !tagsGroups.isClosed()) tagsGroups.close();
			if (dbHelper != null) OpenHelperManager.releaseHelper();
		}
		
		// Must run after groupsCount and the colors are set, since show() triggers onCreate, which
		// reads them.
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
		
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling reports selected() like save. The dialog closes itself on cancel, so
				// no dismiss() is needed.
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
		// With no groups, the list gets a white shadow, the select-tags header layout and a true
		// final adapter flag. With one or more groups, it gets the list header color and the
		// list_header layout.
		if (groupsCount == 0){
			tagsList.setShadowColor(Color.WHITE);
		} else {
			tagsList.setShadowColor(listHeaderColor);
		}

		save = (Button) findViewById(R.id.save);
		save.setTransformationMethod(null);
		save.setTypeface(Typeface.DEFAULT);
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
				// Writes each listed tag id through saveTag with false as the last argument, using
				// only this dialog's action type. It then reuses save's handler to notify the
				// listener and dismiss.
				SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
				try {
					Set<Integer> tagsIds = getTagsIds(dbHelper);
					
					for (final int tagId : tagsIds) {
						dbHelper.getPreparedQueries().
						saveTag(tagId, actionType, eventId, eventId!=0, false);						
					};
					
				} finally {
					if (dbHelper != null) OpenHelperManager.releaseHelper();
				}
				
				save.performClick();
			}
		});
		cancelAll.setVisibility(showCancelAllButton ? View.VISIBLE : View.GONE);

		mTagsAdapter = new TagsCursorAdapter(getContext(), getCursor(), actionType, eventId, true, interactiveColor);
		mTagsAdapter.setListener(tagsListener);
		
		sectionAdapter = new SimpleSectionAdapter<Cursor>(getContext(), 
				mTagsAdapter,
				groupsCount == 0 ? R.layout.list_header_for_select_tags : R.layout.list_header, 
				R.id.title, 
				sectionizer,
				listHeaderColor, 
				R.id.divider,
				groupsCount == 0);		
		tagsList.setAdapter(sectionAdapter);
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
	public void onStart() {
		super.onStart();
		// Reloads only after an onStop has cleared the cursor, so the cursor from onCreate is not
		// queried again.
		if (mTagsAdapter != null && mTagsAdapter.getCursor() == null) {
			mTagsAdapter.changeCursor(getCursor());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Detaches the cursor while the dialog is hidden; onStart queries a new one.
		if (mTagsAdapter != null) {
			mTagsAdapter.changeCursor(null);
		}
	}

	private Cursor getCursor(){		
		// The sectionizer reads localizedTagGroupTitle from these rows, so that column must stay
		// in the list.
		String[] COLUMNS =  {
				"T._id", 
				"localizedTagsTitle", 
				"localizedTagGroupTitle"
		};
		
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {			
			// The returned cursor is kept by the adapter after the helper is released. After -1 it
			// passes false then true, unlike the true then false that SelectTagsDialog passes with
			// TAGS_COLUMNS.
			return  dbHelper.getPreparedQueries().tagsByIds(actionType, Global.currentLanguage,
					getTagsIds(dbHelper), -1, false, true, false, false, COLUMNS);
		} finally {
			if (dbHelper != null) OpenHelperManager.releaseHelper();
		}
	}
	
	private Set<Integer> getTagsIds(SQLiteDataHelper dbHelper){
		// The last argument is true only when groups exist: groupsCount 3 passes true, and 0
		// passes false. An eventId of 0 also turns the event flag off.
		Set<Integer> tagsIds = dbHelper.getPreparedQueries()
				.tagsByActionType(actionType, null, null, eventId, eventId!=0, Global.currentLanguage, false, false, false, null, groupsCount > 0);	
		
		return tagsIds;
	}
	
	public interface SelectListener{
		void selected();
		void cancel();
	}
}
