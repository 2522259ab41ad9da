/*
 * Builds the home screen from look-and-feel settings in the local SQLite database: a paged, cyclic
 * grid of home buttons with an optional page indicator, a tags button, and a sponsor logo strip.
 * onCreate finds the views, calls initUI to read the database and lay everything out, then
 * registers receivers that refresh badges on the button pages. initUI runs again through
 * onPerformDiffUpdatedResult after diff-update or decor tasks and after activity results flagged
 * as updated or removed; the current pager position is saved first so the rebuilt pager can return
 * to it. The sponsor strip is filled 400 ms later by a handler runnable, and that step also
 * applies the stored visibility of the pager, indicator and tags.
 */
package be.torlenix.congres.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.MainButtonsAdapter;
import be.torlenix.congres.adapters.cyclicadapter.CyclicViewPagerHandler;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.core.UpdateNetworkingController;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.MainButtonsFragment;
import be.torlenix.congres.models.mainmodels.LooknFeelModel;
import be.torlenix.congres.models.mainmodels.SponsorModel;
import be.torlenix.congres.service.LocationTrackingService;
import be.torlenix.congres.tasks.AskLocationProvidersTask;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.tasks.DiffUpdateTask;
import be.torlenix.congres.tasks.GetDecorTask;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.LocalizationUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.AnimatedSponsorFeed;
import be.torlenix.congres.widgets.SponsorFeed;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements MainButtonsFragment.OpenNavigationDrawerInterface {

    /**
     * Request code for the system location settings screen; the result is handled in
     * onActivityResult.
     */
    private static final int REQUEST_LOCATION_SYSTEM_SETTINGS = 102;
    /**
     * Static, so every instance in the process shares it; 0 means no timestamp yet, and onResume
     * uses it to refresh the home screen at most about once a minute.
     */
    public static long lastUpdateTime = 0;
    private ViewPager buttonContainer;
    private CirclePageIndicator indicator;
    /**
     * Each of these three flags is set by updateBadge to true when the visible button page did not
     * take the badge for its group, so pagerListener retries that group when another page is
     * selected.
     */
    private boolean pendingUserMatchUpdate = false;
    private boolean messagesBadgeUpdate = false;
    private boolean publicMessagesBadgeUpdate = false;
    private BroadcastReceiver notificationsBroadcast;
    private BroadcastReceiver invitationBroadcast;
    private BroadcastReceiver userMatchReceiver;
    private String tagsTitle;
    /**
     * Both flags are computed in initUI but only applied by setItemsVisibility, which runs from
     * the sponsor feed loading path.
     */
    private boolean indicatorVisible = false;
    private boolean tagsVisible = false;
    /**
     * Selects the button height resource (0 gives type one) and turns on side margins for the
     * pager and the sponsor views when it is not 0.
     */
    private int buttonType = 0;
    /**
     * Top margin of the sponsor views: half the base margin when the page indicator shows,
     * otherwise the full base margin.
     */
    private int topSponsorFeedPadding = 0;
    private int baseMargin = 0;
    /**
     * -1 means there is no pager position to restore after a rebuild.
     */
    private int currentButtonsPosition = -1;
    private GetDecorTask decorTask = null;
    private ViewGroup mainLayout;
    private Button tags;
    /**
     * A value of 1 makes both feed loaders take the single-logo path in
     * loadOneSponsorWithFeedBack.
     */
    private int sponsorFeedDisplayedItems;
    private AnimatedSponsorFeed animatedSponsorFeed;
    private SponsorFeed sponsorFeed;
    private ImageView oneSponsor;
    private List<SponsorModel> sponsors;
    private Drawable sponsorFeedBackground;
    /**
     * Non-null only while a location providers check is running; onPostExecute clears it and
     * onBackPressed cancels it.
     */
    private AsyncTaskCompat<Void, Void, boolean[]> mAskLocationProvidersTask;
    /**
     * Copied from result[1] of the check and read when the user returns from the location settings
     * screen.
     */
    private boolean needStartLocationServiceAfterTornOnLocation;
    /**
     * Built at most once per activity instance; after that the null check in the task result skips
     * both building and showing it.
     */
    private AlertDialog askLocationProvidersDialog;
    /**
     * Kept so a rebuild can detach the old handler before attaching a new one, leaving one handler
     * on the pager.
     */
    private CyclicViewPagerHandler cyclicPagerHandler;

    /**
     * Runs GetDecorTask and, once it finishes, rebuilds the screen and badges through
     * onPerformDiffUpdatedResult; onResume calls it when the last refresh is over a minute old.
     */
    private void updateHomeScreen() {
        decorTask = null;
        decorTask = new GetDecorTask(this, false) {
            @Override
            protected void onPostExecute(Map<String, Object> result) {
                super.onPostExecute(result);
                MainActivity.this.onPerformDiffUpdatedResult();
            }
        };
        decorTask.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Settings.get().getBoolean("loggedInToApp")) {
            Settings.get().putBoolean("loggedInToApp", true);
        }

        // The views are looked up before initUI, which styles and sizes them.
        mainLayout = (ViewGroup) findViewById(R.id.main_layout);

        tags = (Button) findViewById(R.id.main_tags);
        tags.setOnClickListener(onClickListener);
        // Clearing the transformation method shows the tags title as stored instead of through the
        // button's default text transformation.
        tags.setTransformationMethod(null);
        tags.setTypeface(Typeface.DEFAULT);

        animatedSponsorFeed = (AnimatedSponsorFeed) findViewById(R.id.animated_sponsor_feed);
        sponsorFeed = (SponsorFeed) findViewById(R.id.sponsor_feed);
        oneSponsor = (ImageView) findViewById(R.id.logos_only_one);
        // Read before initUI, which uses it for the sponsor margins and the top padding.
        baseMargin = (int) getResources().getDimension(R.dimen.base_margin);
        initUI();
        // Registered after the first layout; onDestroy unregisters all three.
        registerReceivers();

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = packageInfo.versionCode;

            // The hm2 setting defaults to true and is cleared before the task starts, so this
            // update runs once, only on version codes above 1, and then rebuilds the screen.
            if (versionCode > 1) {
                if (Settings.get().getBoolean("hm2", true)) {
                    Settings.get().putBoolean("hm2", false);

                    new DiffUpdateTask(this, null, null, DiffUpdateTask.UPDATE_HM, false, false) {
                        @Override
                        protected void onPostExecute(DiffUpdateTask.UpdateResult result) {
                            super.onPostExecute(result);
                            MainActivity.this.onPerformDiffUpdatedResult();
                        }
                    }.execute();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sent on every start, not only the first one.
        sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(
                getApplicationContext(), "ACTION_APPLICATION_WAS_STARTED")));

        // The tutorial is marked as shown only when its content list has at least one row, so with
        // an empty list the query runs again on the next start.
        if (!Settings.get(this).getBoolean("tutorial_shown")) {
            SQLiteDataHelper dbHelper = getHelperInternal(this);
            Cursor tutorialCanx = null;

            try {
                tutorialCanx = dbHelper.getPreparedQueries().tutorialContentListItems(
                        Global.currentLanguage, "Contentlist._id");

                if (tutorialCanx.moveToFirst()) {
                    ActivityUnits.goToModuleByActionType(67,
                            this, LFUtils.getTitle(67, dbHelper), null);

                    Settings.get(this).putBoolean("tutorial_shown", true);
                }
            } finally {
                if (tutorialCanx != null)
                    tutorialCanx.close();

                if (dbHelper != null)
                    releaseHelperInternal();
            }
        }
    }

    /**
     * The task yields two flags: when result[0] is true the user is asked to turn on location,
     * unless they refused before; when it is false and result[1] is true, tracking starts at once.
     * Any dialog still showing is closed whenever result[0] is false. initUI calls this, so every
     * rebuild runs the check again.
     */
    private void askLocationProvidersEnabling() {
        mAskLocationProvidersTask = new AskLocationProvidersTask(MainActivity.this) {
            @Override
            protected void onPostExecute(boolean[] result) {
                mAskLocationProvidersTask = null;

                if (result[0]) {
                    if (Settings.get().getBoolean("user_not_denied_location", true)) {
                        needStartLocationServiceAfterTornOnLocation = result[1];

                        if (askLocationProvidersDialog == null) {
                            askLocationProvidersDialog = new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.dialog_use_location_title)
                                    .setMessage(R.string.dialog_use_location_message)
                                    .setCancelable(true)
                                    .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // "No" stores the refusal, so later checks skip the
                                            // dialog; the neutral "not now" button stores nothing.
                                            Settings.get().putBoolean("user_not_denied_location", false);
                                        }
                                    })
                                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The answer comes back in onActivityResult under
                                            // REQUEST_LOCATION_SYSTEM_SETTINGS.
                                            startActivityForResult(
                                                    new Intent("android.settings.LOCATION_SOURCE_SETTINGS"),
                                                    REQUEST_LOCATION_SYSTEM_SETTINGS);
                                        }
                                    })
                                    .setNeutralButton(R.string.dialog_not_now, null)
                                    .create();
                            askLocationProvidersDialog.show();
                        }
                    }
                } else if (result[1]) {
                    LocationTrackingService.startIt(MainActivity.this, 1);
                }

                if (!result[0]) {
                    if (askLocationProvidersDialog != null && askLocationProvidersDialog.isShowing()) {
                        askLocationProvidersDialog.dismiss();
                    }
                }
            }
        };

        mAskLocationProvidersTask.safeExecute();
    }

    /**
     * Reads all home screen settings from one database helper and applies them to the views. It is
     * called from onCreate and again for every rebuild; any exception is printed and leaves the
     * layout partly updated.
     */
    private void initUI() {
        askLocationProvidersEnabling();

        SQLiteDataHelper dbHelper = getHelperInternal(this);
        Cursor modulesCanx = null;

        try {
            buttonType = LFUtils.getHomeButtonType(dbHelper);
            int buttonsCountOnPage = LFUtils.getHomeButtonsCountOnPage(dbHelper);
            sponsorFeedDisplayedItems = LFUtils.getSponsorFeedDisplayedItems(dbHelper);
            // Only sponsors flagged for the home screen are loaded, ordered by their order column
            // and then filtered by LocalizationUtils.
            sponsors = dbHelper.getSponsorsDAO().queryBuilder().orderBy("order", true).where()
                    .eq("onHome", true).query();
            LocalizationUtils.filter(sponsors);
            // Collections.sort is stable, so sponsors the comparator treats as equal keep the
            // database order.
            Collections.sort(sponsors, SponsorModel.FEED_SEQUENCE_COMPARATOR);

            String dimId = String.valueOf(101);
            Drawable bg = LFUtils.getDrawableForImage(this,
                    dbHelper.getPreparedQueries().getLooknFeelImage(dimId, 21,
                            LFUtils.getScreenDpi(this)));
            // Only stored here; the feed loader runnables apply it to the feed views.
            sponsorFeedBackground = LFUtils.getDrawableForColor(dbHelper, dimId);
            LFUtils.setBgDrawable(mainLayout, bg);

            String tagsButtonDimId = String.valueOf(103);
            LooknFeelModel tagsModel = dbHelper.getLooknFeelDAO().queryForId(103);
            LFUtils.setBgDrawable(tags, LFUtils.getMaskedSelector(
                    dbHelper.getPreparedQueries().getLooknFeelColor(tagsButtonDimId, 1)));
            tags.setTextColor(LFUtils.getFontColor(dbHelper, tagsButtonDimId));
            tags.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ViewUtils.getVectorDrawable(this, R.drawable.arrow_down), null);
            int padding = LFUtils.getPixelsFromDp(this, 8);
            tags.setPadding(padding, 0, padding / 2, 0);
            tagsVisible = false;

            // The tags button shows only when look-and-feel row 103 exists, and its title is also
            // sent to analytics when the button is tapped.
            if (tagsModel != null) {
                tagsVisible = true;
                tagsTitle = tagsModel.getTitle();
                tags.setText(tagsTitle);
            }

            modulesCanx = dbHelper.getPreparedQueries().getHomeButtonsIds(Global.currentLanguage, "_id", "actionType");
            // The array is sized from the row count and each id goes to its cursor position, so it
            // keeps the query order.
            int modules_ids[] = new int[modulesCanx.getCount()];

            // With no rows the pager and indicator are not looked up or changed, so on a first run
            // buttonContainer stays null and updateBadge does nothing.
            if (modulesCanx.moveToFirst()) {
                do {
                    modules_ids[modulesCanx.getPosition()] = modulesCanx.getInt(modulesCanx.getColumnIndex("_id"));
                } while (modulesCanx.moveToNext());

                buttonContainer = (ViewPager) findViewById(R.id.buttons_container);
                // Pager height is rows times the height of one button, e.g. 3 rows of a 100 px
                // button give 300 px.
                int buttonsHeight = LFUtils.getHomeCountOfButtonsRow(dbHelper) *
                        (int) getResources().getDimension(buttonType == 0
                                ? R.dimen.home_button_height_type_one : R.dimen.home_button_height_type_two);

                LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, buttonsHeight);
                // Applied as the left and right margins; it is 0 for button type 0.
                int marginTop = buttonType == 0 ? 0 :
                        (int) getResources().getDimension(R.dimen.base_margin_quarter);
                buttonsParams.setMargins(marginTop, 0, marginTop, 0);

                // Each rebuild sets a new adapter, which is why the page change handler is
                // replaced below.
                buttonContainer.setAdapter(new MainButtonsAdapter(getSupportFragmentManager(), modules_ids,
                        buttonType, buttonsCountOnPage));
                if (cyclicPagerHandler != null)
                    buttonContainer.removeOnPageChangeListener(cyclicPagerHandler);
                cyclicPagerHandler = new CyclicViewPagerHandler(buttonContainer);
                buttonContainer.addOnPageChangeListener(cyclicPagerHandler);
                buttonContainer.setLayoutParams(buttonsParams);

                // Returns to the page saved before the rebuild, then clears the saved value so
                // later rebuilds do not reuse it.
                if (currentButtonsPosition != -1 && currentButtonsPosition <= buttonContainer.getAdapter().getCount()) {
                    buttonContainer.setCurrentItem(currentButtonsPosition);
                    currentButtonsPosition = -1;
                }

                indicator = (CirclePageIndicator) findViewById(R.id.pager_indicator);
                // With 10 modules and 8 buttons per page the indicator shows; with 8 it stays
                // hidden.
                indicatorVisible = modules_ids.length > buttonsCountOnPage;
                topSponsorFeedPadding = indicatorVisible ? (int) getResources()
                        .getDimension(R.dimen.base_margin_half) : baseMargin;

                if (indicatorVisible) {
                    indicator.setViewPager(buttonContainer);
                    indicator.setCyclicPager(true);
                    // The loop above left the cursor past the last row, so it is moved back to
                    // read the first module's actionType for the indicator color.
                    modulesCanx.moveToFirst();
                    indicator.setFillColor(dbHelper.getPreparedQueries().getLooknFeelColor(
                            LooknFeelModel.TABLE.get(modulesCanx.getInt(
                                    modulesCanx.getColumnIndex("actionType")))[0], 1));
                    indicator.setOnPageChangeListener(pagerListener);
                }
            }

            int countOfDisplayedLogos = LFUtils.getSponsorFeedDisplayedItems(dbHelper);
            LinearLayout.LayoutParams logosParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) getResources().getDimension(R.dimen.home_sponsor_height));
            // Logo side margins apply only for button type 1 when the strip shows more than one
            // logo.
            int logoMargins = buttonType == 1 && countOfDisplayedLogos != 1
                    ? baseMargin : 0;
            logosParams.setMargins(logoMargins, topSponsorFeedPadding, logoMargins, logoMargins);
            animatedSponsorFeed.setLayoutParams(logosParams);
            sponsorFeed.setLayoutParams(logosParams);

            animatedSponsorFeed.setCountOfDisplayedLogos(countOfDisplayedLogos);
            sponsorFeed.setCountOfDisplayedLogos(countOfDisplayedLogos);

            // With animation on, the animated feed is made visible early for multi-logo strips;
            // the 400 ms delayed runnable loads the logos either way.
            if (LFUtils.isSponsorFeedTurnOnAnimation(dbHelper)) {
                animatedSponsorFeed.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                animatedSponsorFeed.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                animatedSponsorFeed.setFlipInterval(LFUtils.getSponsorFeedAnimationInterval(dbHelper));

                if (sponsorFeedDisplayedItems != 1) {
                    animatedSponsorFeed.setVisibility(View.VISIBLE);
                    sponsorFeed.setVisibility(View.GONE);
                    oneSponsor.setVisibility(View.GONE);
                }

                getHandler().postDelayed(animatedSponsorFeedLoader, 400);
            } else {
                getHandler().postDelayed(sponsorFeedLoader, 400);
            }

            LFUtils.getDrawableForImage(this,
                    dbHelper.getPreparedQueries().getLooknFeelImage(dimId, 22,
                            LFUtils.getScreenDpi(this)));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed and the helper released whether or not the layout succeeded.
            if (modulesCanx != null && !modulesCanx.isClosed()) modulesCanx.close();
            if (dbHelper != null) releaseHelperInternal();
        }
    }

    /**
     * Notifications refresh badge groups 63 and 61, invitations refresh 63, and user matches
     * refresh 55.
     */
    private void registerReceivers() {
        notificationsBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateBadge(63);
                updateBadge(61);
            }
        };
        invitationBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateBadge(63);
            }
        };
        userMatchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateBadge(55);
            }
        };

        registerReceiver(notificationsBroadcast, new IntentFilter(ActivityUnits.buildCustomIntentAction(this, "notifications_broadcast")));
        registerReceiver(invitationBroadcast, new IntentFilter(ActivityUnits.buildCustomIntentAction(this, "INVITATION_NOTIFICATION")));
        registerReceiver(userMatchReceiver, new IntentFilter(ActivityUnits.buildCustomIntentAction(this, "MATCHED_USERS_NOTIFICATION")));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 10002:
                if (resultCode == RESULT_OK)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkBeaconStateAndStartLogic();
                        }
                    }, 3000);

                break;
            // Starts tracking if the earlier check asked for it, then records that the user turned
            // location on when the GPS or network provider is now enabled.
            case REQUEST_LOCATION_SYSTEM_SETTINGS:
                if (needStartLocationServiceAfterTornOnLocation)
                    LocationTrackingService.startIt(this, 1);

                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    Settings.get().putBoolean("user_turned_location_on", true);

                break;
        }

        // Checked for every request code, so any child screen that reports changed or removed data
        // triggers a full rebuild.
        if (isResultUpdated(data) || isResultRemoved(data))
            onPerformDiffUpdatedResult();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        // The position is read before initUI replaces the pager adapter.
        if (buttonContainer != null)
            currentButtonsPosition = buttonContainer.getCurrentItem();

        initUI();
        updateBadges();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each receiver is checked for null before it is unregistered.
        if (notificationsBroadcast != null) unregisterReceiver(notificationsBroadcast);
        if (invitationBroadcast != null) unregisterReceiver(invitationBroadcast);
        if (userMatchReceiver != null) unregisterReceiver(userMatchReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBadges();

        // The first resume only sets the timestamp; later ones refresh when over 60000 ms have
        // passed, e.g. 90 s after it refreshes and stamps the time again, while 30 s after it does
        // nothing.
        if (MainActivity.lastUpdateTime == 0) {
            MainActivity.lastUpdateTime = System.currentTimeMillis();
        } else {
            if (System.currentTimeMillis() - MainActivity.lastUpdateTime > 1000 * 60) {
                updateHomeScreen();
                MainActivity.lastUpdateTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The location check is cancelled on every back press.
        if (mAskLocationProvidersTask != null)
            mAskLocationProvidersTask.cancel(true);

        // While an update is running, back cancels the update instead of leaving the screen.
        if (UpdateNetworkingController.getInstance().isInProgress())
            UpdateNetworkingController.getInstance().cancel();
        else
            super.onBackPressed();
    }

    private void updateBadges() {
        updateBadge(63);
        updateBadge(61);
        updateBadge(55);
    }

    /**
     * Null checks are needed because the pager and indicator are only looked up when home buttons
     * exist.
     */
    private void setItemsVisibility() {
        if (buttonContainer != null) buttonContainer.setVisibility(View.VISIBLE);
        if (indicator != null) indicator.setVisibility(indicatorVisible ? View.VISIBLE : View.GONE);
        if (tags != null) tags.setVisibility(tagsVisible ? View.VISIBLE : View.GONE);
    }

    public void checkBeaconStateAndStartLogic() {}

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
        return R.layout.main_main;
    }

    @Override
    protected boolean shouldAddActionBar() {
        return false;
    }

    /**
     * Asks the fragment of the visible pager page, found by its android:switcher tag, to show the
     * badge for the group. The group's pending flag becomes true when no fragment is found or the
     * fragment returns false. The broadcast always goes out, with a contentTypes extra only for
     * groups 63, 61 and 55.
     */
    private void updateBadge(int badgedGroupId) {
        boolean showBadge = true;

        if (buttonContainer != null) {
            Fragment newActivityFragment = getSupportFragmentManager()
                    .findFragmentByTag(String.format("android:switcher:%d:%d", Integer.valueOf(R.id.buttons_container),
                            Integer.valueOf(buttonContainer.getCurrentItem())));

            if (newActivityFragment != null) {
                // Any fragment found under this tag is assumed to be a MainButtonsFragment.
                if (((MainButtonsFragment) newActivityFragment).updateBadge(badgedGroupId))
                    showBadge = false;
            }

            Intent resetNavigationBadge = new Intent(ActivityUnits.buildCustomIntentAction(
                    this, "action_update_badges"));

            switch (badgedGroupId) {
                case 63:
                    messagesBadgeUpdate = showBadge;
                    resetNavigationBadge.putExtra("contentTypes",
                            LooknFeelModel.INVITATION_MODULES);
                    break;
                case 61:
                    publicMessagesBadgeUpdate = showBadge;
                    resetNavigationBadge.putExtra("contentTypes",
                            LooknFeelModel.MESSAGES_MODULES);
                    break;
                case 55:
                    pendingUserMatchUpdate = showBadge;
                    resetNavigationBadge.putExtra("contentTypes",
                            LooknFeelModel.SUGGEST_AND_SWIPE_MODULES);
                    break;
            }

            sendBroadcast(resetNavigationBadge);
        }
    }

    @Override
    public void open() {
        openNavigationDrawer();
    }

    /**
     * Selecting a page retries each badge group that the previous page could not show.
     */
    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (messagesBadgeUpdate)
                updateBadge(63);

            if (publicMessagesBadgeUpdate)
                updateBadge(61);

            if (pendingUserMatchUpdate)
                updateBadge(55);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Non-animated feed: a single-logo strip goes to loadOneSponsorWithFeedBack; otherwise the
     * logos are loaded and the strip shows only if its first child layout got any logo views.
     */
    private Runnable sponsorFeedLoader = new Runnable() {
        @Override
        public void run() {
            LFUtils.setBgDrawable(sponsorFeed, sponsorFeedBackground);

            if (sponsorFeedDisplayedItems == 1) {
                loadOneSponsorWithFeedBack(false);
            } else {
                setItemsVisibility();

                sponsorFeed.loadImages(sponsors);
                sponsorFeed.setVisibility(((LinearLayout) sponsorFeed.getChildAt(0)).getChildCount() > 0
                        ? View.VISIBLE : View.GONE);
                animatedSponsorFeed.setVisibility(View.GONE);
                oneSponsor.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Animated feed: same split as sponsorFeedLoader, loading logos with a height of -1 and
     * showing the feed only if it has child views.
     */
    private Runnable animatedSponsorFeedLoader = new Runnable() {
        @Override
        public void run() {
            LFUtils.setBgDrawable(animatedSponsorFeed, sponsorFeedBackground);

            if (sponsorFeedDisplayedItems == 1) {
                loadOneSponsorWithFeedBack(true);
            } else {
                setItemsVisibility();

                animatedSponsorFeed.loadImages(sponsors, -1, true);
                animatedSponsorFeed.setVisibility(animatedSponsorFeed.getChildCount() > 0
                        ? View.VISIBLE : View.GONE);
                sponsorFeed.setVisibility(View.GONE);
                oneSponsor.setVisibility(View.GONE);
            }
        }
    };

    private View.OnClickListener oneSponsorFeedClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only attached when the sponsor list is not empty, so the first sponsor exists.
            ViewUtils.sponsorFeedClicked(MainActivity.this, sponsors.get(0));
        }
    };

    /**
     * Only a completed load reveals the pager, indicator and tags; the other callbacks do nothing.
     */
    private ImageLoadingListener oneLogoDefaultSponsorFeed = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            setItemsVisibility();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.main_tags:
                    ActivityUnits.sendGoogleAnalytics(MainActivity.this, tagsTitle);
                    // Request code 0 has no case in onActivityResult, but its updated or removed
                    // flags can still trigger a rebuild.
                    startActivityForResult(new Intent(MainActivity.this, SearchByTagsActivity.class), 0);
                    break;
            }
        }
    };

    /**
     * Shows the first sponsor as a single logo, or just reveals the other views when there are no
     * sponsors. In the animated case the logo image is loaded only so its measured height can size
     * the animated feed, and the logo is hidden once measured. In the plain case the logo stays
     * visible and the image listener reveals the other views.
     */
    private void loadOneSponsorWithFeedBack(final boolean isAnimatedSponsorFeed) {
        if (sponsors.isEmpty()) {
            setItemsVisibility();
            oneSponsor.setVisibility(View.GONE);
        } else {
            oneSponsor.setTag(sponsors.get(0).getWebsite());
            oneSponsor.setOnClickListener(oneSponsorFeedClicked);
            // Layout passes with a height of 0 are ignored; the first pass with a real height
            // sizes the animated feed and then removes this listener, so it runs only once.
            oneSponsor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = oneSponsor.getHeight();

                    if (height > 0) {
                        if (isAnimatedSponsorFeed) oneSponsor.setVisibility(View.GONE);
                        setItemsVisibility();

                        LinearLayout.LayoutParams logosParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, height);
                        // Unlike initUI, there is no logo count check here, because this path only
                        // runs for single-logo strips.
                        int logoMargins = buttonType == 1 ? baseMargin : 0;
                        logosParams.setMargins(logoMargins, topSponsorFeedPadding, logoMargins, logoMargins);
                        animatedSponsorFeed.setLayoutParams(logosParams);
                        animatedSponsorFeed.requestLayout();

                        if (isAnimatedSponsorFeed) {
                            animatedSponsorFeed.loadImages(sponsors, height, false);
                            animatedSponsorFeed.setVisibility(animatedSponsorFeed.getChildCount() > 0
                                    ? View.VISIBLE : View.GONE);
                            sponsorFeed.setVisibility(View.GONE);
                            oneSponsor.setVisibility(View.GONE);
                        }

                        oneSponsor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });

            int oneLogoMargins = buttonType == 1 ? baseMargin : 0;
            LinearLayout.LayoutParams oneLogoParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            oneLogoParams.setMargins(oneLogoMargins, topSponsorFeedPadding,
                    oneLogoMargins, oneLogoMargins);
            oneSponsor.setLayoutParams(oneLogoParams);

            // The image is loaded without making the logo visible, so the layout listener can
            // measure it and then hand the height to the animated feed.
            if (isAnimatedSponsorFeed) {
                AsyncImageLoader.displayImage(oneSponsor, sponsors.get(0).getImage());
            } else {
                oneSponsor.setVisibility(View.VISIBLE);
                AsyncImageLoader.displayImage(oneSponsor, sponsors.get(0).getImage(), oneLogoDefaultSponsorFeed);
            }
        }
    }
}
