/*
 * Shows a one-to-one chat between the local user and the subscriber whose id comes in the intent.
 * Messages are read from the local database and refreshed from the network. onCreate wires up the
 * list, swipe refresh, send button and length check, then loads the partner's header and the
 * messages once. While the activity is resumed, a handler-driven runnable fetches messages every
 * mInterval milliseconds, and onPause cancels it. Every path that fetches ends in
 * updateMessageList: polling, swipe, a successful send and a diff update. updateMessageList
 * rebuilds the adapter from getMessages and either keeps or moves the scroll position.
 */
package be.torlenix.congres.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.NetworkingChatAdapter;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.RequestResult;
import be.torlenix.congres.models.mainmodels.MMChatModel;
import be.torlenix.congres.models.mainmodels.MMUserModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.FetchNetworkingMessagesTask;
import be.torlenix.congres.tasks.SendPrivateMessageTask;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkingChatActivity extends BaseActivity {

	/**
	 * Created in onCreate and used to schedule mStatusChecker on the main thread.
	 */
	private Handler mHandler;
	// polling interval for new messages, in milliseconds
	private final int mInterval = 8000;

	/**
	 * The send button is shown only while the input holds between 1 and this many characters.
	 */
	private static final int MAX_CHARS = 500;

	public static final String ARG_USER_ID = "user_id";
	public static final int REQUEST_CHAT = 1701;

	private NetworkingChatAdapter adapter;
	private int subscriberId;
	private EditText edit;
	private ImageButton send;
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The keyboard stays hidden when the screen opens, until the user taps the input.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		final String title = getIntent().getStringExtra("title");

		// Falls back to 0 when the extra is missing. It identifies the chat partner for queries,
		// sending and the adapter.
		subscriberId = getIntent().getIntExtra(ARG_USER_ID, 0);

		SQLiteDataHelper dbHelper = getHelperInternal(this);
		try {
			// Without a title extra, LFUtils supplies one for key 63. getUserData later replaces
			// it with the partner's name if the user row exists.
			setTitle((TextUtils.isEmpty(title)) ? LFUtils.getTitle(
					63, dbHelper) : title);

			mHandler = new Handler();

			list = (ListView) findViewById(android.R.id.list);

			// Normal transcript mode with stacking from the bottom keeps the newest messages at
			// the bottom and auto-scrolls only when the list is already at the end.
			list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
			list.setStackFromBottom(true);

			final SwipeRefreshLayout refresh = (SwipeRefreshLayout) findViewById(R.id.networking_list_refresh);
			refresh.setColorScheme(R.color.holo_red_light,
					R.color.holo_green_light, R.color.holo_blue_light,
					R.color.holo_orange_light);
			refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {

					// On a successful fetch, the partner header and the message list are reloaded
					// from the database.
					new FetchNetworkingMessagesTask(
							NetworkingChatActivity.this, false, false) {
						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							if (result) {
								getUserData();
								updateMessageList();
							}
							refresh.setRefreshing(false);
						}

						@Override
						protected void onCancelled() {
							refresh.setRefreshing(false);
						}
					}.execute();

					// Hides the spinner after 3 seconds even if the fetch has not finished, so the
					// indicator does not stay up for a slow task.
					refresh.postDelayed(new Runnable() {
						@Override
						public void run() {
							refresh.setRefreshing(false);
						}
					}, 3000);
				}
			});

			send = (ImageButton) findViewById(R.id.networking_chat_send);
			send.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a network the message is not sent and the typed text stays in place.
					if (!Network.isNetworkAvailable(NetworkingChatActivity.this)) {
						CancelableSnackBar.make(
								NetworkingChatActivity.this.getView(),
								NetworkingChatActivity.this,
								R.string.network_unavailable,
								0).show();
					} else {
						updateProgressBarVisibility(true);
						// Sends the current text to subscriberId. Only an OK status triggers a
						// fresh fetch and clears the input; any other status leaves the text for
						// another try.
						new SendPrivateMessageTask(
								NetworkingChatActivity.this, edit.getText()
										.toString(), subscriberId) {
							@Override
							protected void onPostExecute(RequestResult result) {
								super.onPostExecute(result);
								updateProgressBarVisibility(false);
								if (result.getStatus() == RequestResult.Status.OK) {
									updateProgressBarVisibility(true);
									new FetchNetworkingMessagesTask(
											NetworkingChatActivity.this, false,
											false) {
										@Override
										protected void onPostExecute(
												Boolean result) {
											super.onPostExecute(result);
											updateProgressBarVisibility(false);
											if (result) {
												getUserData();
												updateMessageList();
											}
										}
									}.execute();
									// Clearing the text fires the watcher, which hides the send
									// button because the length becomes 0.
									edit.setText("");
								}
							}
						}.execute();
					}
				}
			});

			((GradientDrawable) send.getBackground()).setColor(LFUtils
					.getActionBarColor(dbHelper));

			// The adapter takes its colour and the events time zone while the helper is still
			// held, before the finally block releases it.
			adapter = new NetworkingChatAdapter(this, subscriberId,
					LFUtils.getInteractiveColor(dbHelper),
					ConfigUnits.getString(dbHelper,
							"eventsTimeZone"));
			list.setAdapter(adapter);
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}

		// edit is assigned after the send listener is created. That listener only reads edit when
		// clicked, which is after onCreate has finished.
		edit = (EditText) findViewById(R.id.messageText);
		edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int chars = edit.getText().length();
				// For example, 0 or 501 characters hide the button, while 1 or 500 show it.
				if (chars == 0 || chars > MAX_CHARS) {
					send.setVisibility(View.GONE);
				} else {
					send.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Setting empty text triggers onTextChanged, so the send button starts hidden.
		edit.setText("");
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE);
				// When the keyboard is accepting input, jumps to the last row so the newest
				// message stays visible above it.
				if (imm.isAcceptingText()) {
					if (list != null && list.getCount() != 0) {
						list.setSelection(list.getCount() - 1);
					}
				}
			}
		});

		getUserData();
		updateMessageList();
	}

	// fetches new messages and reschedules itself
	private Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {
			updateProgressBarVisibility(true);
			new FetchNetworkingMessagesTask(NetworkingChatActivity.this,
					false, false) {
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					if (result) {
						updateMessageList();
					}
					updateProgressBarVisibility(false);
				}
			}.execute();

			// Reschedules without waiting for the fetch to finish, so each period is measured from
			// the start of a run.
			mHandler.postDelayed(mStatusChecker, mInterval);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Runs the checker at once, so each resume fetches immediately and then every mInterval.
		startRepeatingTask();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing the pending callback stops polling while the activity is not in the foreground.
		stopRepeatingTask();
	}

	/**
	 * Saves the first visible row and its pixel offset below the list padding, then rebuilds the
	 * adapter. If the row count changed, it jumps to the last row. For example, 10 rows becoming
	 * 11 selects row 10. Otherwise the saved position and offset are restored so the view does not
	 * jump.
	 */
	public void updateMessageList() {
		int mStateRowCount = adapter.getCount();
		int mStateScrollPosition = list.getFirstVisiblePosition();
		int mStateScrollOffset = 0;
		View firstChild = list.getChildAt(0);
		if (firstChild != null) {
			mStateScrollOffset = firstChild.getTop() - list.getPaddingTop();
		}
		adapter.clear();
		adapter.addAll(getMessages());
		adapter.notifyDataSetChanged();
		// Any change in count moves to the end, including a drop in count.
		if (mStateRowCount != adapter.getCount()) {
			list.setSelection(adapter.getCount() - 1);
		} else {
			list.setSelectionFromTop(mStateScrollPosition, mStateScrollOffset);
		}
	}

	/**
	 * Looks up the partner by subscriberId and sets the title to their current name. If they have
	 * an image, it is sized to the action bar height minus two half margins and shown cropped as
	 * the logo. For example, a 168px bar with a 12px half margin gives a 144px image.
	 */
	private void getUserData() {

		SQLiteDataHelper dbHelper = getHelperInternal(this);
		MMUserModel model = null;
		try {
			model = dbHelper.getMMUserDAO().queryForId(subscriberId);
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}
		if (model != null) {
			int imageId = model.getImageId();

			setTitle(model.getCurrentName(true));

			// An imageId of -1 skips the logo, leaving the title as the only header change.
			if (imageId != -1) {
				try {

					TypedValue tv = new TypedValue();
					if (getTheme().resolveAttribute(
							android.R.attr.actionBarSize, tv, true)) {
						int actionBarHeight = TypedValue
								.complexToDimensionPixelSize(tv.data,
										getResources().getDisplayMetrics());

						int height = (actionBarHeight - (int) getResources()
								.getDimension(R.dimen.base_margin_half) * 2);

						Bitmap image = ImageUtils
								.getResizeBitmapFromUrl(ImageUtils.getImageFile(
										imageId).getAbsolutePath(), height);

						ActionBar actionBar = getSupportActionBar();

						if (actionBar != null) {
							actionBar.setHomeButtonEnabled(true);
							actionBar.setDisplayShowHomeEnabled(true);
							actionBar.setDisplayUseLogoEnabled(true);
							actionBar.setLogo(new BitmapDrawable(getResources(),
									ImageUtils.getCroppedBitmap(image)));
							actionBar.setDisplayShowTitleEnabled(true);
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Collects both directions of the conversation: messages the local user sent to the partner
	 * and messages the partner sent to the local user. Each message is marked read and written
	 * back on every rebuild. On an exception it returns whatever was added before the failure.
	 */
	private List<MMChatModel> getMessages() {
		List<MMChatModel> result = new ArrayList<MMChatModel>();

		SQLiteDataHelper dbHelper = getHelperInternal(this);
		try {
			// Yields the local user's id, which is used as author in the first query and recipient
			// in the second.
			int currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
			List<MMChatModel> authoredMessages = dbHelper.getMessageChatDAO()
					.queryBuilder().orderBy("created", true)
					.where().eq("author_id", currentUserId)
					.and().eq("recipient_id", subscriberId)
					.query();
			List<MMChatModel> receivedMessages = dbHelper.getMessageChatDAO()
					.queryBuilder().orderBy("created", true)
					.where().eq("author_id", subscriberId)
					.and().eq("recipient_id", currentUserId)
					.query();

			result.addAll(authoredMessages);
			result.addAll(receivedMessages);

			for (MMChatModel model : result) {
				model.setAlreadyRead(true);
				dbHelper.getMessageChatDAO().update(model);
			}

			// The merged list holds two separately ordered blocks. Sorting by MMChatModel's
			// natural order interleaves them into one thread.
			Collections.sort(result);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}

		return result;
	}

	void startRepeatingTask() {
		// The first run executes synchronously on the caller's thread; later runs come from
		// mHandler.
		mStatusChecker.run();
	}

	void stopRepeatingTask() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mStatusChecker);
		}
	}

	@Override
	protected void onPerformDiffUpdatedResult() {
		super.onPerformDiffUpdatedResult();
		// After the base class applies a diff update, the header and messages are reloaded so they
		// reflect the new data.
		getUserData();
		updateMessageList();
	}

	/**
	 * These overrides answer BaseActivity's layout and navigation queries with fixed values for
	 * this screen.
	 */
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
		// This layout must contain the list, refresh layout, send button and input that onCreate
		// looks up by id.
		return R.layout.networking_chat;
	}

	@Override
	public boolean hideKeyboard() {
		return false;
	}
}
