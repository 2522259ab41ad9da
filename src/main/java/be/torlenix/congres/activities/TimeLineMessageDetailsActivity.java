/*
 * Shows one timeline message with its author, date, linked tags and images, cheer and reaction
 * counters, the avatars of users who cheered, and the reaction list. The user can also write, edit
 * or cancel a reaction. onCreate binds the views and calls updateMessageDetails to fill them from
 * the local SQLite helper. setData then runs GetTimeLineMessageDetailsTask, and a true result
 * rebuilds the cheers row, the reactions and the details from the database. Menu callbacks, the
 * click listener and send results all change shared fields (counts, edit mode, current user) and
 * then re-query. Each database access takes the helper with getHelperInternal and releases it in a
 * finally block.
 */
package be.torlenix.congres.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.TimeLineCursorAdapter;
import be.torlenix.congres.adapters.TimeLineReactionsCursorAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.interfaces.TimeLineMenuInterface;
import be.torlenix.congres.interfaces.UpdateInterface;
import be.torlenix.congres.models.mainmodels.LabelsModel;
import be.torlenix.congres.models.mainmodels.TimeLineMessageModel;
import be.torlenix.congres.models.mainmodels.TimeLineMessageReactionModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.tasks.DiffUpdateTask;
import be.torlenix.congres.tasks.GetTimeLineMessageDetailsTask;
import be.torlenix.congres.tasks.SendTimeLineReactionTask;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.NotificationsUnits;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.CircularImageView;
import be.torlenix.congres.widgets.CustomProgressDialog;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class TimeLineMessageDetailsActivity extends BaseActivity {
	
	/**
	 * Event id from the "event_id" extra. It is passed to every query, task and started activity.
	 */
	private int eventId;

	/**
	 * Message id from the "id" extra, -1 when that extra is missing. It keys every query on this
	 * screen and is also stored as the menu view's tag.
	 */
	private int messageId;
	/**
	 * Author of the message, read in updateMessageDetails. It is compared with currentUserId to
	 * decide whether the message menu is shown, and diff updates check it.
	 */
	private int userId;
	/**
	 * Re-read after a login through updateAfterLogin. A value of -1 hides the reaction input row.
	 */
	private int currentUserId;
	/**
	 * True when the cursor's "cheers" column is above zero. Together with cheersCount it selects
	 * the counter text.
	 */
	private boolean cheers;
	private int cheersCount;
	/**
	 * Reaction count shown in the counters. It is changed locally on send and delete, and each
	 * change is also written to the stored message model.
	 */
	private int reactions;

	/**
	 * Intent extra key. When it is true, the keyboard is not forced hidden in onCreate, and after
	 * a successful load the reaction input takes focus and the soft keyboard opens.
	 */
	public static final String START_WRITE_REACTION = "start_write_reaction";
	private boolean startWriteReactions;

	private TimeLineReactionsCursorAdapter timeLineReactionsAdapter;
	private RecyclerView reactionsListView;

	private TextView date;
	private TextView message;

	private TextView counters;
	/**
	 * Format string used when nobody has cheered. It takes only the reaction count, while the like
	 * pattern takes the cheer count and then the reaction count.
	 */
	private String countersNoOneLikePattern;
	private String countersLikePattern;
	private ViewGroup itemsContainer;
	private ImageView menu;
	private LayoutInflater inflater;
	private int userImageSize;
	private ImageView userImage;
	private TextView reactionsTitle;
	private EditText reactionText;
	private ImageView cancelEditReaction;
	private ImageView send;

	private String title;
	private String timeZone;
	private int interactiveColor;
	private TextView userTitle;
	private TextView userSubTitle;
	private ScrollView scroll;
	
	/**
	 * Zero means the message has no linked content. A non-zero value makes the message text
	 * clickable, hides the message menu and lets showContent build an intent from contentData.
	 */
	private int contentActionType = 0;
	private String contentData;
	
	/**
	 * Set by setData and cleared in onBackPressed. A details task that finishes after the user has
	 * left therefore does not rebuild the views.
	 */
	private boolean getTimeLineMessageDetailsTaskRun = false;
    private ViewGroup imagesContainer;

	/**
	 * Edit mode for the reaction input. While it is true, sendReaction passes editedReactionId to
	 * the send task instead of -1.
	 */
	private boolean editReaction = false;

	private int editedReactionId;
	private int baseMarginHalf;
	private ViewGroup tagsContainer;
	private GetTimeLineMessageDetailsTask getTimeLineMessageDetailsTask;
	/**
	 * Filled by createCheers with every user in the likes cursor, including users whose avatars
	 * did not fit. The more button passes this set on under "ids".
	 */
	private HashSet<Integer> cheersUsersIDs = new HashSet<>();

	/**
	 * One listener shared by the fixed views and the generated avatar and more buttons. It
	 * dispatches on the view id, so generated views reuse the ids of the matching fixed views.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.more_info:
				// The HashSet is passed as a Serializable so the opened module receives every
				// cheering user, not only the visible avatars.
				Bundle bundle = new Bundle();
				bundle.putSerializable("ids", cheersUsersIDs);
				ActivityUnits.goToModuleByActionType(
						62, TimeLineMessageDetailsActivity.this, title, bundle);
				break;
			case R.id.send:
				sendReaction();
				break;
			case R.id.cancel:
				// Cancelling clears the text and leaves edit mode, so the next send creates a new
				// reaction.
				reactionText.setText("");
				editReaction = false;
				cancelEditReaction.setVisibility(View.GONE);
				break;
			case R.id.message:
				// showContent(true) allows one diff update and retry when no intent can be built
				// yet for the linked content.
				if (contentActionType != 0)
					showContent(true);
					 
				break;
			case R.id.user_image:
				// The view tag holds a user id. It is set on the author image in
				// updateMessageDetails and on each cheer avatar in createUserImage.
				Intent intent = new Intent(TimeLineMessageDetailsActivity.this, NetworkingProfileActivity.class).putExtra("event_id", eventId)
						.putExtra("user_id", ((Integer) v.getTag()).intValue()).putExtra("current_user_from_list", true)
						.putExtra("title", getIntent().getStringExtra("title"));
				// Scene transition animations with the shared element "image" are only used from
				// API 16. Both branches use request code 10001, so coming back reloads the message
				// details.
				if(Build.VERSION.SDK_INT >= 16){
					((BaseActivity) v.getContext()).startActivityForResult(intent, 10001, ActivityOptionsCompat.makeSceneTransitionAnimation( (BaseActivity) v.getContext(), v, "image").toBundle());
				} else {
					((BaseActivity) v.getContext()).startActivityForResult(intent, 10001);
				}
				break;
			case R.id.message_menu:
				NetworkingUtils.showTimeLineItemMenu(TimeLineMessageDetailsActivity.this, v, true, messageMenuInterface, userLoggedInListener, eventId);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Callbacks from the message's own menu.
	 */
	private TimeLineMenuInterface messageMenuInterface = new TimeLineMenuInterface() {
		@Override
		public void flag() {
			// Keeps the menu visible only when the current user wrote the message.
			menu.setVisibility((userId != currentUserId ? View.GONE : View.VISIBLE));
		}

		@Override
		public void delete() {
			onBackPressed();
		}

		@Override
		public void edit(int itemId) {
			// Request code 10001 makes onActivityResult reload the details after editing.
			startActivityForResult(new Intent(TimeLineMessageDetailsActivity.this, TimeLineNewMessageActivity.class).putExtra("id", itemId)
					.putExtra("event_id", eventId).putExtra("title", getIntent().getStringExtra("title")),
					10001);
		}
		
	};
	
	/**
	 * Callbacks from the reaction adapter's item menus. Each one re-queries the reactions so the
	 * list matches the database.
	 */
	private TimeLineMenuInterface reactionsMenuInterface = new TimeLineMenuInterface() {
		@Override
		public void flag() {
			createReactions();
		}

		@Override
		public void delete() {
			// The local count drops first so the counters update at once. The stored message model
			// is then decremented too, so the count read on the next query stays in step.
			reactions--;
			updateCounters();
			createReactions();
			SQLiteDataHelper dbHelper = getHelperInternal(TimeLineMessageDetailsActivity.this);
			try {
				TimeLineMessageModel model = dbHelper.getTimeLineMessagesDAO().queryForId(messageId);
				model.setReactions(model.getReactions() - 1);
				dbHelper.getTimeLineMessagesDAO().createOrUpdate(model);
			} finally {
				if (dbHelper != null) {
					releaseHelperInternal();
				}
			}
		}

		// Loads the chosen reaction into the input and switches to edit mode. A missing row
		// changes nothing.
		@Override
		public void edit(int itemId) {
			SQLiteDataHelper dbHelper = getHelperInternal(TimeLineMessageDetailsActivity.this);
			try {
				TimeLineMessageReactionModel model = dbHelper.getTimeLineMessageReactiesDAO().queryForId(itemId);
				if (model != null) {
					reactionText.setText(model.getMessage());
					// The cursor move to the end is posted so it runs after the new text has been
					// applied to the field.
					reactionText.post(new Runnable() {
						@Override
						public void run() {
							reactionText.setSelection(reactionText.getText().toString().length());
						}
					});
					editReaction = true;
					reactionText.requestFocus();
					((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(reactionText, 0);
					editedReactionId = itemId;
					cancelEditReaction.setVisibility(View.VISIBLE);
				}
			} finally {
				if (dbHelper != null) {
					releaseHelperInternal();
				}
			}
		}
		
	};

	/**
	 * Clears the error that sendReaction sets for an empty text as soon as the text changes.
	 */
	private TextWatcher reactionTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// empty
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// empty
		}

		@Override
		public void afterTextChanged(Editable s) {
			reactionText.setError(null);
		}
	};
	
	/**
	 * Given to the message menu and the reaction adapter. It runs updateAfterLogin so the current
	 * user, reactions and input visibility are refreshed.
	 */
	private UpdateInterface userLoggedInListener = new UpdateInterface() {
		@Override
		public void update() {
			updateAfterLogin();
		}
	};

	/**
	 * Reads the intent, binds views and listeners, and fills the views from local data. Only after
	 * the helper is released does it set input visibility and start the refresh with setData.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SQLiteDataHelper dbHelper = getHelperInternal(this);
		title = getIntent().getStringExtra("title");
		eventId = getIntent().getIntExtra("event_id", 0);
		try {
			
			// With no "title" extra, the title is read from the database.
			if (TextUtils.isEmpty(title))
				title = LFUtils.getTitle(66, dbHelper);
			
			setTitle(title);
			
			countersNoOneLikePattern = getString(R.string.timeline_counters_no_one_like);
			countersLikePattern = getString(R.string.timeline_counters_like);
			
			currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
			
			interactiveColor = LFUtils.getInteractiveColor(dbHelper);
			
			timeZone = ConfigUnits.getString(dbHelper, "eventsTimeZone");
			
			baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
			userImageSize = (int) getResources().getDimension(R.dimen.smaller_item_logo);
			
			messageId = getIntent().getIntExtra("id", -1);
			
			startWriteReactions = getIntent().getBooleanExtra(START_WRITE_REACTION, false);
			
			// The keyboard stays hidden unless the screen was opened to write a reaction.
			if (!startWriteReactions)
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			reactionsTitle = (TextView) findViewById(R.id.reactions_title);
			itemsContainer = (ViewGroup) findViewById(R.id.items_container);
			imagesContainer = (ViewGroup) findViewById(R.id.images_container);
			tagsContainer = (ViewGroup) findViewById(R.id.tags_container);
			reactionsListView = (RecyclerView) findViewById(R.id.reactions_container);
			scroll = (ScrollView) findViewById(R.id.scroll);
			inflater = LayoutInflater.from(TimeLineMessageDetailsActivity.this);

			send = (ImageView) findViewById(R.id.send);
			send.setOnClickListener(onClickListener);
			
			userImage = (ImageView) findViewById(R.id.user_image);
			userImage.setOnClickListener(onClickListener);
			userTitle = (TextView) findViewById(R.id.user_title);
			userSubTitle = (TextView) findViewById(R.id.user_sub_title);

			cancelEditReaction = (ImageView) findViewById(R.id.cancel);
			cancelEditReaction.setOnClickListener(onClickListener);
			
			message = (TextView) findViewById(R.id.message);
			message.setVisibility(View.VISIBLE);
			message.setLinkTextColor(interactiveColor);
			
			menu = (ImageView) findViewById(R.id.message_menu);
			menu.setOnClickListener(onClickListener);
			// The message id is stored as the tag of the menu view. That view is then handed to
			// showTimeLineItemMenu.
			menu.setTag(messageId);
			
			date = (TextView) findViewById(R.id.date);
			date.setVisibility(View.VISIBLE);
			
			counters = (TextView) findViewById(R.id.counters);
			counters.setVisibility(View.VISIBLE);
			
			reactionText = (EditText) findViewById(R.id.reaction_edit_text);
			reactionText.addTextChangedListener(reactionTextWatcher);
			
			// Fills the views from local data right away, before the details task finishes.
			updateMessageDetails();
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}
		updateReactionViewVisibility();
		setData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10001 is used for the profile and message editor screens, so returning from either
		// re-reads the message.
		switch (requestCode) {
		case 10001:
			updateMessageDetails();
			break;
		default:
			break;
		}
		// When the returned data marks something as updated or removed, onPerformDiffUpdatedResult
		// checks that the author still exists before reloading.
		if (isResultUpdated(data) || isResultRemoved(data)) {
			onPerformDiffUpdatedResult();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean isSomeDetailsActivity() {
		return false;
	}

	@Override
	public boolean isHidingActionBar() {
		return false;
	}

	@Override
	public int getTopImageHeightForAbAnimation() {
		return 0;
	}

	@Override
	public boolean isCrossNavigationProhibited() {
		return true;
	}

	@Override
	public int getContentViewId() {
		return R.layout.timeline_message_details_activity;
	}

	@Override
	public boolean hideKeyboard() {
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// Clearing the flag makes the pending task's onPostExecute skip its view rebuild.
		if (getTimeLineMessageDetailsTask != null) {
			getTimeLineMessageDetailsTaskRun = false;
		}
		super.onBackPressed();
	}

	/**
	 * Picks a counter format and shows the text as EDITABLE so the layout listener can read it
	 * back with getEditableText. The no-one pattern is used only when cheersCount is 0 and the
	 * user has not cheered. Otherwise the like pattern is parsed as HTML, for example
	 * format(countersLikePattern, 3, 2) for 3 cheers and 2 reactions.
	 */
	private void updateCounters() {
		if (cheersCount == 0 && !cheers) {
			counters.setText(String.format(countersNoOneLikePattern, reactions), TextView.BufferType.EDITABLE);
		} else if (cheersCount == 0) {
			counters.setText(Html.fromHtml(String.format(countersLikePattern, cheersCount, reactions)), TextView.BufferType.EDITABLE);
		} else if (cheers) {
			counters.setText(Html.fromHtml(String.format(countersLikePattern, cheersCount, reactions)), TextView.BufferType.EDITABLE);
		} else {
			counters.setText(Html.fromHtml(String.format(countersLikePattern, cheersCount, reactions)), TextView.BufferType.EDITABLE);
		}
		// After layout, text that wraps to more than one line is converted to HTML. Each "&#8226;
		// " separator becomes a bullet followed by a line break and the paragraph tag is dropped,
		// so each part starts on its own line. The listener removes itself after the first call.
		counters.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (counters.getLineCount() > 1) {
                    counters.setText(Html.fromHtml(Html.toHtml(counters.getEditableText()).replace("&#8226; ", "•<br>").replace("<p dir=\"ltr\">", "")),
                            TextView.BufferType.EDITABLE);
                }
                counters.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
		});
	}
	
	/**
	 * Adds a header and one horizontal row of cheer avatars to itemsContainer, then a divider.
	 * Nothing is added when the likes cursor is empty.
	 */
	private void createCheers() {
        LinearLayout container = new LinearLayout(TimeLineMessageDetailsActivity.this);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        container.setBackgroundColor(getResources().getColor(R.color.white));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(baseMarginHalf * 2, 0, baseMarginHalf * 2, 0);
        container.setLayoutParams(params);

        String[] COLUMNS = new String[]{"_id", "image"};

		SQLiteDataHelper dbHelper = getHelperInternal(TimeLineMessageDetailsActivity.this);
		Cursor cursor = null;
		try {

            cheersUsersIDs.clear();
            cursor = dbHelper.getPreparedQueries().getTimeLineMessageLikes(messageId, COLUMNS);
            // The available width is the screen width minus eight half margins, and each avatar
            // takes its size plus two half margins. For example, 1080 px wide, 16 px half margin
            // and 96 px avatars give 952 / 128 = 7 slots.
            int usersContainerWidth = (int) ImageUtils.getXWindowSize(TimeLineMessageDetailsActivity.this) - baseMarginHalf * 8;
            int oneUserImageWidth = userImageSize + (baseMarginHalf * 2);
            if (cursor.moveToFirst()) {
                final int size = cursor.getCount();
                int countOfUsersWhichCanPlacedOnScreen = usersContainerWidth / oneUserImageWidth;
                // The more button is added when the users fill or exceed the slots. With 7 slots
                // and 7 or more users, 6 avatars and the button are shown; with 5 users, all 5 are
                // shown and there is no button. If no slot fits at all, the count becomes -1 and
                // only the button is added.
                boolean addMoreButton = countOfUsersWhichCanPlacedOnScreen <= size;
                int countOfDisplayedUsers = size;
                if(addMoreButton){
                	countOfDisplayedUsers = countOfUsersWhichCanPlacedOnScreen - 1;
                }
            	TextView header = (TextView) inflater.inflate(R.layout.details_timeline_header, itemsContainer, false);
            	header.setText(getString(R.string.timeline_cheers));
            	itemsContainer.addView(header);
            	// The loop walks the whole cursor even past the displayed avatars, because
            	// cheersUsersIDs must hold every user for the more button.
            	for(int i = 0; i < size; i++){
            		int userId = cursor.getInt(cursor.getColumnIndex("_id"));
            		cheersUsersIDs.add(userId);
                	if(i < countOfDisplayedUsers)
                		container.addView(createUserImage(userId, cursor.getInt(cursor.getColumnIndex("image"))));
                    cursor.moveToNext();
            	}
                if(addMoreButton)
                	container.addView(createMoreButton());
                
                itemsContainer.addView(container);
                addDivider(true, itemsContainer);
            }
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}
	}

	/**
	 * The id R.id.user_image sends clicks to the profile branch of onClickListener, and the tag
	 * supplies the user id.
	 */
	private ImageView createUserImage(int userId,int imageId){
        CircularImageView image = new CircularImageView(TimeLineMessageDetailsActivity.this);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(userImageSize, userImageSize);
        params.setMargins(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        image.setLayoutParams(params);
        image.setId(R.id.user_image);
        image.setTag(userId);

        AsyncImageLoader.displayImage(image, imageId);
        image.setOnClickListener(onClickListener);
        
        return image;
	}
	
    /**
     * The id R.id.more_info sends clicks to the branch that opens the cheering users list.
     */
    private View createMoreButton() {
		ImageView view = new ImageView(TimeLineMessageDetailsActivity.this);
    	view.setId(R.id.more_info);
		view.setOnClickListener(onClickListener);
		view.setBackgroundResource(R.drawable.ic_time_line_more);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(userImageSize, userImageSize);
        params.setMargins(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        view.setLayoutParams(params);
		return view;
	}

	/**
	 * full selects the full-width divider with shadow and padding. Otherwise the plain divider is
	 * used.
	 */
	private void addDivider(boolean full, ViewGroup container) {
		container.addView(inflater.inflate(full ? R.layout.details_divider_full_with_shadow_and_padding : R.layout.details_divider, container, false));
	}

	private void addDividerWithOutMargin(ViewGroup container) {
		container.addView(inflater.inflate(R.layout.details_divider_full_with_shadow, container, false));
	}

	/**
	 * Re-reads the single message row by id and refreshes every message view plus the counters.
	 * Without a row the views are left as they are. It runs on create, after results with code
	 * 10001, and after each successful details load.
	 */
	private void updateMessageDetails() {
		SQLiteDataHelper dbHelper = getHelperInternal(TimeLineMessageDetailsActivity.this);
		Cursor cursor = null;
		try {
			Set<Integer> ids = new HashSet<Integer>();
			ids.add(messageId);
			cursor = dbHelper.getPreparedQueries().getTimeLineMessages(currentUserId, false, false, ids, null, eventId, TimeLineCursorAdapter.COLUMNS);
			if (cursor.moveToFirst()) {

				contentActionType  = cursor.getInt(cursor.getColumnIndex("content_type"));
				contentData  = cursor.getString(cursor.getColumnIndex("content_data"));
				// The tags container is cleared first so repeated calls do not stack tag groups. A
				// divider follows only when tags were added.
				tagsContainer.removeAllViews();
				ViewUtils.createItemTagGroups(this, 
						66, 
						messageId, 
						false, 
						null, 
						inflater, 
						tagsContainer, 
						false);
	            if (tagsContainer.getChildCount() > 0) {
	                addDividerWithOutMargin(tagsContainer);
	            }

				userId = cursor.getInt(cursor.getColumnIndex("user_id"));
				final boolean isFlagged = cursor.getInt(cursor.getColumnIndex("is_flaged")) == 1;
				
				userImage.setTag(userId);
				AsyncImageLoader.displayImage(userImage, cursor.getInt(cursor.getColumnIndex("image")));

				message.setText(cursor.getString(cursor.getColumnIndex("message")));
				if(contentActionType != 0){
					message.setOnClickListener(onClickListener);
					// After layout, the linked content's pattern is appended to the message. More
					// than five lines are cut at the end of the fifth line.
					message.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            try {
                                String messagePattern = getString(R.string.timeline_message_pattern);
                                // moreLength is the pattern without its two-character placeholder,
                                // plus 8. For example, a 12-character pattern gives 18, so a fifth
                                // line ending at character 300 keeps substring(0, 282). If
                                // moreLength is not below that end, nothing is cut.
                                int moreLength = messagePattern.length() - 2 + 8;
                                int greyColor = getResources().getColor(
                                        R.color.grey);
                                if (message.getLineCount() > 5) {
                                    int length = message.getLayout().getLineEnd(4);
                                    message.setText(String.format(messagePattern, message.getText().toString()
                                            .substring(0, length - (moreLength >= length ? 0 : moreLength))));
                                } else {
                                    message.setText(String.format(messagePattern, message.getText().toString()));
                                }
                                Spannable s = new SpannableString(message.getLayout().getText());

                                // The grey span runs from the pattern length minus 2 before the
                                // end up to the end. It covers the pattern's text after its
                                // placeholder, which only lines up when the placeholder comes
                                // first. Any failure is printed, and the listener is removed
                                // either way.
                                s.setSpan(new ForegroundColorSpan(greyColor), s.length() - messagePattern.length() + 2, s.length(),
                                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                message.setText(s);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            message.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
					});
				}
				ViewUtils.createTimelineImages(this, dbHelper, messageId, imagesContainer);
				// The menu is hidden for a flagged message by another user and for any message
				// with linked content. For example, your own flagged message without content keeps
				// its menu.
				menu.setVisibility(((userId != currentUserId && isFlagged) || contentActionType != 0 ? View.GONE : View.VISIBLE));
				
				String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
				String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
				String insertion = cursor.getString(cursor.getColumnIndex("name_insertion"));
				
				// An empty last name falls back to "full_name". Otherwise the name is first name,
				// optional insertion and last name joined by spaces, for example "Jan", "van",
				// "Dam" gives "Jan van Dam".
				if (TextUtils.isEmpty(lastName))
					userTitle.setText(cursor.getString(cursor.getColumnIndex("full_name")));
				else {
					StringBuilder titleData = new StringBuilder();
					titleData.append(firstName);
					if (!TextUtils.isEmpty(insertion))
						titleData.append(' ').append(insertion);
					if (!TextUtils.isEmpty(lastName))
						titleData.append(' ').append(lastName);
					userTitle.setText(titleData.toString());
				}
				
				// The subtitle is position, then company. The ", " separator is only added when
				// the position is not empty. With both empty, the subtitle view is hidden.
				StringBuilder subTitle = new StringBuilder();
				String position = cursor.getString(cursor.getColumnIndex("position"));
				if (!TextUtils.isEmpty(position))
					subTitle.append(position);
				String company = cursor.getString(cursor.getColumnIndex("company"));
				if (!TextUtils.isEmpty(company))
					subTitle.append(subTitle.length() != 0 ? ", " : "").append(company);
				if(!TextUtils.isEmpty(subTitle.toString())){
					userSubTitle.setText(subTitle);
					userSubTitle.setVisibility(View.VISIBLE);
				}
				else
					userSubTitle.setVisibility(View.GONE);
				
				cheers = cursor.getInt(cursor.getColumnIndex("cheers")) > 0;
				date.setText(DateUtils.getTimeLineDate(this, timeZone, cursor.getLong(cursor.getColumnIndex("postedAt")), true, Global.currentLanguage));
				
				reactions = cursor.getInt(cursor.getColumnIndex("reactions"));
				
				cheersCount = cursor.getInt(cursor.getColumnIndex("cheers_count"));
				
				updateCounters();
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}
	}

	/**
	 * Starts a fresh details task and shows the progress bar. The previous task reference is only
	 * dropped.
	 */
	private void setData() {
		getTimeLineMessageDetailsTaskRun = true;
		if (getTimeLineMessageDetailsTask != null)
			getTimeLineMessageDetailsTask = null;
		updateProgressBarVisibility(true);
		getTimeLineMessageDetailsTask = new GetTimeLineMessageDetailsTask(this, false, messageId, eventId) {
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// isDestroyed exists only from API 17, so on API 16 and lower just the finishing
				// and run-flag checks apply. The result must also be true.
				if ((Build.VERSION.SDK_INT <= 16 || !TimeLineMessageDetailsActivity.this.isDestroyed()) && !TimeLineMessageDetailsActivity.this.isFinishing() && getTimeLineMessageDetailsTaskRun && result) {
					// itemsContainer is cleared first so the cheers and reactions are rebuilt in
					// order and not duplicated.
					itemsContainer.removeAllViews();
					createCheers();
					createReactions();
					updateMessageDetails();
					if (startWriteReactions) {
						reactionText.requestFocus();
						((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(reactionText, 0);
					}
				}
				updateProgressBarVisibility(false);
			}
		};
		getTimeLineMessageDetailsTask.execute();
	}

	/**
	 * Queries the reactions for this message. The title and list are hidden when there are none.
	 */
	private void createReactions() {
		SQLiteDataHelper dbHelper = getHelperInternal(this);
		try {
			Cursor cursor = dbHelper.getPreparedQueries().getTimeLineMessageReacties(messageId, TimeLineReactionsCursorAdapter.COLUMNS);
			reactionsTitle.setVisibility(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
			reactionsListView.setVisibility(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
			// The first call creates the adapter and layout manager. Later calls swap in the new
			// cursor. The cursor is handed to the adapter and is not closed here.
			if (timeLineReactionsAdapter == null) {
				timeLineReactionsAdapter = new TimeLineReactionsCursorAdapter(this, cursor, eventId, getIntent().getStringExtra("title"), reactionsMenuInterface, userLoggedInListener);
                reactionsListView.setAdapter(timeLineReactionsAdapter);
                reactionsListView.setLayoutManager(new LinearLayoutManager(this));
                reactionsListView.setHasFixedSize(false);
                timeLineReactionsAdapter.setCurrentUserId(currentUserId);
			} else
				timeLineReactionsAdapter.swapCursor(cursor);
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}
	}

	/**
	 * A trimmed empty text shows an error on the field, and no network shows a snackbar. Otherwise
	 * the reaction is sent with editedReactionId in edit mode, or -1 for a new reaction.
	 */
	private void sendReaction() {
		String text = reactionText.getText().toString().trim();
		if (text.length() == 0) {
			reactionText.setError(getResources().getString(R.string.message_body_empty));
		} else {
			if (!Network.isNetworkAvailable(this)) {
				CancelableSnackBar.make(getView(), this, R.string.network_unavailable, 0).show();
			} else {
				new SendTimeLineReactionTask(this, editReaction ? editedReactionId : -1, text, currentUserId, messageId, eventId) {
					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						if (result) {
							if (editReaction)
								cancelEditReaction.setVisibility(View.GONE);
							reactionText.setText("");
							createReactions();
							// After a successful send, the app bar behaviour gets a large negative
							// offset and the reactions list scrolls to its first item.
							AppBarLayout ab = (AppBarLayout) findViewById(R.id.app_bar_layout);
							CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)ab.getLayoutParams();
				            AppBarLayout.Behavior behavior = (AppBarLayout.Behavior)params.getBehavior();
				            if(behavior != null)
			                {
			                    behavior.setTopAndBottomOffset(-5000);
			                    ab.requestLayout();
			                }
							reactionsListView.scrollToPosition(0);
							// Editing leaves the count unchanged. Only a new reaction increments
							// the local counter and the stored message model.
							if (editReaction) {
								editReaction = false;
							} else {
								reactions++;
								updateCounters();
								SQLiteDataHelper dbHelper = getHelperInternal(TimeLineMessageDetailsActivity.this);
								try {
									TimeLineMessageModel model = dbHelper.getTimeLineMessagesDAO().queryForId(messageId);
									model.setReactions(model.getReactions() + 1);
									dbHelper.getTimeLineMessagesDAO().createOrUpdate(model);
								} finally {
									if (dbHelper != null) {
										releaseHelperInternal();
									}
								}
							}
						}
					}
				}.execute();
			}
		}
	}

	/**
	 * Checks in the background whether the message author still exists. If so, it reloads with
	 * setData. If not, it marks the result as removed and closes the screen. diffUpdateRun gates
	 * the result handling.
	 */
	@Override
	protected void onPerformDiffUpdatedResult() {
		super.onPerformDiffUpdatedResult();
		new AsyncTaskCompat<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				diffUpdateRun = true;
				SQLiteDataHelper dbHelper = getHelperInternal(TimeLineMessageDetailsActivity.this);
				try {
					if (!NetworkingUtils.checkUserExist(TimeLineMessageDetailsActivity.this, userId))
						return false;
				} finally {
					if (dbHelper != null) {
						OpenHelperManager.releaseHelper();
					}
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (diffUpdateRun) {
					if (result)
						setData();
					else {
						setResultRemoved();
						finish();
					}
				}
			}
		}.safeExecute();
	}

	/**
	 * Re-reads the current user after a login, passes it to the reaction adapter, reloads the data
	 * and updates the input row visibility.
	 */
	private void updateAfterLogin() {
		SQLiteDataHelper dbHelper = getHelperInternal(this);
		try {
			currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
			if (timeLineReactionsAdapter != null)
				timeLineReactionsAdapter.setCurrentUserId(currentUserId);
			setData();
			updateReactionViewVisibility();
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}
	}

	/**
	 * The parent of the edit text is the whole input row. It is shown only when currentUserId is
	 * not -1.
	 */
	private void updateReactionViewVisibility() {
		((View) reactionText.getParent()).setVisibility(currentUserId != -1 ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Opens the linked content when an intent can be built. Otherwise, if allowed and no diff
	 * update is already running, it runs DiffUpdateTask and retries once with useDiffUpdate false,
	 * so it cannot loop. Failing that, it shows the "deep_linking_notification_no_data" label, or
	 * R.string.nothing_to_show when that label is empty.
	 */
	private void showContent(boolean useDiffUpdate) {
		SQLiteDataHelper dbHelper = getHelperInternal(this);
		try {
			if (contentActionType != 0) {
				Intent startActivityIntent = NotificationsUnits.buildContentIntent(
						this, 
						title, 
						contentActionType, 
						contentData);
				if(startActivityIntent != null)
					startActivityForResult(startActivityIntent, 0);
				else if(useDiffUpdate && !DiffUpdateTask.isUpdateRun){
		            // The dialog created here is dismissed in the task's onPostExecute before the
		            // retry.
		            final CustomProgressDialog dialog = new CustomProgressDialog(this);
		            dialog.setCancelable(false);
					new DiffUpdateTask(this, DiffUpdateTask.Mode.DIFF_UPDATE, null, null, false, false){
						
						@Override
						protected void onPostExecute(DiffUpdateTask.UpdateResult result) {
							super.onPostExecute(result);
			                dialog.dismiss();
							showContent(false);
						}
					}.execute();
				}else{
					String errorText = LabelsModel.getLabel(dbHelper, "deep_linking_notification_no_data");
					AlertDialog.Builder b = new AlertDialog.Builder(this);
					if(TextUtils.isEmpty(errorText))
						errorText = getString(R.string.nothing_to_show);
					b.setMessage(errorText)
					.setCancelable(true)
					.setPositiveButton(R.string.button_yes, null)
					.create().show();
				}
			}
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}
	}

}
