/*
 * Shows one stored poll and decides whether the current user may still vote on it. onCreate
 * resolves the user id, the poll and the title, and wires the vote button; setData then runs
 * CheckIfVotedTask. That task's callback builds the answer list and shows one of three outcomes:
 * an error that leaves the screen, the thanks texts, or the answers with voting enabled only
 * inside the poll's date window. A successful SendVoteTask marks the chosen answer as checked
 * locally and switches to the thanks texts. When a child screen reports an update or removal, the
 * poll is reloaded in the background, and the screen is either redrawn or closed.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.PollAnswersAdapter;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.PollAnswerModel;
import be.torlenix.congres.models.mainmodels.PollModel;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.tasks.CheckIfVotedTask;
import be.torlenix.congres.tasks.SendVoteTask;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PollActivity extends BaseActivity {
    private PollModel pollModel;
    private TextView vTitle;
    private TextView vDescription;
    private ListView vAnswers;
    private Button vVote;
    private String title;
    /**
     * Built in each vote-check callback and attached to the list only when the user has not voted;
     * the vote click reads the selection from it.
     */
    private PollAnswersAdapter mAnswersAdapter;
    private CheckIfVotedTask checkIfVotedTask;
    /**
     * Local id returned by ensureSelfUserExist; both the vote-check task and the send-vote task
     * are keyed by it together with the poll id.
     */
    private int currentUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);

            // without an explicit id the first poll is shown
            int id = getIntent().getIntExtra("id", -1);
            if (id != -1) {
                pollModel = dbHelper.getPollDao().queryForId(id);
            } else {
                // With no id, this assumes at least one poll is stored, since get(0) on an empty
                // result throws.
                pollModel = dbHelper.getPollDao().queryForAll().get(0);
            }

            String titleFromIntent = getIntent().getStringExtra("title");
            if (TextUtils.isEmpty(titleFromIntent)) {
                // Falls back to a title looked up through LFUtils; the resolved title is kept
                // because the answers adapter also receives it.
                titleFromIntent = LFUtils.getTitle(39, dbHelper);
            }
            title = titleFromIntent;
            setTitle(title);

            int interactiveColor = LFUtils.getInteractiveColor(dbHelper);
            vTitle = (TextView) findViewById(R.id.poll_title);
            vDescription = (TextView) findViewById(R.id.poll_description);
            vDescription.setLinkTextColor(interactiveColor);

            vAnswers = (ListView) findViewById(R.id.poll_answers);
            vVote = (Button) findViewById(R.id.poll_vote);
            vVote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int checkedPosition = mAnswersAdapter.getCheckedPosition();
                    // Positions outside 0..count-1 make the click do nothing, so an unset
                    // selection sends no vote.
                    if (checkedPosition > -1 && checkedPosition < mAnswersAdapter.getCount()) { // everything ok
                        final int answerID = ((PollAnswerModel) mAnswersAdapter.getItem(checkedPosition)).getId();
                        SendVoteTask sendVoteTask = new SendVoteTask(PollActivity.this, currentUserId, pollModel.getId(), answerID) {
                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                // A null result and a false result are both treated as a failed
                                // send, and the list stays in place for another try.
                                if (result == null || !result) {
                                    CancelableSnackBar.make(getView(), PollActivity.this, R.string.networking_login_error, -1).show();
                                } else {
                                    // yes we can assume that we voted now and mark that
                                    SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(PollActivity.this, SQLiteDataHelper.class);
                                    try {
                                        // Persists the choice on the stored answer, then applies
                                        // the same view switch as the already-voted branch of
                                        // setData.
                                        PollAnswerModel answer = dbHelper.getPollAnswerDao().queryForId(answerID);
                                        answer.setChecked(true);
                                        dbHelper.getPollAnswerDao().update(answer);

                                        vTitle.setText(pollModel.getThanksTitle());
                                        vDescription.setText(pollModel.getThanksDescription());

                                        ViewUtils.setVisible(vTitle, pollModel.getThanksTitle());
                                        ViewUtils.setVisible(vDescription, pollModel.getThanksDescription());

                                        vAnswers.setVisibility(View.GONE);
                                        vVote.setVisibility(View.GONE);
                                    } finally {
                                        if (dbHelper != null) {
                                            OpenHelperManager.releaseHelper();
                                        }
                                    }

                                }
                            }
                        };
                        sendVoteTask.execute();
                    }
                }
            });
        } finally {
            // Paired with getHelperInternal and run even if a lookup throws; setData runs after
            // the release because its callback obtains its own helper.
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        setData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results flagged as updated or removed trigger a reload; any other return from a
        // child screen is ignored.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new AsyncTaskCompat<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Repeats the lookup from onCreate, but also checks visibility. For example, with
                // no id and an empty poll table it returns false instead of throwing.
                SQLiteDataHelper dbHelper = getHelperInternal(PollActivity.this);
                try {
                    int id = getIntent().getIntExtra("id", -1);
                    if (id != -1) {
                        pollModel = dbHelper.getPollDao().queryForId(id);
                        // A missing or hidden poll gives false, which closes the screen in
                        // onPostExecute.
                        return pollModel != null && pollModel.isVisible();
                    } else {
                        List<PollModel> polls = dbHelper.getPollDao().queryForAll();
                        if ((polls.size() == 0) || (!polls.get(0).isVisible())) {
                            return false;
                        } else {
                            pollModel = polls.get(0);
                            return true;
                        }
                    }
                } finally {
                    if (dbHelper != null) {
                        releaseHelperInternal();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // True means pollModel now holds the refreshed poll, so the views and the vote
                // check are redone from it.
                if (result) {
                    setData();
                } else {
                    // Marks the result as removed before finishing, so the calling screen learns
                    // the poll is gone.
                    setResultRemoved();
                    finish();
                }
            }
        }.safeExecute();
    }

    /**
     * Fills the title and description from pollModel, then starts the vote check whose callback
     * decides what else is shown. It does nothing while pollModel is null.
     */
    private void setData() {
        if (pollModel != null) {
            vTitle.setText(pollModel.getTitle());
            vDescription.setText(pollModel.getDescription());

            ViewUtils.setVisible(vTitle, pollModel.getTitle());
            ViewUtils.setVisible(vDescription, pollModel.getDescription());

            if (checkIfVotedTask != null) {
                checkIfVotedTask = null;
            }
            checkIfVotedTask = new CheckIfVotedTask(this, currentUserId, pollModel.getId()) {
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    SQLiteDataHelper dbHelper = getHelperInternal(PollActivity.this);
                    try {
                        List<PollAnswerModel> data = new ArrayList<>();
                        // Loads the answers whose poll column matches this poll, sorts them with
                        // BY_ORDER_COMPARATOR, and keeps only the visible ones in that order.
                        List<PollAnswerModel> allAnswers = dbHelper.getPollAnswerDao().queryBuilder().where().eq("poll", pollModel.getId()).query();
                        Collections.sort(allAnswers, PollAnswerModel.BY_ORDER_COMPARATOR);
                        for (PollAnswerModel answer : allAnswers) {
                            if (answer.isVisible()) {
                                data.add(answer);
                            }
                        }
                        mAnswersAdapter = new PollAnswersAdapter(PollActivity.this, data, title);
                        // A null result means the check could not be made: a snackbar is shown and
                        // the screen goes back after 2000 ms.
                        if (result == null) {
                            CancelableSnackBar.make(getView(), PollActivity.this, R.string.networking_login_error, -1).show();
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onBackPressed();
                                }
                            }, 2000);
                        } else if (result) { // user has voted, so, this is just for reference
                            vTitle.setText(pollModel.getThanksTitle());
                            vDescription.setText(pollModel.getThanksDescription());

                            ViewUtils.setVisible(vTitle, pollModel.getThanksTitle());
                            ViewUtils.setVisible(vDescription, pollModel.getThanksDescription());

                            vAnswers.setVisibility(View.GONE);
                            vVote.setVisibility(View.GONE);
                        } else {
                            // Not voted yet: the list and button are shown first, and the date
                            // check below decides whether they respond.
                            vAnswers.setVisibility(View.VISIBLE);
                            vAnswers.setAdapter(mAnswersAdapter);
                            vVote.setVisibility(View.VISIBLE);

                            // check date from & to and enable options
                            String timeZone = ConfigUnits.getString(dbHelper, "eventsTimeZone");
                            boolean enabled = false;
                            // Dates are compared in the configured events time zone. For example,
                            // a poll whose end date has passed still lists its answers, but the
                            // adapter is disabled and the button is not clickable.
                            if ((!result) && DateUtils.after(timeZone, pollModel.getStartDate(), false)
                                    && DateUtils.before(timeZone, pollModel.getEndDate(), false)) {
                                enabled = true;
                            }

                            mAnswersAdapter.setEnabled(enabled);
                            vVote.setClickable(enabled);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                }
            };
            checkIfVotedTask.execute();
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.poll_activity;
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
