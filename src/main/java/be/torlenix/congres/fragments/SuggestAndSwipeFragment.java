/*
 * Shows suggested other users one page at a time in a ViewPager, lets the user mark each as liked
 * or disliked, and then commits the prepared ratings. Loading is two chained background steps:
 * localized label texts are read from the database, then FetchMMUserRatingsTask returns the
 * suggestions and a count of commit-ready ratings, and populatePagerData turns them into an intro
 * page, one page per usable suggestion, and a commit page. Like and dislike clicks store the
 * choice on the model, write it to the database in the background, and advance the pager. The
 * commit button commits all ready ratings, reloads, starts the upload service and reports the
 * outcome to the host activity. The readyForDataLoading flag and the two non-null task fields
 * together decide whether a new load may start.
 */
package be.torlenix.congres.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.ViewPagerAdapter;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.LabelsModel;
import be.torlenix.congres.models.mainmodels.MMUserRatingsModel;
import be.torlenix.congres.service.UploadSuggestAndSwipeService;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.tasks.FetchMMUserRatingsTask;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.CircularImageView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment shows a user suggestion's summary and like status
 * - like / dislike buttons
 * <p/>
 * Activity hosting this fragment is notified when the ready suggestions have been committed.
 */
public class SuggestAndSwipeFragment extends BaseFragment
{
    /**
     * Callback contract the host activity must implement; onAttach throws if it does not.
     */
    public interface OnCommitSuggestionsListener
    {
        /**
         * Called after the commit task returns a negative count, which it does when the commit
         * query throws; the commit button has already been re-enabled.
         */
        void onCommitFailed();

        /**
         * Receives the count returned by the commit query, which may be 0; a reload and the upload
         * service have already been started by then.
         */
        void onCommitted(int nCommitted);
    }

    /**
     * Each key serves both as a fragment argument and as a saved-state entry, so onCreate reads
     * the same key from whichever bundle applies.
     */
    private static final String ARG_USER_ID = "user_id";
    private static final String ARG_N_SUGGESTIONS_TO_SHOW = "n_suggestions";

    private static final String TAG = "SSFrag";

    /**
     * Set in onAttach and used only in the commit task's onPostExecute.
     */
    private OnCommitSuggestionsListener mExtCommitListener;

    /**
     * A full pager holds one PAGE_INTRO first, one PAGE_COMMIT last and PAGE_DATA pages between
     * them; when only commit-ready ratings remain, the pager holds a single PAGE_COMMIT page.
     */
    private enum SuggesterPageType {PAGE_INTRO, PAGE_DATA, PAGE_COMMIT}

    /**
     * Built lazily by getPageBackground on the first data load and reused by every later adapter.
     */
    private Drawable mSuggestPageBackground;

    /**
     * True from onActivityCreated until onDestroyView; while it is false, setDataAsync starts
     * nothing and startUploadingService does nothing.
     */
    private boolean readyForDataLoading = false;
    /**
     * Stays black until onActivityCreated reads the action bar color from the database.
     */
    private int indicatorColor = Color.BLACK;

    /**
     * Counts the loads that built suggestion pages and survives recreation through saved state;
     * the first such load opens on the intro page, and each later one skips to the first
     * suggestion.
     */
    private int numDataLoadingsSinceStart;

    /**
     * Commits for the user id read in onCreate; the same listener instance is reattached on every
     * load.
     */
    private View.OnClickListener mCommitClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            commitAllReadySuggestionsAsync(argUserId);
        }
    };


    /**
     * Keeps the controls under the pager in step with the type of the selected page, reading the
     * model from the current adapter.
     */
    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
            Log.i(TAG, String.format("Pager Listener: onPageSelected(%d)", position));

            SuggestPageModel model = ((SuggesterAdapter) vPager.getAdapter())
                    .getPageData(position);
            switch (model.pageType)
            {
                case PAGE_DATA:
                    vLikeDislikeContainer.setVisibility(View.VISIBLE);

                    vBtnCommit.setVisibility(View.GONE);

                    // Both buttons are cleared first, so a suggestion whose status is neither
                    // LIKED nor DISLIKED shows no selection instead of the state of the previous
                    // page.
                    vBtnLike.setSelected(false);
                    vBtnDislike.setSelected(false);
                    switch (model.suggestion.getLikeStatus())
                    {
                        case LIKED:
                            vBtnLike.setSelected(true);
                            break;
                        case DISLIKED:
                            vBtnDislike.setSelected(true);
                            break;
                    }
                    break;
                case PAGE_INTRO:
                    // INVISIBLE, unlike GONE, keeps the button row's space in the layout.
                    vLikeDislikeContainer.setVisibility(View.INVISIBLE);
                    vBtnCommit.setVisibility(View.GONE);
                    break;
                case PAGE_COMMIT:
                    // Runs a database count on the calling thread each time the commit page is
                    // selected; with zero ready ratings the commit button is shown but disabled.
                    int nCommitReadyItems = getNumSuggestionsCommitReady(getActivity(), argUserId);
                    vLikeDislikeContainer.setVisibility(View.INVISIBLE);
                    vBtnCommit.setVisibility(View.VISIBLE);
                    vBtnCommit.setEnabled(nCommitReadyItems > 0);
                    break;
            }

        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
        }
    };
    private View.OnClickListener mLikeBtnListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            makeChoiceForSuggestion(MMUserRatingsModel.LikeDislikeStatus.LIKED);
        }
    };
    private View.OnClickListener mDislikeBtnListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            makeChoiceForSuggestion(MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
        }
    };

    /**
     * Label models keyed by their key, filled by the label task before each data fetch; keys
     * absent from the database are simply missing, and the adapter then leaves the layout's own
     * text in place.
     */
    private Map<String, LabelsModel> mLocalizedLabels;

    public SuggestAndSwipeFragment()
    {

    }

    /**
     * Stores both values as arguments; onCreate falls back to 5 suggestions only when the count
     * key is absent from the bundle.
     */
    public static SuggestAndSwipeFragment newInstance(int currentUserId, int nSuggestionsToShow)
    {
        SuggestAndSwipeFragment f = new SuggestAndSwipeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, currentUserId);
        args.putInt(ARG_N_SUGGESTIONS_TO_SHOW, nSuggestionsToShow);
        f.setArguments(args);
        return f;
    }

    /**
     * Fails fast with IllegalStateException when the host does not implement
     * OnCommitSuggestionsListener, so the commit callbacks never find a null listener.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (!(activity instanceof OnCommitSuggestionsListener))
            throw new IllegalStateException("A host activity must implement OnCommitSuggestionsListener interface");

        mExtCommitListener = (OnCommitSuggestionsListener) activity;
    }

    private int argUserId;
    private int argMaxItemsToShow;

    /**
     * A fresh start reads the arguments and resets the load counter to 0; a recreation restores
     * all three values from the saved state written by onSaveInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
        {
            argUserId = getArguments().getInt(ARG_USER_ID);
            argMaxItemsToShow = getArguments().getInt(ARG_N_SUGGESTIONS_TO_SHOW, 5);
            numDataLoadingsSinceStart = 0;
        }
        else
        {
            argUserId = savedInstanceState.getInt(ARG_USER_ID);
            argMaxItemsToShow = savedInstanceState.getInt(ARG_N_SUGGESTIONS_TO_SHOW, 5);
            numDataLoadingsSinceStart = savedInstanceState.getInt("numDataLoadingsSinceStart", 0);
        }
    }

    /**
     * Root view cached across onCreateView calls, so child view references and their listeners
     * survive when the view is asked for again.
     */
    private View vContent;

    private View vUpdateProgress;
    private View vNoSuggestions;
    private ViewGroup vContentContainer;

    private ViewPager vPager;
    private CirclePageIndicator vPgIndicator;

    private ViewGroup vLikeDislikeContainer;
    private View vBtnLike;
    private View vBtnDislike;
    private View vBtnCommit;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The first inflation looks up every child once and disables commit until a load shows the
        // commit page or the commit-only layout.
        if (vContent == null)
        {
            vContent = inflater.inflate(R.layout.fragment_suggest_and_swipe, container, false);

            vUpdateProgress = vContent.findViewById(R.id.progress);
            vNoSuggestions = vContent.findViewById(R.id.no_data);
            vContentContainer = (ViewGroup) vContent.findViewById(R.id.content_container);
            vPager = (ViewPager) vContent.findViewById(R.id.pager);
            vPgIndicator = (CirclePageIndicator) vContent.findViewById(R.id.pager_indicator);

            vLikeDislikeContainer = (ViewGroup) vContent.findViewById(R.id.like_dislike_container);
            vBtnLike = vContent.findViewById(R.id.btn_like);
            vBtnDislike = vContent.findViewById(R.id.btn_dislike);
            vBtnCommit = vContent.findViewById(R.id.btn_commit);
            vBtnCommit.setEnabled(false);
        }
        else
        {
            // On later calls the cached root is detached from the container passed in before it is
            // returned, so the fragment can add it again.
            container.removeView(vContent);
        }

        return vContent;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt(ARG_USER_ID, argUserId);
        outState.putInt(ARG_N_SUGGESTIONS_TO_SHOW, argMaxItemsToShow);
        outState.putInt("numDataLoadingsSinceStart", numDataLoadingsSinceStart);
        super.onSaveInstanceState(outState);
    }

    /**
     * Public entry point for a reload; it does nothing while a load is already running or before
     * the view is ready.
     */
    public void update()
    {
        setDataAsync();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Set before setDataAsync below, whose guard requires it.
        readyForDataLoading = true;

        SQLiteDataHelper dbHelper = getHelperInternal();
        try
        {
            // Indicator uses the action bar color
            indicatorColor = LFUtils.getActionBarColor(dbHelper);
        }
        finally
        {
            // The helper from the base class is released only when one was obtained.
            if (dbHelper != null) releaseHelperInternal();
        }

        setDataAsync();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Clearing the flag first stops any later setDataAsync or upload start; the task fields
        // are then cancelled and nulled so the next onActivityCreated can begin a fresh load.
        readyForDataLoading = false;

        if (mSelectDataTask != null)
        {
            mSelectDataTask.cancel(true);
            mSelectDataTask = null;
        }
        if (mSelectLabelsTAsk != null)
        {
            mSelectLabelsTAsk.cancel(true);
            mSelectLabelsTAsk = null;
        }
    }


    /**
     * Non-null only while the suggestion fetch runs; with mSelectLabelsTAsk it acts as the "load
     * in progress" marker checked by setDataAsync.
     */
    private FetchMMUserRatingsTask mSelectDataTask;

    private AsyncTaskCompat<Void, Void, Map<String, LabelsModel>> mSelectLabelsTAsk;

    /**
     * Starts the label task only when no task is pending and the view is ready, hiding the content
     * and empty views behind the progress view until populatePagerData runs.
     */
    private void setDataAsync()
    {
        if (mSelectLabelsTAsk == null && mSelectDataTask == null && readyForDataLoading)
        {
            vContentContainer.setVisibility(View.GONE);
            vNoSuggestions.setVisibility(View.GONE);
            vUpdateProgress.setVisibility(View.VISIBLE);

            mSelectLabelsTAsk = new AsyncTaskCompat<Void, Void, Map<String, LabelsModel>>()
            {
                @Override
                protected Map<String, LabelsModel> doInBackground(Void... params)
                {
                    Map<String, LabelsModel> ret = new HashMap<String, LabelsModel>(4);
                    // Every getHelper call in this class is paired with releaseHelper in a finally
                    // block, so the helper reference count returns to its previous value even on
                    // failure.
                    SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
                    try
                    {
                        // Fetches only the five label keys used by the adapter; keys with no row
                        // are just absent from the result.
                        List<LabelsModel> ll = dbHelper.getLabelsDao()
                                .queryBuilder()
                                .where()
                                .in("key",
                                        "SuggestSwipe_Intro1",
                                        "SuggestSwipe_Green",
                                        "SuggestSwipe_Red",
                                        "SuggestSwipe_Intro2",
                                        "SuggestSwipe_Submit")
                                .query();
                        for (LabelsModel model : ll)
                            if (model != null)
                                ret.put(model.getKey(), model);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        if (dbHelper != null) OpenHelperManager.releaseHelper();
                    }
                    return ret;
                }

                @Override
                protected void onPostExecute(Map<String, LabelsModel> result)
                {
                    // The data task field is set inside proceedToSelectData before this field is
                    // cleared, so there is no moment between the two steps when both fields are
                    // null and setDataAsync could start a second load.
                    mLocalizedLabels = result;
                    proceedToSelectData();
                    mSelectLabelsTAsk = null;
                }

                @Override
                protected void onCancelled(Map<String, LabelsModel> result)
                {
                    // A cancelled label task never starts the data fetch.
                    mSelectLabelsTAsk = null;
                }
            };
            mSelectLabelsTAsk.safeExecute();
        }
    }

    private void proceedToSelectData()
    {
        // The fetch is limited to argMaxItemsToShow suggestions; its result map carries the list
        // under "suggestions" and the count under "n_commit_ready".
        mSelectDataTask = new FetchMMUserRatingsTask(getActivity(), argMaxItemsToShow, false, true)
        {
            @Override
            protected void onPostExecute(Map<String, Object> result)
            {
                super.onPostExecute(result);
                populatePagerData(
                        (List<MMUserRatingsModel>) result.get("suggestions"),
                        (Integer) result.get("n_commit_ready"));
                mSelectDataTask = null;
            }

            @Override
            protected void onCancelled(Map<String, Object> data)
            {
                // Clearing the field lets a later setDataAsync start again.
                super.onCancelled(data);
                mSelectDataTask = null;
            }
        };
        mSelectDataTask.safeExecute();
    }

    /**
     * Creates pager's adapter and initiates view pager + indicators.<br/>
     * Adds an intro page at the start and a commit page at the end.
     */
    private void populatePagerData(List<MMUserRatingsModel> suggestItems, int nCommitReadyItems)
    {
        // Three outcomes follow. With no usable suggestions and no ready ratings, only the empty
        // view is shown. With ready ratings but no suggestions, a single commit page is shown.
        // Otherwise the full pager is built.
        vUpdateProgress.setVisibility(View.GONE);

        // A suggestion is usable only if it has an other user; the fill loop below uses the same
        // test, so the array length always matches.
        int nItems = 0;
        for (MMUserRatingsModel model : suggestItems)
            if (model.getOtherUserId() != null)
                nItems++;

        if (nItems == 0 && nCommitReadyItems == 0)
        {
            vNoSuggestions.setVisibility(View.VISIBLE);
            vContentContainer.setVisibility(View.GONE);
        }
        else if (nItems == 0 && nCommitReadyItems > 0)
        {
            // Commit-only layout: the page indicator and like/dislike row are hidden, and commit
            // is enabled at once because nCommitReadyItems is known to be positive.
            vNoSuggestions.setVisibility(View.GONE);
            vContentContainer.setVisibility(View.VISIBLE);

            SuggesterAdapter adapter = new SuggesterAdapter(
                    getActivity(),
                    1,
                    mLocalizedLabels,
                    new SuggestPageModel(SuggesterPageType.PAGE_COMMIT, null));
            vPager.setAdapter(adapter);

            vPgIndicator.setVisibility(View.INVISIBLE);

            vLikeDislikeContainer.setVisibility(View.INVISIBLE);

            vBtnCommit.setVisibility(View.VISIBLE);
            vBtnCommit.setEnabled(true);
            vBtnCommit.setOnClickListener(mCommitClickListener);
        }
        else
        {
            // Only loads that build suggestion pages count toward numDataLoadingsSinceStart.
            numDataLoadingsSinceStart++;
            vNoSuggestions.setVisibility(View.GONE);
            vContentContainer.setVisibility(View.VISIBLE);

            // Build SuggestPageModel array to populate pager.
            // ADD 1 intro page + n suggestions + 1 commit page.
            SuggestPageModel[] data = new SuggestPageModel[nItems + 2];
            data[0] = new SuggestPageModel(SuggesterPageType.PAGE_INTRO, null);
            data[data.length - 1] = new SuggestPageModel(SuggesterPageType.PAGE_COMMIT, null);

            // i counts the data pages written so far, and i + 1 places each one after the intro
            // page.
            int i = 0;
            for (MMUserRatingsModel model : suggestItems)
            {
                if (model.getOtherUserId() != null)
                {
                    data[i + 1] = new SuggestPageModel(SuggesterPageType.PAGE_DATA, model);
                    i++;
                }
            }

            SuggesterAdapter adapter = new SuggesterAdapter(
                    getActivity(),
                    data.length,
                    mLocalizedLabels,
                    data);
            // The background is given to the adapter before the pager receives it.
            adapter.setPageBackground(getPageBackground());
            vPager.setAdapter(adapter);
            vPager.addOnPageChangeListener(pagerListener);

            vPgIndicator.setVisibility(View.VISIBLE);
            vPgIndicator.setFillColor(indicatorColor);
            vPgIndicator.setViewPager(vPager);

            // First load: the count is now 1, the pager stays on the intro page, and the listener
            // is called directly for page 0 to set up the controls. Later loads: the count is 2 or
            // more, so the pager scrolls to index 1, the first suggestion.
            if (numDataLoadingsSinceStart <= 1)
                pagerListener.onPageSelected(0);
            else
                vPager.setCurrentItem(1, true);

            // The like and dislike listeners are attached only in this branch; the commit-only
            // branch hides those buttons.
            vBtnLike.setOnClickListener(mLikeBtnListener);
            vBtnDislike.setOnClickListener(mDislikeBtnListener);
            vBtnCommit.setOnClickListener(mCommitClickListener);
        }
    }

    /**
     * Returns 0 when the query throws, which leaves the commit button disabled.
     */
    private int getNumSuggestionsCommitReady(Context context, int thisUserId)
    {
        int nReadyForCommitSuggestions = 0;
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try
        {
            nReadyForCommitSuggestions = dbHelper.getPreparedQueries().getNReadyForCommitSuggestions(thisUserId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (dbHelper != null) OpenHelperManager.releaseHelper();
        }
        return nReadyForCommitSuggestions;
    }

    /**
     * A NOT_CHOSEN choice is ignored. On any other page type the method only advances, and an
     * unchanged choice is neither written nor redrawn.
     */
    private void makeChoiceForSuggestion(MMUserRatingsModel.LikeDislikeStatus choice)
    {
        if (choice == MMUserRatingsModel.LikeDislikeStatus.NOT_CHOSEN)
            return;

        int position = vPager.getCurrentItem();
        SuggestPageModel model = ((SuggesterAdapter) vPager.getAdapter()).getPageData(position);

        if (model.pageType == SuggesterPageType.PAGE_DATA)
        {
            MMUserRatingsModel suggestion = model.suggestion;
            MMUserRatingsModel.LikeDislikeStatus oldChoice = suggestion.getLikeStatus();
            if (choice != oldChoice)
            {
                // The model is updated in memory so the pager listener shows the new choice if the
                // user swipes back to this page.
                suggestion.setLikeStatus(choice);

                if (choice == MMUserRatingsModel.LikeDislikeStatus.LIKED)
                {
                    vBtnLike.setSelected(true);
                    vBtnDislike.setSelected(false);
                }
                else if (choice == MMUserRatingsModel.LikeDislikeStatus.DISLIKED)
                {
                    vBtnLike.setSelected(false);
                    vBtnDislike.setSelected(true);
                }
                // Only changed choices reach the database, and each one goes through its own
                // background task.
                updateSuggestionLikeStatusAsync(suggestion);
            }
        }

        // Moving to the next page runs the pager listener, which redraws the buttons for that
        // page.
        vPager.setCurrentItem(position + 1);
    }

    /**
     * Writes one suggestion's status in the background, encoding the status as the third Integer
     * parameter.
     */
    private void updateSuggestionLikeStatusAsync(final MMUserRatingsModel suggestion)
    {
        AsyncTaskCompat<Integer, Void, Boolean> T = new AsyncTaskCompat<Integer, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Integer... params)
            {
                boolean ok = false;
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
                try
                {
                    // 0 = this user, 1 = other user, 2 = this user's like status
                    MMUserRatingsModel.LikeDislikeStatus status =
                            (params[2] > 0) ? MMUserRatingsModel.LikeDislikeStatus.LIKED : MMUserRatingsModel.LikeDislikeStatus.DISLIKED;
                    ok = dbHelper.getPreparedQueries().updateLikeStatusForSuggestion(
                            params[0], params[1],
                            status);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (dbHelper != null) OpenHelperManager.releaseHelper();
                }
                return ok;
            }
        };

        // getOtherUserId() is non-null here because only suggestions with an other user become
        // PAGE_DATA pages.
        T.safeExecute(suggestion.getThisUserId(),
                suggestion.getOtherUserId().getId(),
                (suggestion.getLikeStatus() == MMUserRatingsModel.LikeDislikeStatus.LIKED) ? 1 : 0);
    }


    /**
     * Disabling the button at once blocks repeat taps while the commit runs in the background.
     */
    private void commitAllReadySuggestionsAsync(int thisUserId)
    {
        vBtnCommit.setEnabled(false);

        AsyncTaskCompat<Integer, Void, Integer> T = new AsyncTaskCompat<Integer, Void, Integer>()
        {
            @Override
            protected Integer doInBackground(Integer... params)
            {
                // -1 stays as the result when the query throws, and onPostExecute treats any
                // negative value as failure.
                int nCommitted = -1;
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
                try
                {
                    nCommitted = dbHelper.getPreparedQueries().commitAllPreparedSuggestion(params[0]);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (dbHelper != null) OpenHelperManager.releaseHelper();
                }
                return nCommitted;
            }

            @Override
            protected void onPostExecute(Integer nCommitted)
            {
                if (nCommitted >= 0)
                {
                    // Reloads so that committed ratings leave the pager; update() does nothing if
                    // a load is already running or the view is gone.
                    update();

                    // Commit succeeded, start uploading service
                    startUploadingService();

                    mExtCommitListener.onCommitted(nCommitted);
                }
                else
                {
                    vBtnCommit.setEnabled(true);
                    mExtCommitListener.onCommitFailed();
                }
            }

            @Override
            protected void onCancelled(Integer integer)
            {
                // A cancelled commit re-enables the button without calling either listener method.
                vBtnCommit.setEnabled(true);
            }
        };

        T.safeExecute(thisUserId);
    }

    /**
     * Starts UploadSuggestAndSwipeService with start_source "manual", but only while the view is
     * ready, that is, between onActivityCreated and onDestroyView.
     */
    private void startUploadingService()
    {
        if (readyForDataLoading)
        {
            Context c = getActivity();
            c.startService(new Intent(c, UploadSuggestAndSwipeService.class)
                    .putExtra("start_source", "manual"));
        }
    }

    /**
     * Computed once and cached. The header image is used when it reports a positive intrinsic
     * width and height; otherwise, for example when it reports -1 or 0, a flat drawable in the
     * action bar color is used. Both paths read the database on the calling thread.
     */
    private Drawable getPageBackground()
    {
        if (mSuggestPageBackground == null)
        {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
            try
            {
                Drawable dr = LFUtils.getDetailsHeaderImage(getActivity(), dbHelper);
                if (dr.getIntrinsicHeight() > 0 && dr.getIntrinsicWidth() > 0)
                {
                    mSuggestPageBackground = dr;
                }
                else
                {
                    mSuggestPageBackground = new ColorDrawable(LFUtils.getActionBarColor(dbHelper));
                }
            }
            finally
            {
                if (dbHelper != null) OpenHelperManager.releaseHelper();
            }
        }
        return mSuggestPageBackground;
    }

    /**
     * Pairs a page type with its rating; suggestion is null for intro and commit pages and set for
     * data pages.
     */
    private class SuggestPageModel
    {
        /**
         * Optional - for the suggest page
         */
        public MMUserRatingsModel suggestion;

        /**
         * Mandatory
         */
        public SuggesterPageType pageType;

        public SuggestPageModel(@NonNull SuggesterPageType pageType, @Nullable MMUserRatingsModel suggestion)
        {
            this.pageType = pageType;
            this.suggestion = suggestion;
        }
    }

    /**
     * Builds and fills pager pages from the SuggestPageModel array given to the base adapter.
     * getItem creates the view for each page type, and for data pages it stores a ViewHolder as
     * the view tag, which setDataToItem reads back.
     */
    private class SuggesterAdapter extends ViewPagerAdapter
    {
        private LayoutInflater inflater;
        private Resources mRes;
        private Map<String, LabelsModel> labels;
        private Drawable mPageBg;

        /**
         * nPages is passed separately from the models; the commit-only case gives 1 with a single
         * commit model. labels is the map returned by the label task, which is never null there
         * but may be empty.
         */
        public SuggesterAdapter(Context context, int nPages, Map<String, LabelsModel> labels, SuggestPageModel... data)
        {
            super(nPages, data);
            inflater = LayoutInflater.from(context);
            mRes = context.getResources();
            this.labels = labels;
        }

        /**
         * Only data pages use this; the commit-only adapter never sets it, so it stays null there.
         */
        public void setPageBackground(Drawable dr)
        {
            mPageBg = dr;
        }

        @Override
        protected View getItem(int position)
        {
            SuggestPageModel model = getPageData(position);
            View page = null;
            switch (model.pageType)
            {
                case PAGE_DATA:
                    // Suggested user page
                    page = inflater.inflate(R.layout.networking_user_header, getContainer(), false);
                    page.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    page.findViewById(R.id.vertical_stretchable_container).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    page.setBackground(mPageBg);
                    ViewHolder holder = new ViewHolder(page);
                    page.setTag(holder);

                    // mutate() gives each tinted icon its own drawable state, so the tint does not
                    // spread to other users of the same drawable resource.
                    ImageView companyIcon = (ImageView) holder.getCompanyContainer().findViewById(R.id.icon);
                    companyIcon.setImageResource(R.drawable.company);
                    DrawableCompat.setTint(companyIcon.getDrawable().mutate(),
                            getResources().getColor(R.color.action_bar_and_top_cel));

                    ImageView positionIcon = (ImageView) holder.getPositionContainer().findViewById(R.id.icon);
                    positionIcon.setImageResource(R.drawable.position_white);
                    DrawableCompat.setTint(positionIcon.getDrawable().mutate(),
                            getResources().getColor(R.color.action_bar_and_top_cel));

                    ImageView sectorIcon = (ImageView) holder.getSectorContainer().findViewById(R.id.icon);
                    sectorIcon.setImageResource(R.drawable.sector);
                    DrawableCompat.setTint(sectorIcon.getDrawable().mutate(),
                            getResources().getColor(R.color.action_bar_and_top_cel));

                    ImageView expertiseIcon = (ImageView) holder.getExpertiseContainer().findViewById(R.id.icon);
                    expertiseIcon.setImageResource(R.drawable.expertise);
                    DrawableCompat.setTint(expertiseIcon.getDrawable().mutate(),
                            getResources().getColor(R.color.action_bar_and_top_cel));

                    // The detail rows are display-only on this page, so their arrows are hidden.
                    holder.getCompanyContainer().findViewById(R.id.arrow).setVisibility(View.GONE);
                    holder.getPositionContainer().findViewById(R.id.arrow).setVisibility(View.GONE);
                    holder.getSectorContainer().findViewById(R.id.arrow).setVisibility(View.GONE);
                    holder.getExpertiseContainer().findViewById(R.id.arrow).setVisibility(View.GONE);
                    break;
                case PAGE_COMMIT:
                    // Commit txt page
                    page = inflater.inflate(R.layout.suggest_page_commit, getContainer(), false);
                    // Each label lookup is guarded; when a key is missing, the layout's own text
                    // stays.
                    if (labels.get("SuggestSwipe_Submit") != null)
                        ((TextView) page).setText(labels.get("SuggestSwipe_Submit").getTitle());
                    break;
                case PAGE_INTRO:
                    // Intro page
                    page = inflater.inflate(R.layout.suggest_page_intro, getContainer(), false);
                    // Line breaks become HTML breaks before Html.fromHtml, which would otherwise
                    // fold them into spaces. "\r\n" is replaced first so that it yields one break,
                    // not two, then bare "\n", then the literal two characters backslash and n.
                    // Example: "A\r\nB" becomes "A<br/>B".
                    if (labels.get("SuggestSwipe_Intro1") != null)
                        ((TextView) page.findViewById(R.id.label1)).setText(Html.fromHtml(labels.get("SuggestSwipe_Intro1")
                                .getTitle()
                                .replaceAll("\r\n", "<br/>")
                                .replaceAll("\n", "<br/>")
                                .replaceAll("\\\\n", "<br/>")));

                    if (labels.get("SuggestSwipe_Green") != null)
                    {
                        ((TextView) page.findViewById(R.id.label2)).setText(Html.fromHtml(labels.get("SuggestSwipe_Green")
                                .getTitle()
                                .replaceAll("\r\n", "<br/>")
                                .replaceAll("\n", "<br/>")
                                .replaceAll("\\\\n", "<br/>")));
                        // The icon image is loaded asynchronously from the label's image id.
                        AsyncImageLoader.displayImage((ImageView) page.findViewById(R.id.label2_icon), labels.get("SuggestSwipe_Green").getImageId());
                    }

                    if (labels.get("SuggestSwipe_Red") != null)
                    {
                        ((TextView) page.findViewById(R.id.label3)).setText(Html.fromHtml(labels.get("SuggestSwipe_Red")
                                .getTitle()
                                .replaceAll("\r\n", "<br/>")
                                .replaceAll("\n", "<br/>")
                                .replaceAll("\\\\n", "<br/>")));
                        AsyncImageLoader.displayImage((ImageView) page.findViewById(R.id.label3_icon), labels.get("SuggestSwipe_Red").getImageId());
                    }

                    if (labels.get("SuggestSwipe_Intro2") != null)
                        ((TextView) page.findViewById(R.id.label4)).setText(Html.fromHtml(labels.get("SuggestSwipe_Intro2")
                                .getTitle()
                                .replaceAll("\r\n", "<br/>")
                                .replaceAll("\n", "<br/>")
                                .replaceAll("\\\\n", "<br/>")));
                    break;
            }
            return page;
        }

        /**
         * Fills only data pages, using the ViewHolder tag set in getItem; intro and commit pages
         * get all their content in getItem.
         */
        @Override
        protected void setDataToItem(View pageView, int index)
        {
            SuggestPageModel item = getPageData(index);
            if (item.pageType == SuggesterPageType.PAGE_DATA)
            {
                ViewHolder holder = (ViewHolder) pageView.getTag();
                MMUserRatingsModel suggestion = item.suggestion;
                String name = suggestion.getOtherUserId().getCurrentName(true);

                TextView vTitle = holder.getTitle();
                vTitle.setText(name);

                AsyncImageLoader.displayImage(holder.getIcon(), item.suggestion.getOtherUserId().getImageId());

                // The score is formatted through a string resource with the rating as its
                // argument.
                holder.getScore().setText(mRes.getString(R.string.suggest_swipe_score, item.suggestion.getRating()));

                String company = item.suggestion.getOtherUserId().getCompany();
                String position = item.suggestion.getOtherUserId().getPosition();
                String sector = item.suggestion.getOtherUserId().getSector();
                String expert = item.suggestion.getOtherUserId().getExpertise();
                // TextUtils.isEmpty treats both null and "" as empty, so a missing field hides its
                // whole row rather than showing a blank line.
                if (!TextUtils.isEmpty(company))
                {
                    holder.getCompanyContainer().setVisibility(View.VISIBLE);
                    holder.getCompany().setText(company);
                }
                else
                    holder.getCompanyContainer().setVisibility(View.GONE);

                if (!TextUtils.isEmpty(position))
                {
                    holder.getPositionContainer().setVisibility(View.VISIBLE);
                    holder.getPosition().setText(position);
                }
                else
                    holder.getPositionContainer().setVisibility(View.GONE);

                if (!TextUtils.isEmpty(sector))
                {
                    holder.getSectorContainer().setVisibility(View.VISIBLE);
                    holder.getSector().setText(sector);
                }
                else
                    holder.getSectorContainer().setVisibility(View.GONE);

                if (!TextUtils.isEmpty(expert))
                {
                    holder.getExpertiseContainer().setVisibility(View.VISIBLE);
                    holder.getExpertise().setText(expert);
                }
                else
                    holder.getExpertiseContainer().setVisibility(View.GONE);
            }
        }

        @Override
        public SuggestPageModel getPageData(int position)
        {
            // Narrows the base adapter's page data to SuggestPageModel; every array given to this
            // adapter holds only that type.
            return (SuggestPageModel) super.getPageData(position);
        }

        @Override
        protected void pageViewAttached(View pageView)
        {

        }

        @Override
        protected void pageViewDetached(View pageView)
        {

        }

        /**
         * Caches view lookups for one data page and finds each view on first use. The four detail
         * rows share the child id R.id.text, so each text view is looked up inside its own row
         * container.
         */
        private class ViewHolder
        {
            public ViewHolder(View v)
            {
                base = v;
            }

            private View base;
            private TextView title;
            private CircularImageView icon;
            private TextView score;
            private ViewGroup companyContainer;
            private TextView company;
            private ViewGroup positionContainer;
            private TextView position;
            private ViewGroup sectorContainer;
            private TextView sector;
            private ViewGroup expertiseContainer;
            private TextView expertise;

            public TextView getTitle()
            {
                if (title == null)
                    title = (TextView) base.findViewById(R.id.title);
                return title;
            }

            /**
             * On first lookup the icon also gets its border color and a 2 dp border width, so that
             * styling is applied only once per page.
             */
            public CircularImageView getIcon()
            {
                if (icon == null)
                {
                    icon = (CircularImageView) base.findViewById(R.id.image);
                    icon.setBorderColor(getResources().getColor(R.color.action_bar_and_top_cel));
                    icon.setBorderWidth(LFUtils.getPixelsFromDp(getActivity(), 2));
                }
                return icon;
            }

            public TextView getScore()
            {
                if (score == null)
                    score = (TextView) base.findViewById(R.id.score);
                return score;
            }

            public ViewGroup getCompanyContainer()
            {
                if (companyContainer == null)
                    companyContainer = (ViewGroup) base.findViewById(R.id.company);
                return companyContainer;
            }

            public TextView getCompany()
            {
                if (company == null)
                    company = (TextView) getCompanyContainer().findViewById(R.id.text);
                return company;
            }

            public ViewGroup getPositionContainer()
            {
                if (positionContainer == null)
                    positionContainer = (ViewGroup) base.findViewById(R.id.position);
                return positionContainer;
            }

            public TextView getPosition()
            {
                if (position == null)
                    position = (TextView) getPositionContainer().findViewById(R.id.text);
                return position;
            }

            public ViewGroup getSectorContainer()
            {
                if (sectorContainer == null)
                    sectorContainer = (ViewGroup) base.findViewById(R.id.sector);
                return sectorContainer;
            }

            public TextView getSector()
            {
                if (sector == null)
                    sector = (TextView) getSectorContainer().findViewById(R.id.text);
                return sector;
            }

            public ViewGroup getExpertiseContainer()
            {
                if (expertiseContainer == null)
                    expertiseContainer = (ViewGroup) base.findViewById(R.id.expertise);
                return expertiseContainer;
            }

            public TextView getExpertise()
            {
                if (expertise == null)
                    expertise = (TextView) getExpertiseContainer().findViewById(R.id.text);
                return expertise;
            }
        }
    }
}
