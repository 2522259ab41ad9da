/*
 * Shows one poll at a time for an event or series and records the user's vote. onCreate reads the
 * intent extras, caches labels and views, and starts loader 0. The loader callbacks take the first
 * poll row, may ask the server whether the user already voted, and then either fill the answer
 * list or restart the loader. If no row comes back, they retry once with future polls, which are
 * shown read-only, and show the thanks text when that is empty too. The vote listener stores the
 * chosen answer, sends it when online, marks the poll voted and restarts the loader;
 * currentPollId, showFuture and mAnswersAdapter are shared between these paths.
 */
package be.torlenix.congres.activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.PollAnswersAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.LabelsModel;
import be.torlenix.congres.models.mainmodels.PollAnswerModel;
import be.torlenix.congres.models.mainmodels.PollModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.CheckIfVotedTask;
import be.torlenix.congres.tasks.SendVoteTask;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PollsActivity extends BaseActivity {
    public static final String ARG_SERIES_ID = "seriesId";

    private PollAnswersAdapter mAnswersAdapter;
    /**
     * Starts false and is set true only when a load returns no rows; while true, future polls are
     * queried and voting is disabled.
     */
    private boolean showFuture = false;

    private TextView vTitle;
    private TextView vDescription;
    private ListView vAnswers;
    private Button vVote;

    private int currentPollId;
    private int currentUserId;
    private String thanksTitle;
    private String thanksDescription;
    private String title;
    private int eventId;
    private int seriesId;

    {
        // -1 means no poll is loaded; the vote listener ignores clicks in that state.
        currentPollId = -1;
    }

    private View.OnClickListener voteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentPollId != -1) {
                int checknum = mAnswersAdapter.getCheckedPosition();
                // A checked position of -1 means no answer is selected, and the upper bound
                // rejects a position outside the current adapter.
                if (checknum > -1 && checknum < mAnswersAdapter.getCount()) {
                    SQLiteDataHelper dbHelper = getHelperInternal(PollsActivity.this);
                    try {
                        // The answer is re-read by id from the DAO, so the checked flag is written
                        // to the stored row and not only to the adapter's copy.
                        final int answerID = ((PollAnswerModel) mAnswersAdapter.getItem(checknum)).getId();
                        PollAnswerModel answer = dbHelper.getPollAnswerDao().queryForId(answerID);
                        answer.setChecked(true);
                        dbHelper.getPollAnswerDao().update(answer);

                        if (Network.isNetworkAvailable(PollsActivity.this)) {
                            // The task finishes after this handler's finally has already released
                            // its helper, so onPostExecute gets and releases its own helper.
                            new SendVoteTask(PollsActivity.this, currentUserId, currentPollId, answerID) {
                                @Override
                                protected void onPostExecute(Boolean result) {
                                    super.onPostExecute(result);
                                    SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(PollsActivity.this, SQLiteDataHelper.class);
                                    try {
                                        PollModel pollModel = dbHelper.getPollDao().queryForId(currentPollId);
                                        pollModel.setVoted(true);

                                        // A null result counts as failure, like false: the poll is
                                        // still marked voted locally, but notSent stays true and a
                                        // snackbar reports the error.
                                        if (result == null || !result) {
                                            pollModel.setNotSent(true);
                                            CancelableSnackBar.make(PollsActivity.this.getView(), PollsActivity.this, R.string.networking_login_error, -1).show();
                                        } else {
                                            pollModel.setNotSent(false);
                                        }

                                        dbHelper.getPollDao().createOrUpdate(pollModel);
                                        // Re-runs the poll query so the screen is rebuilt from the
                                        // updated row.
                                        getSupportLoaderManager().restartLoader(0, null, loaderCallbacks);
                                    } finally {
                                        if (dbHelper != null) {
                                            OpenHelperManager.releaseHelper();
                                        }
                                    }
                                }
                            }.execute();
                        } else {
                            // Offline path: the vote is kept only locally, marked voted and
                            // notSent, just like a failed send.
                            PollModel pollModel = dbHelper.getPollDao().queryForId(currentPollId);
                            pollModel.setVoted(true);
                            pollModel.setNotSent(true);
                            dbHelper.getPollDao().createOrUpdate(pollModel);
                            getSupportLoaderManager().restartLoader(0, null, loaderCallbacks);
                        }
                    } finally {
                        if (dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // Makes sure a local user row exists and keeps its id for both the vote and the
            // already-voted check.
            currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);

            String title = getIntent().getStringExtra("title");

            // Defaults to 0 when absent; the loader also passes eventId != 0 as a separate flag to
            // the query.
            eventId = getIntent().getIntExtra("event_id", 0);
            seriesId = getIntent().getIntExtra(ARG_SERIES_ID, -1);

            if (TextUtils.isEmpty(title))
                title = LFUtils.getTitle(39, dbHelper);

            // Kept in a field because setPollData passes it to each new answers adapter.
            this.title = title;

            setTitle(title);

            thanksTitle = LabelsModel.getLabel(dbHelper, "pollThanksTitle");
            thanksDescription = LabelsModel.getLabel(dbHelper, "pollThanksDescription");

            int interactiveColor = LFUtils.getInteractiveColor(dbHelper);

            vTitle = (TextView) findViewById(R.id.poll_title);

            vDescription = (TextView) findViewById(R.id.poll_description);
            vDescription.setLinkTextColor(interactiveColor);

            vAnswers = (ListView) findViewById(R.id.poll_answers);

            vVote = (Button) findViewById(R.id.poll_vote);
            vVote.setOnClickListener(voteClickListener);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        // Started after the views are bound, because onLoadFinished writes into them.
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    /**
     * Replaces the poll with the thanks labels; ViewUtils decides the visibility of the title and
     * description from their text, while the list and button are always hidden.
     */
    private void showThanks() {
        vTitle.setText(thanksTitle);
        vDescription.setText(thanksDescription);

        ViewUtils.setVisible(vTitle, thanksTitle);
        ViewUtils.setVisible(vDescription, thanksDescription);

        vAnswers.setVisibility(View.GONE);
        vVote.setVisibility(View.GONE);
    }

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new MyCursorLoader(PollsActivity.this, showFuture, eventId, seriesId);
        }

        @Override
        public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
            // Only the first row is used, so at most one poll is shown.
            if (data.moveToFirst()) {
                currentPollId = data.getInt(data.getColumnIndex("_id"));

                if (Network.isNetworkAvailable(PollsActivity.this)) {
                    new CheckIfVotedTask(PollsActivity.this, currentUserId, currentPollId) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);

                            // Example: the server says the user already voted, so the poll is
                            // marked voted and the loader restarts; if it says not voted, the row
                            // is shown as is.
                            if (result) {
                                SQLiteDataHelper dbHelper = getHelperInternal(PollsActivity.this);
                                try {
                                    PollModel pollModel = dbHelper.getPollDao().queryForId(currentPollId);
                                    pollModel.setVoted(true);
                                    dbHelper.getPollDao().createOrUpdate(pollModel);
                                    getSupportLoaderManager().restartLoader(0, null, loaderCallbacks);
                                } finally {
                                    if (dbHelper != null) {
                                        releaseHelperInternal();
                                    }
                                }
                            } else {
                                setPollData(data);
                            }
                        }
                    }.execute();
                } else {
                    setPollData(data);
                }

            } else {
                // Trace: the first load, with showFuture false, is empty, so the flag is set and
                // the loader restarts; if the second load is also empty, the thanks text is shown.
                // showFuture is never reset, so this retry happens only once per activity
                // instance.
                if (!showFuture) {
                    showFuture = true;
                    getSupportLoaderManager().restartLoader(0, null, loaderCallbacks);
                } else {
                    currentPollId = -1; // no poll
                    showThanks();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * Fills the screen from the cursor row, then loads the answers of currentPollId, sorted by
     * order and filtered to the visible ones.
     */
    private void setPollData(final Cursor data) {
        SQLiteDataHelper helper = getHelperInternal(PollsActivity.this);

        try {
            String pollTitle = data.getString(data.getColumnIndex("title"));
            String pollDescription = data.getString(data.getColumnIndex("localizedPollDescription"));

            vTitle.setText(pollTitle);
            vDescription.setText(pollDescription);

            ViewUtils.setVisible(vTitle, pollTitle);
            ViewUtils.setVisible(vDescription, pollDescription);

            List<PollAnswerModel> answersData = new ArrayList<>();

            // Answers are matched on their "poll" column, so currentPollId must be set before this
            // call.
            List<PollAnswerModel> answers = helper.getPollAnswerDao().queryBuilder().where().eq("poll", currentPollId).query();
            Collections.sort(answers, PollAnswerModel.BY_ORDER_COMPARATOR);
            for (PollAnswerModel answer : answers) {
                if (answer.isVisible()) {
                    answersData.add(answer);
                }
            }

            // A new adapter is built on each call, so any earlier selection is dropped.
            mAnswersAdapter = new PollAnswersAdapter(PollsActivity.this, answersData, title);

            vAnswers.setVisibility(View.VISIBLE);
            vAnswers.setAdapter(mAnswersAdapter);

            vVote.setVisibility(View.VISIBLE);
            // Future polls keep the button visible, but the adapter is disabled and the button
            // does not respond to clicks.
            mAnswersAdapter.setEnabled(!showFuture);
            vVote.setClickable(!showFuture);
        } catch (Exception e) {
            e.printStackTrace();
            vAnswers.setVisibility(View.GONE);
            vVote.setVisibility(View.GONE);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // Re-runs the poll query whenever this base-class hook fires.
        getSupportLoaderManager().restartLoader(0, null, loaderCallbacks);
    }

    @Override
    public int getContentViewId() {
        return R.layout.poll_activity;
    }

    /**
     * Captures showFuture, eventId and seriesId when it is built; restartLoader calls
     * onCreateLoader again, so a changed showFuture takes effect on the next load.
     */
    private static class MyCursorLoader extends CursorLoader {

        private boolean showFuture;
        private int eventId;
        private int seriesId;

        /**
         * These must include every column read in onLoadFinished and setPollData.
         */
        private final String[] COLUMNS = {
            "_id",
            "title",
            "localizedPollDescription"
        };

        public MyCursorLoader(Context context, boolean showFuture, int eventId, int seriesId) {
            super(context);
            this.showFuture = showFuture;
            this.eventId = eventId;
            this.seriesId = seriesId;
        }

        @Override
        public Cursor loadInBackground() {
            // The static loader has no activity helper, so it gets one from OpenHelperManager and
            // releases it after the query.
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                // The query gets showFuture and its negation as two separate flags, plus eventId
                // and whether it is non-zero.
                return dbHelper.getPreparedQueries().getPolls(Global.currentLanguage, -1, seriesId, 1,
                        false, false, !showFuture, showFuture, eventId, eventId != 0, COLUMNS);
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    }

    /**
     * BaseActivity flags: not a details screen, the action bar stays visible, and there is no top
     * image, so the animation height is 0.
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

}
