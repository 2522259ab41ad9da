/*
 * Shows one poll answer's title, optional image and HTML description. The description is rendered
 * in a WebView. onCreate sets the screen title from the intent or a fallback and configures the
 * WebView. InitDataTask then loads the answer by its "id" extra off the main thread and either
 * fills the views or finishes with a removed result. The initDataRun flag is set when a load
 * starts and cleared by onBackPressed, so a load that completes after the user leaves does not
 * touch the screen. Links tapped in the description are handed to other apps and are never loaded
 * inside the WebView.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.PollAnswerModel;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.ViewUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class PollAnswerActivity extends BaseActivity {

    public static final String ANSWER_ID = "id";

    private PollAnswerModel model;
    private TextView vTitle;
    private WebView vDescription;
    private InitDataTask mInitDataTask;
    private int mAnswerId;
    private boolean initDataRun;
    /**
     * Set in the background load; true when the answer's image id equals the configured default
     * content image, and that image is then not displayed.
     */
    private boolean isDefaultImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras; a missing id reads as 0, which the background lookup then
        // resolves or rejects.
        mAnswerId = extras.getInt(ANSWER_ID);

        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            String titleFromIntent = extras.getString("title");
            if (TextUtils.isEmpty(titleFromIntent)) {
                titleFromIntent = LFUtils.getTitle(39, dbHelper);
            }
            setTitle(titleFromIntent);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        vTitle = (TextView) findViewById(R.id.title);
        initWebView();

        mInitDataTask = new InitDataTask();
        mInitDataTask.safeExecute();
    }

    @SuppressWarnings("deprecation")
    private void setData() {
        // An empty description returns before any view is filled, so the title and image also stay
        // unset.
        if (TextUtils.isEmpty(model.getDescription())) {
            return;
        }

        if (model.getImage() != null && !isDefaultImage) {
            AsyncImageLoader.displayImage((ImageView) findViewById(R.id.image), model.getImageId());
        }

        vTitle.setText(model.getTitle());
        // The external storage directory is used as the base URL so relative references in the
        // HTML resolve against it.
        vDescription.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(),
                model.getDescription(), "text/html", "utf-8", null);
        // The description's parent container, not the WebView itself, is shown or hidden based on
        // the description text.
        ViewUtils.setVisible((View) vDescription.getParent(), model.getDescription());
        ViewUtils.setVisible(vTitle, model.getTitle());
    }

    private void initWebView() {
        vDescription = (WebView) findViewById(R.id.description);

        // Converts the dimension from pixels to points: pixels times 72 over the screen dpi
        // (density times 160). For example, 32 px at density 2 gives 32*72/320 = 7.2, truncated to
        // 7, and 7/0.41 gives a default font size of 17.
        int sizePt = (int) (getResources().getDimension(R.dimen.default_text_size) * 72f / (getResources().getDisplayMetrics().density * 160f));

        WebSettings webSettings = vDescription.getSettings();
        webSettings.setDefaultFontSize((int) (sizePt / 0.41));
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setSaveFormData(false);

        vDescription.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links go to a mail app via ACTION_SENDTO; if no app handles the intent,
                // the tap is dropped.
                if (url.startsWith("mailto:")) {
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivityForResult(i, 0);
                    } catch (RuntimeException e) {
                        // no app can send this mail
                    }
                } else if (url.startsWith("tel:")) {
                    ActivityUnits.makeCall(PollAnswerActivity.this, url);
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivityForResult(i, 0);
                    } catch (RuntimeException e) {
                        // no app can open this link, or it points to a local file
                    }
                }
                // Returning true for every URL keeps the WebView itself from navigating away from
                // the description.
                return true;
            }
        });
    }

    private class InitDataTask extends AsyncTaskCompat<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Runs before the background work, so a new load re-arms the flag even after
            // onBackPressed cleared it.
            initDataRun = true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(PollAnswerActivity.this, SQLiteDataHelper.class);
            try {
                model = dbHelper.getPollAnswerDao().queryForId(mAnswerId);
                isDefaultImage = model != null && model.getImage() != null && model.getImageId() == ConfigUnits.getInt(dbHelper, "imagesDefaultContentPageId");
                // An answer that exists but has no poll is treated like a missing one and closes
                // the screen.
                return (model != null) && (model.getPoll() != null);
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // When the user has already left, the result is ignored entirely, including the
            // removed-result path.
            if (initDataRun) {
                if (result) {
                    setData();
                    initDataRun = false;
                } else {
                    setResultRemoved();
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag makes a still-running load skip its callback once the activity is
        // going away.
        if (mInitDataTask != null) {
            initDataRun = false;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        // Re-runs the load with a fresh task, because a task instance can only be executed once.
        super.onPerformDiffUpdatedResult();
        mInitDataTask = null;
        mInitDataTask = new InitDataTask();
        mInitDataTask.safeExecute();
    }

    @Override
    public int getContentViewId() {
        return R.layout.poll_answer_activity;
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

}
