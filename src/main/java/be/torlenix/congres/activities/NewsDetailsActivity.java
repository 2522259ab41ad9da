/*
 * Shows one news record, picked by the "id" intent extra, as rows built into a scrolling item
 * container and a sticky bar with favorite and share buttons. onCreate sets the title and starts
 * InitDataTask, which reads the record and settings into fields on a background thread; setData
 * then builds the views from those fields on the UI thread. Each database access acquires the
 * helper and releases it in a finally block. After a data update the record is checked again, and
 * the screen either reloads or closes with a removed result. On back, the caller learns whether
 * the favorite flag changed.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.FilesLoadController;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.NewsModel;
import be.torlenix.congres.sharing.ObjectToShare;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.FilesUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.DetailsWebView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@SuppressWarnings("deprecation")
public class NewsDetailsActivity extends DetailsYouTubeActivity {

	/**
	 * Null until initData loads it, and set to null again once a data update finds the record
	 * removed, which makes onBackPressed skip its result.
	 */
	private NewsModel model;
	/**
	 * Receives every row that setData and createPdfs add, and is cleared at the start of each
	 * setData.
	 */
	private ViewGroup itemsContainer;
	/**
	 * Receives only the favorite and share bar built by createShareAndFavorites.
	 */
	private ViewGroup stickyContainer;
	private TextView titleView;
	private ImageView image;
	private View dateView;
	private LayoutInflater inflater;

	/**
	 * Both buttons are built, and updateFavoritesButtons shows exactly one of them. They stay null
	 * until the first setData, which onResume checks.
	 */
	private Button favoriteAdd;
	private Button favoriteRemove;

	/**
	 * Set when InitDataTask starts and cleared by onBackPressed; onPostExecute builds views only
	 * while it is still true.
	 */
	private boolean initDataRun = false;
	/**
	 * When true, a data update also requires the record to still match the tag query.
	 */
	private boolean filterMode;
	private boolean fromSearchByTag = false;
	/**
	 * Record id from the "id" extra, also used to query PDFs and to reload the record in onResume.
	 */
	private int id;
	private String tags;
	private String fullInfo;
	private String moreInfo;
	private String title;
	private String date;
	private String youtube;
	private boolean shareEnabled;
	private boolean isDefaultImage;
	/**
	 * Comes from the config key "newsHtmlDescriptionEnabled"; when false, the description is
	 * treated as plain text and its line breaks become <br/>.
	 */
	private boolean htmlEnabled = true;

	private int interactiveColor;
	/**
	 * Captured on every initData run, including reloads; onBackPressed compares it with the
	 * current flag.
	 */
	private boolean isFavoriteFromStart;

	private InitDataTask initDataTask = null;
	private DetailsWebView fullDescriptionWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An empty or missing "title" extra falls back to the title LFUtils reads from the
		// database.
		String title = getIntent().getStringExtra("title");
		SQLiteDataHelper sqLiteDataHelper = null;
		try {
			sqLiteDataHelper = getHelperInternal(this);
			if (TextUtils.isEmpty(title)) {
				title = LFUtils.getTitle(5, sqLiteDataHelper);
			}
			setTitle(title);
			shareEnabled = ConfigUnits.getBoolean(sqLiteDataHelper, "sharingEnabled");
		} finally {
			if (sqLiteDataHelper != null) {
				releaseHelperInternal();
			}
		}

		itemsContainer = (ViewGroup) findViewById(R.id.items_container);
		stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
		titleView = (TextView) findViewById(R.id.title);
		image = (ImageView) findViewById(R.id.image);
		dateView = findViewById(R.id.date);

		inflater = LayoutInflater.from(this);

		// Kept in a field so onBackPressed can tell whether a load was started.
		initDataTask = new InitDataTask();
		initDataTask.safeExecute();
	}

	@Override
	public void onBackPressed() {
		if (initDataTask != null) {
			// Clearing the flag stops a pending InitDataTask from building views in onPostExecute
			// while the activity closes.
			initDataRun = false;
		}
		// The result is set only when the record is loaded and not flagged removed.
		// "favorite_is_changed" is true when the flag differs from its value at load, for example
		// false at load and true now. It is sent with result code 10001 in the intent from
		// getResultIntent, or in a new intent.
		if (model != null) {
			Intent data = getResultIntent();
			if (data == null) {
				data = new Intent();
			}
			boolean favoriteStatusChanged = isFavoriteFromStart != model.isFavorite();
			data.putExtra("favorite_is_changed", favoriteStatusChanged);
			setResult(10001, data);
		}
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The buttons exist only after setData has run, so the first resume skips this. Later
		// resumes re-read the record so the buttons match the stored favorite flag.
		if (favoriteAdd != null && favoriteRemove != null) {
			SQLiteDataHelper sqLiteDataHelper = null;
			try {
				sqLiteDataHelper = getHelperInternal(this);
				model = sqLiteDataHelper.getNewsDAO().queryForId(id);
				// If the record is gone, model becomes null and the buttons are left as they are.
				if (model != null) {
					updateFavoritesButtons();
				}
			} finally {
				if (sqLiteDataHelper != null) {
					releaseHelperInternal();
				}
			}
		}
	}

	/**
	 * Loads in the background, then builds the views, with the progress bar shown for the whole
	 * run. It is used for the first load and for each reload after a data update.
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
	 * Runs off the UI thread and only fills fields. The query result is used directly, so the id
	 * must name an existing record.
	 */
	private void initData() {
		SQLiteDataHelper sqLiteDataHelper = null;
		try {
			sqLiteDataHelper = getHelperInternal(this);
			Bundle extras = getIntent().getExtras();
			id = extras.getInt("id");
			filterMode = extras.getBoolean("filter_mode", false);
			fromSearchByTag = extras.getBoolean("from_search_by_tag", false);
			model = sqLiteDataHelper.getNewsDAO().queryForId(id);
			isFavoriteFromStart = model.isFavorite();
			interactiveColor = LFUtils.getInteractiveColor(sqLiteDataHelper);
			htmlEnabled = ConfigUnits.getBoolean(sqLiteDataHelper, "newsHtmlDescriptionEnabled");
			// Tags for this record as one display string, shown as an unclickable row when it is
			// non-empty.
			tags = sqLiteDataHelper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, model.getId(), 5, false);
			fullInfo = model.getFullDescription();
			moreInfo = model.getTwitterLink();
			title = model.getTitle();
			youtube = model.getYoutube();

			// Formats day, abbreviated month and year in the current app language, then lowercases
			// the result and strips periods, so a value formatted as "12 Jan. 2015" becomes "12
			// jan 2015".
			DateFormat format = new SimpleDateFormat("dd MMM yyyy", new Locale(Global.currentLanguage));
			date = format.format(new Date(model.getDate())).toLowerCase();
			date = date.replaceAll("\\.", "");

			// The image is hidden when the record uses the configured default news image id.
			int imageDefaultNewsId = ConfigUnits.getInt(sqLiteDataHelper, "imagesDefaultNewsId");
			isDefaultImage = imageDefaultNewsId == model.getImageId();
		} finally {
			if (sqLiteDataHelper != null) {
				releaseHelperInternal();
			}
		}
	}

	/**
	 * Clears both containers first, so a call after a reload replaces the rows instead of
	 * duplicating them. The order is fixed: description, source, tags, PDFs, YouTube, then the
	 * sticky buttons, with a full divider before each block.
	 */
	private void setData() {
		itemsContainer.removeAllViews();
		stickyContainer.removeAllViews();
		if (isVisible(title)) {
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.GONE);
		}
		if (isDefaultImage) {
			image.setVisibility(View.GONE);
		} else {
			AsyncImageLoader.displayImage(image, model.getImageId());
		}
		dateView.setVisibility(View.VISIBLE);
		((TextView) dateView.findViewById(R.id.text)).setText(date);
		((ImageView) dateView.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.date));
		// The web view is part of the layout, not of itemsContainer, and its parent stays hidden
		// unless there is a description.
		if (isVisible(fullInfo)) {
			initWebView();
		}
		if (isVisible(moreInfo)) {
			addDivider(true);
			// The source row gets the id R.id.source, so the shared click listener opens moreInfo.
			initDetailsButton(getString(R.string.button_source), R.id.source, true, R.drawable.web, onClickListener, false);
		}
		if (isVisible(tags)) {
			addDivider(true);
			// An id of -1 keeps the row's inflated id, and a null listener leaves the row
			// unclickable.
			initDetailsButton(tags, -1, false, R.drawable.tags, null, false);
		}
		createPdfs();
		if (isVisible(youtube)) {
			addDivider(true);
			itemsContainer.addView(inflater.inflate(R.layout.youtube, itemsContainer, false));
			instantiateYoutube(youtube);
		}
		// This final divider is added even when no other row was.
		addDivider(true);
		createShareAndFavorites();
	}

	/**
	 * LinearLayout is horizontal by default, so weight 1 makes the visible favorite button and the
	 * share button split the width equally. When sharing is enabled, a 2dp divider with weight 0
	 * sits between them.
	 */
	private void createShareAndFavorites() {
		LinearLayout container = new LinearLayout(this);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.button_favorite_add, onClickListener);
		favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.button_favorite, onClickListener);
		container.addView(favoriteAdd, params);
		container.addView(favoriteRemove, params);
		ImageView divider = new ImageView(this);
		divider.setBackgroundColor(getResources().getColor(R.color.background));

		if (shareEnabled) {
			container.addView(divider, new LinearLayout.LayoutParams(LFUtils.getPixelsFromDp(this, 2), LayoutParams.MATCH_PARENT, 0.0f));
			container.addView(ViewUtils.createShareButton(this, onClickListener), params);
		}
		// Hides one of the two favorite buttons before the bar is shown.
		updateFavoritesButtons();
		stickyContainer.addView(container);
	}

	private void updateFavoritesButtons() {
		favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
		favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Skips empty text. Interactive rows use the configured interactive color for text, links and
	 * icon, and other rows use details_button_color.
	 */
	private void initDetailsButton(String text, int id, boolean useInteractiveColor, int imageResource, OnClickListener onClickListener, boolean addDivider) {
		if (TextUtils.isEmpty(text)) {
			return;
		}
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);

		((ImageView) view.findViewById(R.id.icon)).setImageResource(imageResource);

		TextView textView = ((TextView) view.findViewById(R.id.text));
		textView.setText(text);
		if (id != -1) {
			textView.setId(id);
		}
		if (onClickListener != null) {
			textView.setOnClickListener(onClickListener);
		}
		if (useInteractiveColor) {
			textView.setTextColor(interactiveColor);
			textView.setLinkTextColor(interactiveColor);
		} else {
			textView.setTextColor(getResources().getColor(R.color.details_button_color));
		}

		// mutate() gives this icon its own drawable state, so the tint does not spread to other
		// views that share the same resource drawable.
		DrawableCompat.setTint(((ImageView) view.findViewById(R.id.icon)).getDrawable().mutate(), useInteractiveColor ? interactiveColor : getResources().getColor(R.color.details_button_color));

		itemsContainer.addView(view);
		if (addDivider) {
			addDivider(false);
		}
	}

	/**
	 * true selects the full-width divider with a shadow; false selects the plain divider used
	 * between rows.
	 */
	private void addDivider(boolean full) {
		itemsContainer.addView(inflater.inflate(full ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
	}

	/**
	 * True for non-null, non-empty text; it decides whether each optional row is built.
	 */
	private boolean isVisible(String s) {
		return !TextUtils.isEmpty(s);
	}

	private void initWebView() {
		fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
		fullDescriptionWebView.setinteractiveColor(interactiveColor);
		((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
		fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), htmlEnabled ? fullInfo :
				fullInfo.replaceAll("\r\n", "<br/>").replaceAll("\n", "<br/>").replaceAll("\\\\n", "<br/>"), "text/html", "utf-8", null);
	}

	/**
	 * After a data update, re-checks that this record still belongs to the list that opened it. In
	 * filterMode, the tag query for this id, restricted to the checked tag ids after a tag search,
	 * must return something. Then the news query for the id must return at least one row. A
	 * SQLiteException counts as not found.
	 */
	@Override
	protected void onPerformDiffUpdatedResult() {
		super.onPerformDiffUpdatedResult();
		new AsyncTaskCompat<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				diffUpdateRun = true;
				SQLiteDataHelper sqLiteDataHelper = null;
				Cursor cursor = null;
				try {
					sqLiteDataHelper = getHelperInternal(NewsDetailsActivity.this);
					Set<Integer> linkedNewsIds = new HashSet<Integer>();
					linkedNewsIds.add(id);

					Set<Integer> checkedTagsIds = null;
					if (fromSearchByTag) {
						checkedTagsIds = new HashSet<Integer>();
						// Only launches from a tag search read this extra, and addAll then needs a
						// non-null list.
						checkedTagsIds.addAll(getIntent().getIntegerArrayListExtra("checked_tags_ids"));
					}
					if (filterMode) {
						if (sqLiteDataHelper.getPreparedQueries().tagsByActionType(
								5,
								linkedNewsIds,
								checkedTagsIds,
								-1,
								false,
								Global.currentLanguage,
								!fromSearchByTag,
								false,
								false).isEmpty()) {
							return false;
						}
					}
					cursor = sqLiteDataHelper.getPreparedQueries().getNews(
							5,
							false,
							true,
							ConfigUnits.getBoolean(sqLiteDataHelper, "personalNewsEnabled"),
							Global.currentLanguage,
							linkedNewsIds,
							null,
							"_id"
							);
					return cursor.getCount() != 0;
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (sqLiteDataHelper != null) {
						// The helper is released through OpenHelperManager, and the cursor is
						// closed afterwards in the same finally.
						OpenHelperManager.releaseHelper();
					}
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Acts only while the inherited diffUpdateRun flag is still set.
				if (diffUpdateRun) {
					if (result) {
						// A record that is still present is reloaded by a new InitDataTask, which
						// also resets isFavoriteFromStart.
						initDataTask = null;
						initDataTask = new InitDataTask();
						initDataTask.safeExecute();
					} else {
						// news was removed from this context
						setResultRemoved();
						model = null; // prevent duplicate resultRemoved if backPressed
						finish();
					}
				}
			}
		}.safeExecute();
	}

	/**
	 * Adds one button for each PDF linked to this record, with a full divider before the first and
	 * between buttons but none after the last: two PDFs give divider, PDF, divider, PDF. The
	 * cursor and helper are released in the finally.
	 */
	private void createPdfs() {

		final String[] COLUMNS = { "_id", "title", "pdfLink" };

		SQLiteDataHelper sqLiteDataHelper = null;
		Cursor cursor = null;
		try {
			sqLiteDataHelper = getHelperInternal(this);
			cursor = sqLiteDataHelper.getPreparedQueries().getPdfs(id, 5, COLUMNS);
			// With no rows, moveToFirst returns false and nothing is added.
			if (cursor.moveToFirst()) {
				int count = cursor.getCount();
				addDivider(true);
				for (int i = 0; i < count; i++) {
					createPdfButton(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("title")),
							cursor.getString(cursor.getColumnIndex("pdfLink")));
					if (i != count - 1) {
						addDivider(true);
					}
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (sqLiteDataHelper != null) {
				releaseHelperInternal();
			}

		}

	}

	/**
	 * Builds one PDF row styled with the look-and-feel image, font color and selector background
	 * read from the database. The PDF id, title and link go into view tags so that the shared
	 * listener can read them back.
	 */
	private void createPdfButton(int id, String title, String link) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_pdf_button, itemsContainer, false);

		String owner = String.valueOf(110);
		SQLiteDataHelper sqLiteDataHelper = null;
		// This local shadows the field; it is read inside the helper block and then used to color
		// the loading spinner.
		int interactiveColor;
		try {
			sqLiteDataHelper = getHelperInternal(this);
			Drawable image = LFUtils.getDrawableForImage(this, sqLiteDataHelper.getPreparedQueries().getLooknFeelImage(owner, 22, LFUtils.getScreenDpi(this)));

			LFUtils.setBgDrawable(view.findViewById(R.id.icon), image);
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(title);
			text.setTextColor(LFUtils.getFontColor(sqLiteDataHelper, owner));
			LFUtils.setBgDrawable(view, LFUtils.getMaskedSelector(sqLiteDataHelper.getPreparedQueries().getLooknFeelColor(owner, 1)));
			interactiveColor = LFUtils.getInteractiveColor(sqLiteDataHelper);
		} finally {
			if (sqLiteDataHelper != null) {
				releaseHelperInternal();
			}
		}

		view.setId(R.id.pdf);
		view.setTag(R.id.id, id);
		view.setTag(R.id.title, title);
		view.setTag(R.id.link, link);

		View vFixedState = view.findViewById(R.id.fixed_state_indicator);
		ProgressBar vLoading = (ProgressBar) view.findViewById(R.id.loading_state_indicator);
		((ProgressBar) vLoading).getIndeterminateDrawable().setColorFilter(interactiveColor, PorterDuff.Mode.MULTIPLY);

		// While a download for this id is running, the spinner shows. Otherwise the fixed
		// indicator's background level is 1 when the file is on disk and 0 when it is not.
		if (FilesLoadController.getInstance().isTaskInProgress(id)) {
			vFixedState.setVisibility(View.GONE);
			vLoading.setVisibility(View.VISIBLE);
		} else {
			vLoading.setVisibility(View.GONE);
			vFixedState.setVisibility(View.VISIBLE);
			vFixedState.getBackground().setLevel(FilesUtils.isPdfFileExists(this, id) ? 1 : 0);
		}
		view.setOnClickListener(onClickListener);

		itemsContainer.addView(view);
	}

	/**
	 * One listener serves every clickable view here and dispatches on the view id: source, PDF
	 * rows, both favorite buttons and share.
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			SQLiteDataHelper sqLiteDataHelper;
			switch (v.getId()) {
			case R.id.source:
				ActivityUnits.goToWebSite(NewsDetailsActivity.this, moreInfo);
				break;
			case R.id.pdf:
				tryToShowPdf((Integer) v.getTag(R.id.id), (String) v.getTag(R.id.title), (String) v.getTag(R.id.link));
				break;
			case R.id.favorite_add:
				// The button stays disabled during the synchronous database write and is
				// re-enabled after the visibility swap; the second argument keeps the existing
				// back-end flag.
				v.setEnabled(false);
				model.setFavorite(true, model.isFavoriteSetFromBackEnd());
				sqLiteDataHelper = getHelperInternal(NewsDetailsActivity.this);
				try {
					sqLiteDataHelper.getNewsDAO().update(model);
				} finally {
					if (sqLiteDataHelper != null) {
						releaseHelperInternal();
					}
				}
				updateFavoritesButtons();
				v.setEnabled(true);
				break;
			case R.id.favorite_remove:
				v.setEnabled(false);
				model.setFavorite(false, model.isFavoriteSetFromBackEnd());
				sqLiteDataHelper = getHelperInternal(NewsDetailsActivity.this);
				try {
					sqLiteDataHelper.getNewsDAO().update(model);
				} finally {
					if (sqLiteDataHelper != null) {
						releaseHelperInternal();
					}
				}
				updateFavoritesButtons();
				v.setEnabled(true);
				break;
			case R.id.share:

				// The shared message carries title, description, link, date and image, and the
				// image id is added only for a non-default image. ShareActivity receives it in the
				// "message_object" extra.
				ObjectToShare message = new ObjectToShare(title, fullInfo, moreInfo, null, model.getImage());
				message.setDate(date);
				if (!isDefaultImage) {
					message.setImageId(model.getImageId());
				}
				message.setEntity(ObjectToShare.Entity.NEWS);
				startActivityForResult(
						new Intent(NewsDetailsActivity.this, ShareActivity.class).putExtra("message_object", message).putExtra("twitter_mode", 1001),
						0);
			default:
				break;
			}
		}
	};

	@Override
	public boolean isHidingActionBar() {
		return false;
	}

	@Override
	public boolean isSomeDetailsActivity() {
		return true;
	}

	@Override
	public int getTopImageHeightForAbAnimation() {
		return 0;
	}

	@Override
	public int getContentViewId() {
		return R.layout.news_details;
	}

	@Override
	protected int getYoutubeStartButtonId() {
		return R.id.youtube_start;
	}

	@Override
	protected int getYoutubePreviewImageId() {
		return R.id.youtube_preview;
	}

	@Override
	protected int getYoutubeFrameContainerId() {
		return R.id.youtube_frame_container;
	}

	@Override
	protected int getMainScrollId() {
		return R.id.scroll;
	}

	@Override
	public boolean isActivityContainsPdf() {
		return true;
	}

}
