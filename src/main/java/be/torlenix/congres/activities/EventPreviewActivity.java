/*
 * Shows a preview of one event stored in the local database. InitDataTask loads the event and its
 * derived strings (formatted date, tags, image flag) into fields on a background thread, then
 * setData builds a column of detail rows, dividers and action buttons on the UI thread. The
 * download button runs a diff update for the event's code, refreshes the events list and replaces
 * this screen with the details screen. When a diff update result arrives, the activity checks
 * whether the event still exists and either reloads or finishes as removed. The flags initDataRun
 * and diffUpdateRun let results that arrive late be ignored after back is pressed or the screen is
 * left.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.EventModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.tasks.BaseAsyncTask;
import be.torlenix.congres.tasks.DiffUpdateTask;
import be.torlenix.congres.tasks.UpdateEventsListTask;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.CustomProgressDialog;
import be.torlenix.congres.widgets.DetailsWebView;
import be.torlenix.congres.widgets.DrawableAlignedButton;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;
import be.torlenix.congres.widgets.dialogs.PrivateEventLoginDialog;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class EventPreviewActivity extends BaseActivity {

	/**
	 * Set true in InitDataTask.onPreExecute; onPostExecute renders only while it is still true, so
	 * clearing it makes a pending load drop its result.
	 */
	private boolean initDataRun = false;
	/**
	 * Set on the background thread of the existence check in onPerformDiffUpdatedResult; that
	 * check's onPostExecute acts only if it is still true.
	 */
	private boolean diffUpdateRun = false;

	private InitDataTask initDataTask = null;

	private EventModel model;

	private LayoutInflater inflater;
	private ViewGroup itemsContainer;
	private TextView titleView;
	private ImageView image;
	private DetailsWebView fullDescriptionWebView;

	/**
	 * Fields from here down are written by initData on a worker thread and read by setData on the
	 * UI thread, which runs only after the task's background step has completed.
	 */
	private String fullInfo;
	private String date;
	private String price;
	private String address;
	private String title;
	private String tags;
	private int eventId;
	/**
	 * A value of -1 hides the registration button in setData.
	 */
	private int currentUserId;
	private boolean isDefaultImage;
	private boolean loginRequired;

	/**
	 * Kept so it can be passed on to the details screen after a download.
	 */
	private String actionBarTitle;
	private int interactiveColor;

	private String imageProvider;

	private String registrationUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper is released in finally even if a config lookup throws.
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			imageProvider = ConfigUnits.getString(helper, "api.image-provider-ex");
			// A non-empty title from the intent wins; an empty or missing one falls back to the
			// configured title.
			String title = getIntent().getStringExtra("title");
			if (TextUtils.isEmpty(title)) {
				title = LFUtils.getTitle(27, helper);
			}
			actionBarTitle = title;
			setTitle(actionBarTitle);
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}

		itemsContainer = (ViewGroup) findViewById(R.id.items_container);
		titleView = (TextView) findViewById(R.id.title);
		image = (ImageView) findViewById(R.id.image);
		inflater = LayoutInflater.from(this);

		initDataTask = new InitDataTask();
		// Views are looked up before the task starts because setData uses them when the task
		// finishes.
		initDataTask.safeExecute();
	}

	@Override
	public void onBackPressed() {
		diffUpdateRun = false;
		// Clearing initDataRun makes an InitDataTask still in flight skip setData.
		if (initDataTask != null) initDataRun = false;
		super.onBackPressed();
	}

	private void initData() {
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			// A missing extra gives id 0.
			eventId = getIntent().getIntExtra("event_id", 0);
			model = helper.getEventsDAO().queryForId(eventId);
			interactiveColor = LFUtils.getInteractiveColor(helper);
			price = model.getPrice();
			title = model.getTitle();
			address = model.getAddress();
			loginRequired = model.isLoginRequired();

			// Runs after model is assigned, because getDate reads the start and end times from it.
			date = getDate(ConfigUnits.getString(helper, "eventsTimeZone"));

			fullInfo = model.getDescription();

			registrationUrl = model.getRegistrationUrl();

			// The image is treated as absent when its id equals the configured default
			// content-page image id or is -1.
			isDefaultImage = (ConfigUnits.getInt(helper, "imagesDefaultContentPageId") == model.getImageId()) || (model.getImageId() == -1);

			currentUserId = NetworkingUtils.ensureSelfUserExist(helper);

			tags = helper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, eventId, 27, false);

		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}
	}

	private void setData() {
		// setData can run again when a diff update reloads the data, so the rows from the previous
		// pass are cleared first.
		itemsContainer.removeAllViews();
		if (isVisible(title)) {
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.GONE);
		}

		if (isDefaultImage) {
			image.setVisibility(View.GONE);
		} else {
			AsyncImageLoader.displayImage(this, image, model.getImageId(), null, null, imageProvider);
		}

		if (isVisible(fullInfo)) {
			initWebView();
		}

		// The leading full divider appears only if at least one of the four detail rows will be
		// shown.
		if (isVisible(date) || isVisible(price) || isVisible(address) || isVisible(tags))
			addDivider(true);

		// Each row's divider flag is true only when a later row is visible, so thin dividers
		// separate rows but never follow the last one. Example: date and tags set, price and
		// address empty gives a date row with a divider, then a tags row without one.
		initDetailsButton(date, View.NO_ID, false, R.drawable.date, null, isVisible(price) || isVisible(address) || isVisible(tags));
		initDetailsButton(price, View.NO_ID, false, R.drawable.price, null, isVisible(address) || isVisible(tags));
		// The address row gets R.id.address so the shared listener can route its clicks; it is
		// coloured as interactive only when the coordinates are valid, and the click checks them
		// again.
		initDetailsButton(address, R.id.address, ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude()), R.drawable.address, onClickListener, isVisible(tags));
		initDetailsButton(tags, View.NO_ID, false, R.drawable.tags, null, false);
		// Registration needs both a URL and a user id other than -1.
		if (isVisible(registrationUrl) && (currentUserId != -1)) {
			addDivider(true);
			createRegistrationButton();
		}
		// The download button appears only for events that have content.
		if (!model.isWithoutContent()) {
			addDivider(true);
			createDownloadEvent();
		}
		addDivider(true);

	}

	/**
	 * Returns "" when there is no start time, which hides the date row. With an end time on the
	 * same day the result is "date, start - end"; on a different day it becomes "startDate -
	 * endDate" and the times are dropped.
	 */
	private String getDate(String eventsTimeZone) {
		String actualDate = "";
		if (model.getStartTime() != null) {
			// The date part is lowercased and any periods are removed.
			String date = DateUtils.getEventsWithTimeZone(eventsTimeZone, Global.currentLanguage).format(model.getStartTime()).toLowerCase().replaceAll("\\.", "");
			String time = DateUtils.format(this, DateUtils.Type.CONTENT_PAGE, model.getStartTime(), true, eventsTimeZone, Global.currentLanguage);

			actualDate = date + ", " + time;

			if (model.getEndTime() != null) {
				String endDate = DateUtils.getEventsWithTimeZone(eventsTimeZone, Global.currentLanguage).format(model.getEndTime()).toLowerCase().replaceAll("\\.", "");
				time = DateUtils.format(this, DateUtils.Type.CONTENT_PAGE, model.getEndTime(), true, eventsTimeZone, Global.currentLanguage);

				actualDate += " - " + time;

				// events spanning several days show only the date range
				if (!date.equals(endDate)) {
					actualDate = date + " - " + endDate;
				}
			}
		}

		return actualDate;
	}


	/**
	 * One listener serves the address row and both buttons, dispatching on the id each was given.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.address: {
				if (ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
					ActivityUnits.goToMap(EventPreviewActivity.this, model.getLatitude(), model.getLongitude(), title);
				}
				break;
			}
			case R.id.download_event:
				// For login-required events the download starts only from loginListener.login;
				// otherwise it starts at once.
				if (loginRequired) new PrivateEventLoginDialog(
						EventPreviewActivity.this,
						R.style.PrivateEventLoginDialog,
						loginListener,
						model.getCode(), true);
				else {
					downloadEvent(model.getCode());
				}
				break;
			case R.id.registration:
				startActivity(new Intent(EventPreviewActivity.this, WebViewActivity.class)
						.putExtra("url", registrationUrl)
						.putExtra("title", title)
						.putExtra("event_id", eventId));
				break;
			}
		}
	};


	/**
	 * The id passed to login is ignored, and cancel does nothing.
	 */
	private PrivateEventLoginDialog.Listener loginListener = new PrivateEventLoginDialog.Listener() {
		@Override
		public void login(int id) {
			downloadEvent(model.getCode());
		}

		@Override
		public void cancel() {
		}
	};

	/**
	 * Empty text adds nothing at all, not even the divider.
	 */
	private void initDetailsButton(String text, int id, boolean interactive, int resourceId, View.OnClickListener listener, boolean withDivider) {
		if (!TextUtils.isEmpty(text)) {
			ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);

			((ImageView) view.findViewById(R.id.icon)).setImageResource(resourceId);

			TextView textView = ((TextView) view.findViewById(R.id.text));
			textView.setText(text);

			// With View.NO_ID the text view keeps the id it has in the inflated layout.
			if (id != View.NO_ID)
				textView.setId(id);
			if (listener != null)
				textView.setOnClickListener(listener);

			if (interactive) {
				textView.setTextColor(interactiveColor);
				textView.setLinkTextColor(interactiveColor);
			} else {
				textView.setTextColor(getResources().getColor(R.color.details_button_color));
			}

			// The drawable is mutated before tinting so the tint doesn't change the shared
			// resource drawable used elsewhere.
			DrawableCompat.setTint(((ImageView) view.findViewById(R.id.icon)).getDrawable().mutate(), interactive ? interactiveColor : getResources().getColor(R.color.details_button_color));


			itemsContainer.addView(view);

			if (withDivider)
				addDivider(false);
		}
	}

	/**
	 * A full divider with shadow separates sections; a thin one separates rows within the details
	 * block.
	 */
	private void addDivider(boolean full) {
		itemsContainer.addView(inflater.inflate(full ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
	}

	private boolean isVisible(String text) {
		return !TextUtils.isEmpty(text);
	}

	/**
	 * The web view's parent is revealed only when a description exists; the external storage base
	 * URL lets relative file references in the HTML resolve against that directory.
	 */
	private void initWebView() {
		fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
		fullDescriptionWebView.setinteractiveColor(interactiveColor);
		((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
		fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), fullInfo, "text/html", "utf-8", null);
	}

	/**
	 * Built in code rather than inflated; its id is what routes its clicks to downloadEvent.
	 */
	private void createDownloadEvent() {
		Button button = new DrawableAlignedButton(this);

		button.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(this, R.drawable.download_event), null, null, null);
		button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
		button.setText(getString(R.string.event_download));
		button.setTextColor(getResources().getColor(R.color.black));
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
		LFUtils.setBgDrawable(button, getResources().getDrawable(R.drawable.networking_button));

		button.setId(R.id.download_event);
		button.setOnClickListener(onClickListener);

		itemsContainer.addView(button);
	}

	/**
	 * Without a network only a snackbar is shown. Otherwise a DiffUpdateTask runs in PUBLIC_EVENT
	 * mode for the code.
	 */
	private void downloadEvent(String code) {

		if (!Network.isNetworkAvailable(this)) {
			CancelableSnackBar.make(getView(), this, getString(R.string.network_unavailable), -1).show();
		} else {
			CustomProgressDialog dialog = new CustomProgressDialog(this);
			dialog.setCancelable(false);
			new DiffUpdateTask(
					this,
					DiffUpdateTask.Mode.PUBLIC_EVENT,
					code,
					null,
					false,
                    false) {
						@Override
						protected void onPostExecute(DiffUpdateTask.UpdateResult result) {
							super.onPostExecute(result);
							// Activity.isDestroyed exists only from API 17, so on API 16 and below
							// only isFinishing is checked before touching the UI.
							if ((Build.VERSION.SDK_INT <= 16 || !EventPreviewActivity.this.isDestroyed()) && !EventPreviewActivity.this.isFinishing()) {
                                if (!result.isSuccess()) {
                                    CancelableSnackBar.make(EventPreviewActivity.this.getView(), EventPreviewActivity.this, R.string.event_public_fail, -1).show();
                                } else {
									// On success the events list is refreshed; the snackbar branch
									// ends the flow for a failure.
									new UpdateEventsListTask(getContext(), true) {
										@Override
										protected void onPostExecute(Boolean result) {
											super.onPostExecute(result);
											if ((Build.VERSION.SDK_INT <= 16 || !EventPreviewActivity.this.isDestroyed()) && !EventPreviewActivity.this.isFinishing()) {
												if (result) {
													// Both flags are cleared so a reload or existence
													// check still in flight on this screen does nothing
													// once the details screen takes over.
													initDataRun = false;
													diffUpdateRun = false;
													EventPreviewActivity.this.startActivityForResult(new Intent(EventPreviewActivity.this, EventDetailsActivity.class)
																					.putExtra("title", actionBarTitle)
																					.putExtra("event_id", eventId),
																			   10001);
													// This screen finishes, so only the details screen
													// remains.
													EventPreviewActivity.this.finish();
												}
											}
										}
									}.execute();
								}

                                // The dialog is dismissed right after the list update is started,
                                // without waiting for it to finish.
                                dialog.dismiss();
							}
						}

					}.execute();

		}
	}

	@Override
	protected void onPerformDiffUpdatedResult() {
		super.onPerformDiffUpdatedResult();
		new BaseAsyncTask<Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Set on the worker thread at the start of the check; a back press can clear it
				// before onPostExecute runs.
				diffUpdateRun = true;
				SQLiteDataHelper helper = OpenHelperManager.getHelper(EventPreviewActivity.this, SQLiteDataHelper.class);
				Cursor cursor = null;
				try {
					Set<Integer> eventsId = new HashSet<Integer>();
					eventsId.add(eventId);
					cursor = helper.getPreparedQueries().getEvents(Global.currentLanguage, null, eventsId, null, new String[]{"E._id"});
					// Any returned row means the event still exists.
					return cursor.getCount() != 0;
				} finally {
					// The helper is released and the cursor closed whether the query succeeds or
					// throws.
					if (helper != null) OpenHelperManager.releaseHelper();
					if (cursor != null && !cursor.isClosed()) cursor.close();
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (diffUpdateRun) {
					// If the event still exists, a fresh InitDataTask reloads it and setData
					// redraws the rows; otherwise the screen reports the event as removed and
					// closes.
					if (result) {
						initDataTask = null;
						initDataTask = new InitDataTask();
						initDataTask.safeExecute();
					} else {
						setResultRemoved();
						finish();
					}
				}
			}
		}.execute();
	}

	/**
	 * Fixed answers to BaseActivity hooks: no top image height for the action bar animation, not a
	 * details activity, and the action bar stays visible.
	 */
	@Override
	public int getTopImageHeightForAbAnimation() {
		return 0;
	}

	@Override
	public boolean isSomeDetailsActivity() {
		return false;
	}

	/**
	 * onPreExecute sets initDataRun and shows progress on the UI thread; onPostExecute renders and
	 * hides progress only if the flag is still set.
	 */
	private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			initDataRun = true;
			updateProgressBarVisibility(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			initData();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (initDataRun) {
				setData();
				updateProgressBarVisibility(false);
			}
		}
	}

	/**
	 * Styled the same as the download button; a click opens WebViewActivity with the registration
	 * URL, title and event id.
	 */
	private void createRegistrationButton() {
		Button button = new DrawableAlignedButton(this);

        button.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(this, R.drawable.registration), null, null, null);
		button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
		button.setText(getString(R.string.event_registration));
		button.setTextColor(getResources().getColor(R.color.black));
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
		LFUtils.setBgDrawable(button, getResources().getDrawable(R.drawable.networking_button));

		button.setId(R.id.registration);
		button.setOnClickListener(onClickListener);

		itemsContainer.addView(button);
	}

	@Override
	public boolean isHidingActionBar() {
		return false;
	}

    @Override
    public int getContentViewId() {
        // This layout must provide the ids looked up above: items_container, title, image and
        // full_description_web_view.
        return R.layout.tourist_details;
    }
}
