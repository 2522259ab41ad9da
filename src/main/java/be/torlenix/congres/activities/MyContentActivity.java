/*
 * Shows the user's saved content in a one-tab pager and lets them add items by scanning a QR code.
 * A scanned code is looked up in the local database for the current event. A match is attached
 * with AttachOrDeleteMyContentTask, the list is refreshed, and then the item's PDF or web page
 * opens; a PDF not yet stored locally is downloaded first. Refreshes go through updateFragments,
 * which refreshes the visible page at once and flags the others to refresh when they are selected.
 * After a data-update result, a background check confirms the event still exists and then either
 * refreshes the list or navigates away.
 */
package be.torlenix.congres.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.FragmentPageAdapter;
import be.torlenix.congres.adapters.MyContentCursorAdapter;
import be.torlenix.congres.core.FilesLoadController;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.fragments.MyContentListFragment;
import be.torlenix.congres.scanner.ScannerActivity;
import be.torlenix.congres.tasks.AttachOrDeleteMyContentTask;
import be.torlenix.congres.tasks.BaseAsyncTask;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.FilesUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.CustomProgressDialog;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import com.astuetz.PagerSlidingTabStrip;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyContentActivity extends BaseActivity implements MyContentCursorAdapter.UpdateFragmentListener {

	private final int REQUEST_SCAN_QR_CODE = 1007;
	private String title;
	private final int FULL = 0;
	private int eventId;

	private ViewPager viewPager;
	private FragmentPageAdapter mFragmentPageAdapter;
	private ArrayList<BaseFragment> fragments;
	private MyContentListFragment filterFragment;
	private PagerSlidingTabStrip titles;
	private List<String> pageTitles = new ArrayList<>();

	private int countOfFragments = 1;
	/**
	 * Holds one flag per pager page and is sized from countOfFragments when the object is built.
	 * The number of pages must stay equal to countOfFragments, or setIsNeedUpdateFragments and
	 * onPageSelected will index past the array.
	 */
	private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		title = getIntent().getStringExtra("title");
		// A missing event_id becomes 0, which also makes onPerformDiffUpdatedResult skip the
		// event-availability check.
		eventId = getIntent().getIntExtra("event_id", 0);
		SQLiteDataHelper dataHelper = getHelperInternal(this);
		// The title falls back to a database lookup only when the intent gives none, and the
		// finally block releases the helper even if that lookup throws.
		try {
			if (TextUtils.isEmpty(title)) {
				title = LFUtils.getTitle(71, dataHelper);
			}
			setTitle(title);
		} finally {
			if (dataHelper != null) {
				releaseHelperInternal();
			}
		}

		setIsNeedUpdateFragments(false);
		fragments = new ArrayList<>();
		fragments.add(new MyContentListFragment().setData(MyContentListFragment.Mode.FULL, eventId));
		pageTitles.add(getString(R.string.tab_all));

		mFragmentPageAdapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles);

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(mFragmentPageAdapter);
		titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
		LFUtils.prepareTabsView(this, titles, eventId);
		titles.setViewPager(viewPager);
		titles.setOnPageChangeListener(pagerListener);
		// The tab strip shows only when there is more than one page, so with only the "all" tab
		// added here it stays hidden.
		titles.setVisibility(pageTitles.size() > 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getContentViewId() {
		return R.layout.view_pager_activity;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.my_content_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case R.id.action_scan:
				startActivityForResult(new Intent(this, ScannerActivity.class).putExtra("title", title),
						REQUEST_SCAN_QR_CODE);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Runs for every request code and before the scan handling, so any returning screen that
		// reports updated or removed data triggers the availability check and refresh.
		if (isResultUpdated(data) || isResultRemoved(data)) {
			onPerformDiffUpdatedResult();
		}

		if (data != null) {
			switch (requestCode) {
				case REQUEST_SCAN_QR_CODE:
					if (resultCode == Activity.RESULT_OK) {
						String qrCode = data.getStringExtra(ScannerActivity.SCAN_RESULT_KEY);
						SQLiteDataHelper dataHelper = getHelperInternal(this);
						Cursor cusror = null;
						try {
							// Queries content for the current language and event that matches the
							// scanned code; only the first row is used.
							cusror = dataHelper.getPreparedQueries().getMyContent(Global.currentLanguage, false,
									-1, eventId, qrCode);
							if (cusror.moveToFirst()) {
								// Each value is copied into a final local because the finally
								// block closes the cursor before the task's onPostExecute runs.
								final String title = cusror.getString(cusror.getColumnIndex("title"));
								final String webUrl = cusror.getString(cusror.getColumnIndex("url"));
								final String fileUrl = cusror.getString(cusror.getColumnIndex("fileUrl"));
								final int id = cusror.getInt(cusror.getColumnIndex("_id"));
								new AttachOrDeleteMyContentTask(this, id, true) {
									@Override
									protected void onPostExecute(Boolean result) {
										super.onPostExecute(result);
										if (result) {
											updateFragments();
											// A fileUrl containing ".pdf" takes priority over
											// webUrl. A PDF is stored under id + 1000000, so item
											// 42 uses 1000042 for the existence check, the open
											// and the download alike.
											if (!TextUtils.isEmpty(fileUrl) && fileUrl.contains(".pdf")) {
												if (FilesUtils.isPdfFileExists(MyContentActivity.this, id + 1000000)) {
													ActivityUnits.openPdfFile(MyContentActivity.this, FilesUtils.getPdfFile(MyContentActivity.this, id + 1000000), title);
												} else {
													new DownloadPdfFile(MyContentActivity.this, fileUrl, id + 1000000, title).execute();
												}
											} else if (!TextUtils.isEmpty(webUrl)) {
												startActivity(new Intent(MyContentActivity.this, WebViewActivity.class).putExtra("url",
														webUrl).putExtra("title", title));
											}
										}
									}

								}.execute();
							} else {
								// No content matches the scanned code for this event.
								CancelableSnackBar.make(getView(), this, R.string.nothing_to_show,
										0).show();
							}

						} finally {
							if (cusror != null && !cusror.isClosed()) {
								cusror.close();
							}
							if (dataHelper != null) {
								releaseHelperInternal();
							}
						}

					}
					break;
				default:
					break;

			}
		}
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
	public boolean isActivityContainsPdf() {
		return true;
	}

	/**
	 * Assumes every pager page is a MyContentListFragment; any other page type makes the cast
	 * throw.
	 */
	private void updateFragment(int index) {
		((MyContentListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(index)).update();
	}

	private void setIsNeedUpdateFragments(boolean isNeedUpdate) {
		for (int i = 0; i < countOfFragments; i++) {
			isNeedUpdateFragments[i] = isNeedUpdate;
		}
	}

	@Override
	public void updateFragments() {
		setIsNeedUpdateFragments(true);
		isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
		updateFragment(viewPager.getCurrentItem());
	}

	private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int i, float v, int i1) {
		}

		@Override
		public void onPageSelected(int position) {
			// A page flagged by updateFragments refreshes once, when it is first selected, and its
			// flag is cleared so later visits don't reload it.
			if (isNeedUpdateFragments[position]) {
				isNeedUpdateFragments[position] = false;
				updateFragment(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int i) {
		}
	};

	@Override
	protected void onPerformDiffUpdatedResult() {
		super.onPerformDiffUpdatedResult();
		new BaseAsyncTask<Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				diffUpdateRun = true;
				SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(MyContentActivity.this,
						SQLiteDataHelper.class);
				try {
					// Returns true when no event is set (eventId 0) or the event is still
					// available. Otherwise it returns null, never false, so onPostExecute only
					// needs to tell null apart from a value.
					if (eventId == 0 ||
							databaseHelper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId)) {
						return true;
					}
				} finally {
					if (databaseHelper != null) {
						releaseHelperInternal();
					}
				}
				// null signals that the event is no longer available
				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (diffUpdateRun) {
					// When the event is gone, the app goes to module action 27 with clear_top_flag
					// set instead of refreshing the list.
					if (result == null) {
						Bundle extras = new Bundle();
						extras.putBoolean("clear_top_flag", true);
						ActivityUnits.goToModuleByActionType(27, MyContentActivity.this,
								"", extras);
					} else {
						updateFragments();
					}
				}
			}
		}.execute();
	}
	
	/**
	 * Resolves the target file in onPreExecute on the UI thread and loads the URL into it in the
	 * background. Any exception makes the result false, and then nothing is refreshed or opened.
	 */
	private class DownloadPdfFile extends AsyncTask<String, Void, Boolean> {

		private CustomProgressDialog dialog;
		private String url;
		private int id;
		private File file;
		private Context context;
		private String pdfTitle;
		
		public DownloadPdfFile(Context context, String url, int id, String pdfTitle) {
			this.url = url;
			this.id = id;
			this.context = context;
			this.pdfTitle = pdfTitle;
		}
		
		@Override
		protected void onPreExecute() {
			dialog = new CustomProgressDialog(MyContentActivity.this);
			dialog.setCancelable(false);
			file = FilesUtils.getPdfFile(context, id);
		}
		@Override
		protected Boolean doInBackground(String... uri) {
			try {
				FilesLoadController.loadFile(url, file);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed whatever the result; only a successful download refreshes
			// the lists and opens the file.
			dialog.dismiss();
			if (result) {
				updateFragments();
				ActivityUnits.openPdfFile(context, file, pdfTitle);
			}
		}
	}

}
