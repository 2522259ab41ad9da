/*
 * Shows one coupon: onCreate sets the screen title and wires the views, then starts InitDataTask,
 * which loads the coupon, its localized title and its code on a background thread through
 * initData. When the task finishes, setData fills the views and starts an activation check that
 * decides whether the code may be revealed. The initDataRun flag is shared between the task and
 * onBackPressed, so results that arrive after the user leaves are not applied. Each database
 * access takes the helper and releases it in a finally block.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.ContentPageModel;
import be.torlenix.congres.models.mainmodels.CouponModel;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.tasks.CheckIfActivatedTask;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.LFUtils;

import java.util.List;

/**
 * 
 * Activity that display coupon details.
 * 
 *         Class CouponDetailsActivity.java
 * 
 */
public class CouponDetailsActivity extends BaseActivity {
	/**
	 * Set true when loading starts and cleared by onBackPressed; onPostExecute applies the loaded
	 * data only while it is still true.
	 */
	private boolean initDataRun = false;
	private InitDataTask initDataTask = null;
	/**
	 * id, code, title and model are written by initData on the background thread and read by
	 * setData on the UI thread once the task completes.
	 */
	private int id;
	private String code;
	private String title;
	private CouponModel model;

	private ImageView image;

	private TextView titleView;
	private TextView moreView;
	private TextView codeInvalid;
	private TextView codeView;
	private TextView showCodeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");

		SQLiteDataHelper dbHelper = this.getHelperInternal(this);

		try {
			// The intent extra wins; only a missing or empty extra falls back to the title looked
			// up in the database.
			if (TextUtils.isEmpty(title)) {
				title = LFUtils.getTitle(4, dbHelper);
			}
			setTitle(title);
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}

		this.titleView = (TextView) findViewById(R.id.title);
		this.moreView = (TextView) findViewById(R.id.more);
		this.codeInvalid = (TextView) findViewById(R.id.code_invalid);
		this.codeView = (TextView) findViewById(R.id.code);
		this.showCodeView = (TextView) findViewById(R.id.show_code);

		this.moreView.setOnClickListener(this.onClickListener);
		this.showCodeView.setOnClickListener(this.onClickListener);

		this.image = (ImageView) findViewById(R.id.image);
		this.image.setOnClickListener(this.onClickListener);

		// Loading starts only after the views are bound, because onPostExecute writes straight
		// into them.
		this.initDataTask = new InitDataTask();
		this.initDataTask.safeExecute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (this.isResultUpdated(data) || this.isResultRemoved(data)) {
			this.onPerformDiffUpdatedResult();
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
	public int getContentViewId() {
		return R.layout.coupon_details;
	}

	@Override
	public void onBackPressed() {
		// Clearing the flag makes a still-running load skip setData and leave the progress bar
		// alone when it finishes.
		if (this.initDataTask != null) {
			this.initDataRun = false;
		}
		super.onBackPressed();
	}

	@Override
	public boolean isActivityContainsPdf() {
		return true;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A helper is acquired for every click, even one that never touches the database, and
			// is released in the finally block.
			SQLiteDataHelper dbHelper = CouponDetailsActivity.this.getHelperInternal(CouponDetailsActivity.this);
			try {
				switch (v.getId()) {
				case R.id.show_code:
					// Reveals the code and removes the button, so the code stays shown for the
					// rest of this screen.
					codeView.setVisibility(View.VISIBLE);
					showCodeView.setVisibility(View.GONE);
					break;
				case R.id.more: {
					// Open the info content page if it is visible
					List<ContentPageModel> pages = dbHelper.getContentPagesDAO().queryForEq("code", 74);
					// Only the first matching page is considered; an empty result or a hidden page
					// makes the tap do nothing.
					if (pages.size() > 0 && pages.get(0).isVisible()) {
						int infoContentPageId = pages.get(0).getId();
						String infoContentPageTitle = pages.get(0).getTitle();
						ActivityUnits.showContentPageById(CouponDetailsActivity.this, infoContentPageId,
								infoContentPageTitle, true, null);
					}
					break;
				}
				default:
					break;
				}
			} finally {
				if (dbHelper != null) {
					CouponDetailsActivity.this.releaseHelperInternal();
				}
			}

		}
	};

	private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			initDataRun = true;
			updateProgressBarVisibility(true);
		}

		@Override
		protected Void doInBackground(Void... items) {
			initData();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (initDataRun) {
				setData();
				updateProgressBarVisibility(false);
			}
		};
	}

	private void initData() {
		SQLiteDataHelper dbHelper = getHelperInternal(this);
		try {
			// Any exception in these steps, including a missing extras bundle, is caught below, so
			// fields assigned after the failing step keep their earlier values.
			id = getIntent().getExtras().getInt("id");
			model = dbHelper.getCouponsDAO().queryForId(id);
			title= dbHelper.getPreparedQueries().getLocalizationValue(id, 74, "title", Global.currentLanguage);
			code = model.getCode();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}
	}

	private void setData() {
		// An empty title hides the title view and keeps the title chosen in onCreate.
		if (isVisible(title)) {
			this.titleView.setText(title);
			setTitle(title);
		} else {
			this.titleView.setVisibility(View.GONE);
		}
		
		codeView.setText(code);
		if (model != null) {
			AsyncImageLoader.displayImage(this.image, model.getImageId());
		}
		
		new CheckIfActivatedTask(this, id) {
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// A null or false activation result shows the invalid-code notice and removes the
				// reveal button, so the code can no longer be shown.
				if (result == null || !result) {
					codeInvalid.setVisibility(View.VISIBLE);
					showCodeView.setVisibility(View.GONE);
				}
			}
		}.execute();
		updateActionBarAlpha();
	}

	private boolean isVisible(String t) {
		return !TextUtils.isEmpty(t);
	}
}
