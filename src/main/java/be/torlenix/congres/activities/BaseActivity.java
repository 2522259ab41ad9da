/*
 * Base for the app's screens: it wraps each subclass layout with a toolbar and, optionally, a
 * navigation drawer, and colors them from look-and-feel data or the current event. Subclasses
 * supply the layout id and flags through abstract methods and overridable hooks. onCreate builds
 * the views and colors. onPostCreate wires the drawer, scroll-driven toolbar fading and PDF
 * download callbacks. onStart registers for diff-update broadcasts and starts server
 * synchronisation. Every database access borrows the shared ORMLite helper and releases it in a
 * finally block, so the helper's reference count stays balanced.
 */
package be.torlenix.congres.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.ConnectUserRelatedDataLoader;
import be.torlenix.congres.core.CoreApplication;
import be.torlenix.congres.core.FilesLoadController;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.holders.TreeItemHolder;
import be.torlenix.congres.models.mainmodels.ContentPageModel;
import be.torlenix.congres.models.mainmodels.LooknFeelModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.AttachInBeaconDeviceToUserTask;
import be.torlenix.congres.tasks.DiffUpdateTask;
import be.torlenix.congres.tasks.SelectCrossNavItemsTask;
import be.torlenix.congres.tasks.UnRegisterUserNotifications;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.FilesUtils;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.CustomProgressDialog;
import be.torlenix.congres.widgets.NotifyingScrollView;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;
import be.torlenix.congres.widgets.treeview.TreeNode;
import be.torlenix.congres.widgets.treeview.TreeView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class BaseActivity extends OrmLiteBaseActivity<SQLiteDataHelper> implements FilesLoadController.Delegate {

    /**
     * Keys for intent extras exchanged between screens; the ACTION_ values are never used raw but
     * are passed through ActivityUnits.buildCustomIntentAction before registering or matching
     * broadcasts.
     */
    public static final String ARG_ID = "id";
    public static final String ARG_TITLE = "title";
    public static final String ARG_EVENT_ID = "event_id";
    public static final String ARG_FAVORITE_IS_CHANGED = "favorite_is_changed";
    public static final String ARG_CHECKED_TAGS_IDS = "checked_tags_ids";
    public static final String ARG_CLEAR_TOP = "clear_top_flag";
    public static final String ARG_RESULT_UPDATE = "result_update";
    public static final String ARG_RESULT_REMOVED = "result_removed";
    public static final String ARG_FROM_AUCTIONS = "from_auctions";
    public static final String ARG_FROM_SEARCH_BY_TAG = "from_search_by_tag";
    public static final String ARG_FILTER_MODE = "filter_mode";
    public static final String ACTION_DIFF_UPDATE = "action_diff_update";
    public static final String ACTION_UPDATE_BADGES = "action_update_badges";
    public static final String ACTION_UPDATE_NAVIGATION_MENU = "action_update_navigation_menu";

    /**
     * Request codes for startActivityForResult, plus the custom result codes that setResultUpdated
     * and setResultRemoved report back to the caller.
     */
    public static final int REQUEST_DETAILS = 10001;
    public static final int REQUEST_ENABLE_BT = 10002;
    public static final int RESULT_CODE_UPDATED = 341;
    public static final int RESULT_CODE_REMOVED = 342;
    /**
     * Static, so it is shared by every instance: it becomes true when any BaseActivity resumes and
     * false when any one pauses.
     */
    public static boolean isActive = false;
    /**
     * Last result intent built by setResultUpdated or setResultRemoved; null until one of them
     * runs.
     */
    private Intent mResultIntent = null;
    /**
     * Id and title of the info content page found in onCreateOptionsMenu; they are -1 and null
     * when the screen has no visible info page, and the info menu item is hidden then.
     */
    private int infoContentPageId = -1;
    private String infoContentPageTitle = null;
    private ProgressBar progressBar;
    /**
     * Event id set through updateEventId; it is only used when the launching intent carries no
     * event id.
     */
    private int eventIdForDetails = 0;
    private android.os.Handler handler;
    private LinearLayout drawer;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private FrameLayout treeContainer;
    private TreeView treeView;
    private View logOut, settings, userProfile;
    private int drawerBgColor;
    private DiffUpdateResultReceiver mDiffUpdateResultReceiver;
    private HamburgerBadgeResetReceiver mResetBadgeReceiver;
    /**
     * Decided once in onCreate from isCrossNavigationProhibited; when false, the drawer views, the
     * tree task and the badge receiver are never set up.
     */
    private boolean useNavDrawer;
    /**
     * Guards unregistering in onDestroy, since the badge receiver is only registered in
     * onPostCreate when the drawer is used.
     */
    private boolean mResetBadgeReceiverRegistered = false;
    /**
     * Protected flag for subclasses; the base class only clears it when back is pressed.
     */
    protected boolean diffUpdateRun = false;
    private int actionBarBgColor;
    /**
     * Kept so updateActionBarAlpha can change its alpha while scrolling; updateActionBarColor
     * replaces it whenever the colors change.
     */
    private Drawable mActionBarBackgroundDrawable;
    /**
     * Running drawer-tree task; its completion clears this field, so a non-null value means a tree
     * build has not finished yet.
     */
    private SelectCrossNavItemsTask mSelCrossNavTask;
    /**
     * Latest vertical scroll offset reported by the NotifyingScrollView; it drives the toolbar
     * fade.
     */
    private int scrollTop;

    /**
     * Layout of the screen body; a value of zero or less makes onCreate set no content view at
     * all.
     */
    public abstract int getContentViewId();
    /**
     * When true, the toolbar is overlaid on the content, starts transparent and fades in as the
     * content scrolls; the content must then sit in a NotifyingScrollView with the id scroll.
     */
    public abstract boolean isHidingActionBar();
    public abstract boolean isSomeDetailsActivity();
    /**
     * Height in pixels of the header area over which the toolbar fades in; returning -1 turns the
     * fade off.
     */
    public abstract int getTopImageHeightForAbAnimation();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Borrowed here and released in the finally block, so every exit from onCreate, including
        // an exception, gives the helper back.
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // Coloring the status bar needs the system-bar-background flag, which exists only from
            // Lollipop on; older versions keep the default status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(LFUtils.getStatusBarColor(dbHelper));
            }

            useNavDrawer = !isCrossNavigationProhibited();

            // view init
            mResetBadgeReceiver = new HamburgerBadgeResetReceiver();

            int contentViewId = getContentViewId();
            if (contentViewId > 0) {
                View container;
                LayoutInflater inflater = LayoutInflater.from(this);
                if (!useNavDrawer) {
                    // The content set by this call is replaced by the wrapper passed to the
                    // two-argument setContentView at the end of this block.
                    super.setContentView(contentViewId);
                    container = inflater.inflate(contentViewId, null, false);
                } else {
                    // The activity_nav_drawer root is a DrawerLayout, and the subclass layout is
                    // inserted into its content_frame filling it, so the drawer wraps the whole
                    // body.
                    container = inflater.inflate(R.layout.activity_nav_drawer, null, false);
                    mDrawerLayout = ((DrawerLayout) container);
                    View content = inflater.inflate(contentViewId, null, false);
                    ViewGroup contentFrame = (ViewGroup) container.findViewById(R.id.content_frame);
                    contentFrame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                View vTb = inflater.inflate(R.layout.my_toolbar, null, false);
                // The spinner exists and the toolbar becomes the support action bar only when the
                // inflated root is a Toolbar; otherwise progressBar stays null, which
                // updateProgressBarVisibility tolerates.
                if (vTb instanceof Toolbar) {
                    progressBar = (ProgressBar) vTb.findViewById(R.id.progress);
                    progressBar.setIndeterminate(true);
                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.action_bar_and_top_cel), PorterDuff.Mode.MULTIPLY);
                    setSupportActionBar((Toolbar) vTb);
                }

                // A FrameLayout stacks the toolbar on top of the content at the top edge, so
                // content scrolls underneath a toolbar that is transparent at first; the spinner
                // gets right padding of one base margin.
                if (isHidingActionBar()) {
                    if (progressBar != null)
                        progressBar.setPadding(0, 0, (int) getResources().getDimension(R.dimen.base_margin), 0);
                    FrameLayout fl = new FrameLayout(this);
                    fl.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    fl.addView(vTb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
                    fl.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    container = fl;
                } else {
                    // Otherwise a vertical LinearLayout puts the toolbar above the content, or
                    // leaves it out when shouldAddActionBar returns false.
                    LinearLayout layout = new LinearLayout(this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    if (shouldAddActionBar()) {
                        layout.addView(vTb, new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    layout.addView(container, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    container = layout;
                }
                // The two-argument overload is not overridden, so it still reaches the framework,
                // while the one-argument overloads below throw.
                setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }

            // handler init
            handler = new Handler();

            // language init
            String savedLanguage = Settings.get().getString("app_language");
            // Language order: the saved preference, then the device language, then the configured
            // default if the chosen one is not available. Example: nothing is saved, the device
            // says "de", and only "nl" and "fr" are available, so defaultLanguage from the config
            // is used.
            String language;
            if (TextUtils.isEmpty(savedLanguage)) {
                language = Locale.getDefault().getLanguage();
            } else {
                language = savedLanguage;
            }
            if (!Global.availableLanguages.contains(language))
                language = ConfigUnits.getString(dbHelper, "defaultLanguage");
            // The global language is set before resources are switched and before the server is
            // told about it.
            Global.currentLanguage = language;
            ViewUtils.setDefaultResourceLanguage(this, language);
            ViewUtils.checkAndSendCurrentLanguageToServer(this, language);

            // action bar init
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                Drawable lfAbUpIndicator = getResources().getDrawable(R.drawable.back);
                actionBar.setDisplayHomeAsUpEnabled(true);

                // get action bar color
                String actionType = String.valueOf(104);
                // Base color from look-and-feel data; changeActionBarColorForEvent may then
                // replace both it and the drawer color with an event's color.
                actionBarBgColor = dbHelper.getPreparedQueries().getLooknFeelColor(actionType, 1);
                drawerBgColor = actionBarBgColor;
                changeActionBarColorForEvent();

                // for activities hiding the action bar or without nav drawer set transparent icon and home as up indicator
                if (isHidingActionBar() || !useNavDrawer) {
                    actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                    actionBar.setHomeAsUpIndicator(lfAbUpIndicator);
                }
                // Must follow changeActionBarColorForEvent, so that the drawable and the status
                // bar use the final color.
                updateActionBarColor(actionBar);

                // drawer layout init
                if (mDrawerLayout != null) {
                    // Zero is passed for both description string resources; the toggle makes the
                    // home button act as the drawer indicator and is kept in sync from
                    // onPostCreate, onResume and onConfigurationChanged.
                    mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0);
                    mDrawerToggle.setDrawerIndicatorEnabled(true);
                    if (isHidingActionBar()) {
                        mDrawerToggle.setHomeAsUpIndicator(lfAbUpIndicator);
                    }
                    mDrawerLayout.setDrawerListener(mDrawerToggle);
                    actionBar.setHomeButtonEnabled(true);
                }
            }

            // setup keyboard hider
            if (hideKeyboard())
                ViewUtils.setUpKeyBoardHider(findViewById(android.R.id.content), this);

            // init image utils
            ImageUtils.init(this);
            AsyncImageLoader.init(this);

            // Obtain the shared Tracker instance.
            ((CoreApplication) getApplication()).getTracker(CoreApplication.TrackerName.APP_TRACKER);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Registration lets FilesLoadController call onTaskScheduled, onTaskStarted and
        // onTaskCompleted on this screen; onDestroy undoes it under the same condition.
        if (isActivityContainsPdf()) {
            FilesLoadController.getInstance().registerDelegate(this);
        }
        if (isHidingActionBar()) {
            // Screens that hide the action bar must host their content in a NotifyingScrollView
            // with the id scroll; any other layout fails at once with an IllegalStateException.
            View v = findViewById(R.id.scroll);
            if (v != null && v instanceof NotifyingScrollView) {
                ((NotifyingScrollView) v).setOverScrollEnabled(false);
                ((NotifyingScrollView) v).setOnScrollChangedListener(new NotifyingScrollView.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged(ScrollView who, int l, int it, int oldl, int oldt) {
                        setScrollTop(it);
                        updateActionBarAlpha();
                    }
                });
            } else {
                throw new IllegalStateException("For this activity content must be inside NotifyingScrollView container with the id= R.id.scroll");
            }
        }
        if (useNavDrawer) {
            // These views come from the activity_nav_drawer layout and exist only when
            // useNavDrawer is true.
            drawer = (LinearLayout) findViewById(R.id.left_drawer);
            treeContainer = (FrameLayout) findViewById(R.id.tree);
            userProfile = findViewById(R.id.user_profile);
            userProfile.setOnClickListener(onClickListener);
            settings = findViewById(R.id.settings);
            settings.setOnClickListener(onClickListener);
            logOut = findViewById(R.id.log_out);
            logOut.setOnClickListener(onClickListener);
            drawer.setBackgroundColor(drawerBgColor);
            // With a normal toolbar above the content, the drawer's top padding is dropped; under
            // an overlaid toolbar, it keeps its padding.
            if (!isHidingActionBar())
                drawer.setPadding(drawer.getPaddingLeft(), 0, drawer.getPaddingRight(), drawer.getPaddingBottom());
            // Builds the drawer tree in the background; on completion the tree is stored for badge
            // updates and the task reference is cleared.
            mSelCrossNavTask = new SelectCrossNavItemsTask(this, treeContainer,
                    drawer, userProfile, settings, logOut, actionBarBgColor) {
                @Override
                protected void onPostExecute(TreeView result) {
                    super.onPostExecute(result);
                    BaseActivity.this.treeView = result;
                    BaseActivity.this.mSelCrossNavTask = null;
                }
            };
            mSelCrossNavTask.safeExecute();
            // Badge and menu actions share one receiver; it lives until onDestroy, unlike the
            // diff-update receiver, which is tied to onStart and onStop.
            IntentFilter resetBudgeFilter = new IntentFilter();
            resetBudgeFilter.addAction(ActivityUnits.buildCustomIntentAction(this, ACTION_UPDATE_BADGES));
            resetBudgeFilter.addAction(ActivityUnits.buildCustomIntentAction(this, ACTION_UPDATE_NAVIGATION_MENU));
            registerReceiver(mResetBadgeReceiver, resetBudgeFilter);
            mResetBadgeReceiverRegistered = true;
        }
        // Brings the toggle indicator in line with the drawer's current open state.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to all attached fragments, skipping null slots in the list, so
        // fragments also receive results delivered to the activity.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null)
                    f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Starts AskBtOnActivity for REQUEST_ENABLE_BT while the device's Bluetooth is off, unless the
     * user answered Cancel to it before.
     */
    protected void askToTurnOnBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()
                && !Settings.get().getBoolean("user_denied_ask_turn_on_bluetooth", false))
            startActivityForResult(new Intent(this, AskBtOnActivity.class), REQUEST_ENABLE_BT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem info = menu.findItem(R.id.action_info);
        if (info != null) {
            // Looks up a content page whose code equals this screen's action type; the first match
            // decides whether the info item is shown and caches its id and title for
            // onOptionsItemSelected.
            SQLiteDataHelper dbHelper = getHelperInternal(this);
            try {
                // query information content page
                List<ContentPageModel> infoModels = dbHelper.getContentPagesDAO().queryForEq("code", getActionType());
                if (infoModels.size() > 0 && infoModels.get(0).isVisible()) {
                    infoContentPageId = infoModels.get(0).getId();
                    infoContentPageTitle = infoModels.get(0).getTitle();
                    info.setVisible(true);
                } else {
                    infoContentPageId = -1;
                    infoContentPageTitle = null;
                    info.setVisible(false);
                }
            } finally {
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When a drawer exists, its toggle handles home taps first, so the back behavior below is
        // reached only for items the toggle does not consume.
        if (mDrawerToggle != null) {
            if (mDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }

        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            case R.id.action_info:
                // Uses the page id and title cached by onCreateOptionsMenu.
                ActivityUnits.showContentPageById(this, infoContentPageId, infoContentPageTitle, true, null);
                result = true;
                break;

        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new receiver is created on each start and unregistered in onStop, so diff-update
        // results are only delivered while the screen is visible.
        mDiffUpdateResultReceiver = new DiffUpdateResultReceiver();
        registerReceiver(mDiffUpdateResultReceiver,
                new IntentFilter(ActivityUnits.buildCustomIntentAction(this, ACTION_DIFF_UPDATE)));
        // Runs on every start, so returning to any screen can trigger the server checks and a diff
        // update.
        checkUpdate();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mDiffUpdateResultReceiver != null) {
            unregisterReceiver(mDiffUpdateResultReceiver);
            mDiffUpdateResultReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // reset drawer
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors onPostCreate: the badge receiver is unregistered only if it was registered.
        if (useNavDrawer && mResetBadgeReceiver != null && mResetBadgeReceiverRegistered) {
            unregisterReceiver(mResetBadgeReceiver);
        }
        if (isActivityContainsPdf()) {
            FilesLoadController.getInstance().unregisterDelegate(this);
        }
    }

    @Override
    public void onBackPressed() {
        diffUpdateRun = false;
        // Back first closes a visible drawer; only when the drawer is closed is the pending tree
        // task cancelled and the screen left.
        if (mDrawerLayout != null && drawer != null && mDrawerLayout.isDrawerVisible(drawer)) {
            mDrawerLayout.closeDrawers();
        } else {
            if (mSelCrossNavTask != null) {
                mSelCrossNavTask.cancel(true);
                mSelCrossNavTask = null;
            }
            super.onBackPressed();
        }
    }

    /**
     * Hook: return true to build the screen without the navigation drawer.
     */
    public boolean isCrossNavigationProhibited() {
        return false;
    }


    /**
     * Hook: return true to receive PDF download callbacks and to let tryToShowPdf act.
     */
    public boolean isActivityContainsPdf() {
        return false;
    }

    public void updateActionBarAlpha() {
        // Fade progress is the clamped scroll offset divided by the header height minus the
        // toolbar height. Example: a 600 header and a 168 toolbar give 432; scrolling 216 gives a
        // ratio of 0.5 and an alpha of 127. Negative offsets give 0, offsets of 432 or more give
        // 255, and a header no taller than the toolbar keeps the alpha at 0.
        if (isHidingActionBar() && getTopImageHeightForAbAnimation()!=-1) {
            int headerHeight = Math.max(getTopImageHeightForAbAnimation() - getSupportActionBar().getHeight(), 0);
            float ratio = headerHeight == 0 ? 0 : (float) Math.min(Math.max(scrollTop, 0), headerHeight) / headerHeight;
            int newAlpha = (int) (ratio * 255);
            mActionBarBackgroundDrawable.setAlpha(newAlpha);
        }
    }

    /**
     * Maps this class's simple name to a look-and-feel key by matching the second entry of each
     * TABLE value; the first match wins, and -1 is returned when nothing matches.
     */
    private int getActionType() {
        int actionTypeViewId = -1;
        String currentClassName = getClass().getSimpleName();
        for (Map.Entry<Integer, String[]> item : LooknFeelModel.TABLE.entrySet()) {
            if (item.getValue()[1].equals(currentClassName)) {
                actionTypeViewId = item.getKey();
                break;
            }
        }
        return actionTypeViewId;
    }

    public void setTitle(String title) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(title);
        }
    }

    public void setSubTitle(String title) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setSubtitle(title);
        }
    }

    /**
     * Handles the drawer footer views; profile and settings close the drawer and open modules by
     * action type, with titles taken from look-and-feel data.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper dbHelper = getHelperInternal(BaseActivity.this);
            try {
                switch (v.getId()) {
                    case R.id.user_profile:
                        if (mDrawerLayout != null)
                            mDrawerLayout.closeDrawers();
                        ActivityUnits.goToModuleByActionType(64, BaseActivity.this,
                                LFUtils.getTitle(64, dbHelper), null);
                        break;
                    case R.id.settings:
                        if (mDrawerLayout != null)
                            mDrawerLayout.closeDrawers();
                        ActivityUnits.goToModuleByActionType(50, BaseActivity.this,
                                LFUtils.getTitle(50, dbHelper), null);
                        break;
                    case R.id.log_out:
                        // ensureSelfUserExist returns -1 when there is no user, and then the click
                        // does nothing.
                        int selfUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
                        if (selfUserId != -1) {
                            if (Network.isNetworkAvailable(BaseActivity.this)) {
                                final CustomProgressDialog progress = new CustomProgressDialog(BaseActivity.this);
                                progress.setCancelable(false);
                                final int currentUserId = selfUserId;
                                new UnRegisterUserNotifications(BaseActivity.this, currentUserId, true, true) {
                                    @Override
                                    protected void onPostExecute(Boolean isSuccess) {
                                        // On success the user's data is deleted and the splash
                                        // screen is opened with CLEAR_TOP; the progress dialog is
                                        // dismissed in both cases.
                                        if (isSuccess) {
                                            NetworkingUtils.deleteCurrentUserData(getContext(), currentUserId);
                                            ((BaseActivity) getContext()).startActivityForResult(
                                                    new Intent(getContext(), SplashActivity.class)
                                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
                                        }
                                        progress.dismiss();
                                    }
                                }.execute();
                            } else {
                                CancelableSnackBar.make(getView(), BaseActivity.this, R.string.network_unavailable, 0).show();
                            }
                        }
                        break;
                }
            } finally {
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }
        }
    };

    /**
     * Reacts only to the package-qualified diff-update action and delegates to
     * onPerformDiffUpdatedResult.
     */
    private class DiffUpdateResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ActivityUnits.buildCustomIntentAction(BaseActivity.this, ACTION_DIFF_UPDATE))) {
                onPerformDiffUpdatedResult();
            }
        }
    }

    /**
     * Sets the drawable back on the action bar each time the drawable invalidates itself, for
     * example after setAlpha; updateActionBarColor installs it only below API 17.
     */
    private static class ActionBarDrawableCallback implements Drawable.Callback {

        private ActionBar actionBar;

        private ActionBarDrawableCallback(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        @Override
        public void invalidateDrawable(@NonNull Drawable drawable) {
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(drawable);
            }
        }

        @Override
        public void scheduleDrawable(@NonNull Drawable drawable, @NonNull Runnable runnable, long l) {

        }

        @Override
        public void unscheduleDrawable(@NonNull Drawable drawable, @NonNull Runnable runnable) {

        }
    }

    /**
     * Deletes event-push links, then, when online and a user exists, sends unsent polls and
     * attaches the beacon device. Diff updates are throttled by static DiffUpdateTask state: none
     * starts while one runs or within 180000 ms (three minutes) of the last. Example: if the last
     * update finished 200000 ms ago, a new one starts.
     */
    private void checkUpdate() {
        // check if need to send updated user notification parameters to server
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            dbHelper.getPreparedQueries().deleteAllConnectionBetweenEventsAndPush(this);
            int userId = NetworkingUtils.ensureSelfUserExist(dbHelper);
            // The beacon flag is saved only after a successful attach, so a failed attach is
            // retried on the next start.
            if (Network.isNetworkAvailable(this) && userId != -1) {
                dbHelper.getPreparedQueries().sendNotSendPollsToServer(this, userId);
                // attach to in beacon cloud
                if (!Settings.get().getBoolean("user_attach_in_beacon_device") &&
                        !TextUtils.isEmpty(ConfigUnits.getString(dbHelper, "inBeaconAuthorizationToken"))) {
                    new AttachInBeaconDeviceToUserTask(this, userId) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            if (result) {
                                Settings.get().putBoolean("user_attach_in_beacon_device", true);
                            }
                        }
                    }.execute();
                }
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        // check if there is time to update diff
        if (DiffUpdateTask.isUpdateRun) {
            Log.d(getClass().getSimpleName(), "Diff update is running");
        } else if (System.currentTimeMillis() - DiffUpdateTask.lastUpdateTime > 180000L) {
            Log.d(getClass().getSimpleName(), "Time to update");
            new DiffUpdateTask(BaseActivity.this, DiffUpdateTask.Mode.DIFF_UPDATE, "", null, false, false) {
                @Override
                protected void onPostExecute(DiffUpdateTask.UpdateResult updateResult) {
                    super.onPostExecute(updateResult);
                    // isDestroyed exists only from API 17, so older versions check only
                    // isFinishing before loading user-related data.
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !BaseActivity.this.isDestroyed())
                            && !BaseActivity.this.isFinishing()) {
                        ConnectUserRelatedDataLoader.getInstance().startLoading(BaseActivity.this, updateResult.isSuccess());
                    }
                }
            }.execute();
        } else {
            Log.d(getClass().getSimpleName(), "Too early for update");
        }
    }

    /**
     * Created in onCreate, so it posts to the main thread's looper.
     */
    public android.os.Handler getHandler() {
        return handler;
    }

    public int getActionBarBgColor() {
        return actionBarBgColor;
    }

    private void setScrollTop(int t) {
        scrollTop = t;
    }

    /**
     * Root content view, used as the anchor for snackbars.
     */
    public View getView() {
        return findViewById(android.R.id.content);
    }

    /**
     * Does nothing when the toolbar had no progress view.
     */
    public void updateProgressBarVisibility(boolean visible) {
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hook: return false to leave the toolbar out on a screen that does not hide it.
     */
    protected boolean shouldAddActionBar() {
        return true;
    }

    /**
     * Hook: return false to skip installing the keyboard hider on the root content.
     */
    protected boolean hideKeyboard() {
        return true;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Content comes only from getContentViewId; onCreate builds the wrapper and passes it to
        // the two-argument overload.
        throw new RuntimeException("You must not use this method for activities derived from BaseActivity. Provide pointer to a content via getContentViewId() instead.");
    }

    @Override
    public void setContentView(View view) {
        throw new RuntimeException("You must not use this method for activities derived from BaseActivity. Provide pointer to a content via getContentViewId() instead.");
    }

    /**
     * Cancels any unfinished tree build before starting a new one with the current drawer views
     * and action bar color.
     */
    private void updateNavigationMenu() {
        if (mSelCrossNavTask != null) {
            mSelCrossNavTask.cancel(false);
            mSelCrossNavTask = null;
        }
        mSelCrossNavTask = new SelectCrossNavItemsTask(this, treeContainer,
                drawer, userProfile, settings, logOut, actionBarBgColor) {
            @Override
            protected void onPostExecute(TreeView result) {
                super.onPostExecute(result);
                BaseActivity.this.treeView = result;
                BaseActivity.this.mSelCrossNavTask = null;
            }
        };
        mSelCrossNavTask.safeExecute();
    }

    public class HamburgerBadgeResetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (useNavDrawer && action != null) {
                // Actions are registered with a package prefix; removing the package name and its
                // dot leaves the bare constant, so "<package>.action_update_badges" becomes
                // action_update_badges.
                action = action.replace(String.format("%s.", context.getPackageName()), "");
                switch (action) {
                    case ACTION_UPDATE_BADGES:
                        // Badge updates need an int array extra named contentTypes; without it
                        // nothing changes.
                        if (intent.getExtras().containsKey("contentTypes")) {
                            updateBadgesInNavigationMenu(intent.getExtras().getIntArray("contentTypes"));
                        }
                        break;
                    case ACTION_UPDATE_NAVIGATION_MENU:
                        updateNavigationMenu();
                        break;
                }
            }
        }
    }

    @Override
    protected SQLiteDataHelper getHelperInternal(Context context) {
        // Goes to OpenHelperManager directly, so each call adds a reference that a matching
        // releaseHelperInternal call must drop.
        return OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
    }

    protected void releaseHelperInternal() {
        OpenHelperManager.releaseHelper();
    }

    /**
     * Called by the diff-update receiver; by default it only marks the result as updated, and
     * subclasses can override it to refresh their data.
     */
    protected void onPerformDiffUpdatedResult() {
        setResultUpdated();
    }

    public void setResultUpdated() {
        // Replaces any earlier result; a later setResultRemoved overrides this one.
        mResultIntent = new Intent().putExtra(ARG_RESULT_UPDATE, true);
        setResult(RESULT_CODE_UPDATED, mResultIntent);
    }

    public void setResultRemoved() {
        mResultIntent = new Intent().putExtra(BaseActivity.ARG_RESULT_REMOVED, true);
        setResult(RESULT_CODE_REMOVED, mResultIntent);
    }

    public Intent getResultIntent() {
        return mResultIntent;
    }

    /**
     * Checks only that the extra is present, not its value or the result code.
     */
    public boolean isResultUpdated(Intent intent) {
        return intent != null && intent.hasExtra(ARG_RESULT_UPDATE);
    }

    public boolean isResultRemoved(Intent intent) {
        return intent != null && intent.hasExtra(ARG_RESULT_REMOVED);
    }

    public void openNavigationDrawer() {
        // Opens only when a drawer exists and is not already open.
        if (mDrawerLayout != null && !mDrawerLayout.isDrawerOpen(3))
            mDrawerLayout.openDrawer(3);
    }

    public void updateBadgesInNavigationMenu(int... contentTypes) {
        // Does nothing until the tree task has delivered treeView. For each content type, every
        // node whose content string equals it and that has a built view gets its count from
        // look-and-feel data, and a count of 0 hides the badge. Example: types 5 and 7 update the
        // nodes whose content is "5" or "7".
        if (treeView != null) {
            SQLiteDataHelper dbHelper = getHelperInternal(this);
            try {
                List<TreeNode> allNodes = treeView.getAllNodes(treeView.getRoot());
                for (int contentType : contentTypes) {
                    for (TreeNode treeNode : allNodes) {
                        TreeItemHolder.TreeItem item = (TreeItemHolder.TreeItem) treeNode.getValue();
                        if (!TextUtils.isEmpty(item.content) && item.content.equals(String.valueOf(contentType))) {
                            if (treeNode.getViewHolder() != null) {
                                TextView badge = (TextView) treeNode.getViewHolder().getView().findViewById(R.id.number_badge);
                                int count = LFUtils.getBadgeCount(contentType, dbHelper);
                                if (count == 0) {
                                    badge.setVisibility(View.GONE);
                                } else {
                                    badge.setText(String.valueOf(count));
                                    badge.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
            } finally {
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    /**
     * Builds a new drawable on each call; on screens that hide the action bar it starts fully
     * transparent and only scrolling raises its alpha. On Lollipop and later, the status bar color
     * is derived from the same action bar color.
     */
    private void updateActionBarColor(ActionBar actionBar) {
        mActionBarBackgroundDrawable = new ColorDrawable(actionBarBgColor);
        if (isHidingActionBar()) {
            mActionBarBackgroundDrawable.setAlpha(0);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                mActionBarBackgroundDrawable.setCallback(new ActionBarDrawableCallback(actionBar));
        }
        actionBar.setBackgroundDrawable(mActionBarBackgroundDrawable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(LFUtils.getStatusBarColor(actionBarBgColor));
        }
    }

    /**
     * Lets a screen switch to an event's colors after creation; the drawer background is recolored
     * and the tree is rebuilt.
     */
    public void updateEventId(int eventId) {
        eventIdForDetails = eventId;
        changeActionBarColorForEvent();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            updateActionBarColor(actionBar);
        }
        if (useNavDrawer) {
            drawer.setBackgroundColor(drawerBgColor);
            updateNavigationMenu();
        }
    }

    private void changeActionBarColorForEvent() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            try {
                // An event id in the launching intent wins over eventIdForDetails. Example: an
                // intent id of 7 with updateEventId(9) still colors for event 7; with no intent
                // id, 9 is used. When both are 0, the look-and-feel colors stay. Any exception is
                // printed and leaves the previous colors in place.
                int eventId = getIntent().getIntExtra(BaseActivity.ARG_EVENT_ID, 0);
                if (eventId == 0 && eventIdForDetails != 0)
                    eventId = eventIdForDetails;
                if (eventId != 0) {
                    actionBarBgColor = dbHelper.getPreparedQueries().getEventActionBarColor(eventId);
                    drawerBgColor = actionBarBgColor;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Both the scheduled and the started callbacks show the loading indicator on the matching
     * item.
     */
    @Override
    public void onTaskScheduled(int id, String url) {
        setPdfButtonStateDownloading(id);
    }

    @Override
    public void onTaskStarted(int id, String url) {
        setPdfButtonStateDownloading(id);
    }

    private void setPdfButtonStateDownloading(int taskId) {
        // Finds the first pdf or my_content child of items_container whose id tag equals the task
        // id; only direct children are searched, and the tag is read as an Integer.
        ViewGroup itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        if (itemsContainer != null) {
            View v;
            for (int i = 0; i < itemsContainer.getChildCount(); i++) {
                v = itemsContainer.getChildAt(i);
                if ((v.getId() == R.id.pdf || v.getId() == R.id.my_content) && ((int) v.getTag(R.id.id)) == taskId) {
                    v.findViewById(R.id.fixed_state_indicator).setVisibility(View.GONE);
                    v.findViewById(R.id.loading_state_indicator).setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
    }

    @Override
    public void onTaskCompleted(int id, boolean firstTime, String url) {
        ViewGroup itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        if (itemsContainer != null) {
            View v;
            View vLoading;
            View vFixedState;
            for (int i = 0; i < itemsContainer.getChildCount(); i++) {
                v = itemsContainer.getChildAt(i);
                if ((v.getId() == R.id.pdf || v.getId() == R.id.my_content) && ((int) v.getTag(R.id.id)) == id) {
                    vLoading = v.findViewById(R.id.loading_state_indicator);
                    vFixedState = v.findViewById(R.id.fixed_state_indicator);
                    vLoading.setVisibility(View.GONE);
                    vFixedState.setVisibility(View.VISIBLE);
                    // firstTime selects background level 1; otherwise the level is 0 and a
                    // could-not-load message is shown.
                    if (firstTime) {
                        vFixedState.getBackground().setLevel(1);
                    } else {
                        vFixedState.getBackground().setLevel(0);
                        CancelableSnackBar.make(getView(), this, R.string.could_not_load_file, -1).show();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Does nothing on screens that do not host PDFs or while this content's download is running.
     * An existing file opens at once; otherwise a download is scheduled when online, with progress
     * reported through the delegate callbacks, or a message is shown when offline.
     */
    public void tryToShowPdf(int contentId, String contentTitle, String pdfUrl) {
        if (isActivityContainsPdf()) {
            if (!FilesLoadController.getInstance().isTaskInProgress(contentId)) {
                File file = FilesUtils.getPdfFile(this, contentId);
                if (FilesUtils.isPdfFileExists(this, contentId)) {
                    ActivityUnits.openPdfFile(this, file, contentTitle);
                } else {
                    if (Network.isNetworkAvailable(this)) {
                        FilesLoadController.getInstance().scheduleFileLoadTask(new FilesLoadController.FileLoadTask(contentId, pdfUrl, file));
                    } else {
                        CancelableSnackBar.make(getView(), this, R.string.pdf_network_unavailable, 0).show();
                    }
                }
            }
        }
    }
}
