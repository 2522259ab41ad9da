/*
 * Composes a networking message, optionally as a reply to a parent message id, and posts it with
 * the tags the user checked. onCreate resolves the title and wires both send controls to
 * sendMessage. It also installs a live character counter that blocks sending past 500 characters,
 * and loads, filters and sorts every tag into a checkable list. sendMessage reads the checked
 * state straight from the TagModel objects in allTags. It validates the text and connectivity,
 * then runs SendMessageTask. On OK it refetches messages before returning RESULT_OK, and on
 * NEED_AUTH it deletes every stored user and closes. After a data update,
 * onPerformDiffUpdatedResult closes the screen when no self user can be ensured.
 */
package be.torlenix.congres.activities;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.TagsAdapter;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.RequestResult;
import be.torlenix.congres.models.mainmodels.TagModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.BaseAsyncTask;
import be.torlenix.congres.tasks.FetchNetworkingMessagesTask;
import be.torlenix.congres.tasks.SendMessageTask;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.LocalizationUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.widgets.DrawableAlignedButton;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkingNewMessageActivity extends BaseActivity {

    public static final String ARG_PARENT_MESSAGE_ID = "parentMessageId";

    private DrawableAlignedButton btCreateMessage;
    private ImageButton btSendMessage;
    private EditText etMessageText;
    private TextView tvMessageCharCount;
    /**
     * Upper bound checked on every text change. Above it the create button is disabled and the
     * send button hidden, while the count itself may still exceed it.
     */
    private final int MAX_CHARS = 500;
    /**
     * Stays -1 when the intent carries no parent id, and is passed to SendMessageTask unchanged.
     */
    private int mParentMessageId;
    /**
     * The same objects handed to TagsAdapter, so sendMessage can read each tag's checked flag from
     * this list.
     */
    private List<TagModel> allTags;
    private ListView tagsListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = null;
        try {
            // The helper is held only for the length of onCreate and released in the finally
            // block, even if a lookup throws.
            dbHelper = getHelperInternal(this);

            if (TextUtils.isEmpty(title)) {
                // When the intent supplies no title, it is looked up through LFUtils using the
                // open helper.
                title = LFUtils.getTitle(61, dbHelper);
            }
            setTitle(title);

            btCreateMessage = (DrawableAlignedButton) findViewById(R.id.createMessageBtn);
            btCreateMessage.setTextColor(getResources().getColor(R.color.black));
            btCreateMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessage();
                }
            });

            // The cast requires the layout to give this button a GradientDrawable background.
            // Otherwise a ClassCastException is thrown here.
            btSendMessage = (ImageButton) findViewById(R.id.send);
            ((GradientDrawable) btSendMessage.getBackground()).setColor(LFUtils.getActionBarColor(dbHelper));
            btSendMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessage();
                }
            });
            etMessageText = (EditText) findViewById(R.id.messageText);
            tvMessageCharCount = (TextView) findViewById(R.id.messageCharCount);
            etMessageText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Example: 520 characters gives "520 / 500" as real text with creation
                    // disabled. 12 characters gives the hint "12 / 500" with send visible. 0
                    // characters keeps creation enabled but hides send.
                    int number_of_chars = etMessageText.getText().length();
                    String text = String.format("%d / %d", number_of_chars, MAX_CHARS);
                    if (number_of_chars > MAX_CHARS) {
                        btCreateMessage.setEnabled(false);
                        btSendMessage.setVisibility(View.GONE);
                        tvMessageCharCount.setText(text);
                        tvMessageCharCount.setHint("");
                    } else {
                        btCreateMessage.setEnabled(true);
                        btSendMessage.setVisibility(number_of_chars > 0 ? View.VISIBLE : View.GONE);
                        tvMessageCharCount.setText("");
                        tvMessageCharCount.setHint(text);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // setText notifies the watcher, so the counter hint starts as "0 / 500" and the send
            // button starts hidden.
            etMessageText.setText("");

            mParentMessageId = getIntent().getIntExtra(NetworkingNewMessageActivity.ARG_PARENT_MESSAGE_ID, -1);

            tagsListView = (ListView) findViewById(R.id.create_message_tags);

            // Fill in the Tags
            allTags = dbHelper.getTagsDAO().queryForAll();

            // Tags are filtered by LocalizationUtils and then ordered by TagModel's natural
            // ordering before display.
            LocalizationUtils.filter(allTags);

            Collections.sort(allTags);

            // With no tags left after filtering, the list's parent container is hidden entirely
            // rather than showing an empty list.
            if (!allTags.isEmpty()) {
                final TagsAdapter tagAdapter = new TagsAdapter(
                        this, allTags, false, 0, LFUtils.getInteractiveColor(dbHelper));
                tagsListView.setAdapter(tagAdapter);
                tagsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Checking and unchecking is delegated to the adapter, which owns the
                        // per-tag checked state read later in sendMessage.
                        tagAdapter.clickOnItem(view);
                    }
                });
            } else {
                ((View) tagsListView.getParent()).setVisibility(View.GONE);
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void sendMessage() {
        String messageStr = etMessageText.getText().toString().trim();
        // Text is trimmed first, so input of only spaces such as "   " gets the empty-body error
        // and nothing is sent.
        if (messageStr.length() == 0) {
            etMessageText.setError(getResources().getString(R.string.message_body_empty));
        } else if (!Network.isNetworkAvailable(this)) {
            CancelableSnackBar.make(
                    getView(),
                    this,
                    R.string.network_unavailable,
                    0).show();
        } else {
            List<Integer> checkedTags = new ArrayList<>();
            for (TagModel t : allTags) {
                if (t.isChecked()) {
                    checkedTags.add(t.getId());
                }
            }
            // The checked ids are copied into an int array in list order, as SendMessageTask takes
            // primitive ids.
            int[] checkedTagsIds = new int[checkedTags.size()];
            for (int i = 0; i < checkedTags.size(); i++) {
                checkedTagsIds[i] = checkedTags.get(i);
            }
            SendMessageTask task = new SendMessageTask(this, messageStr, mParentMessageId, checkedTagsIds) {
                @Override
                protected void onPostExecute(RequestResult result) {
                    super.onPostExecute(result);
                    // On success, messages are refetched first. RESULT_OK and finish happen only
                    // in that fetch's callback, so the caller returns to refreshed data.
                    if (result.getStatus() == RequestResult.Status.OK) {
                        new FetchNetworkingMessagesTask(NetworkingNewMessageActivity.this, true, true) {
                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                setResult(Activity.RESULT_OK, getResultIntent());
                                finish();
                            }
                        }.execute();
                    } else if (result.getStatus() == RequestResult.Status.NEED_AUTH) {
                        // NEED_AUTH removes every row from the users table, then closes without
                        // setting a result. Any other status leaves the screen open.
                        SQLiteDataHelper dbHelper = null;
                        try {
                            dbHelper = getHelperInternal(NetworkingNewMessageActivity.this);
                            dbHelper.getUsersDAO().delete(dbHelper.getUsersDAO().queryForAll());
                        } finally {
                            if (dbHelper != null) {
                                releaseHelperInternal();
                            }
                        }
                        finish();
                    }
                }
            };
            task.execute();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The flag is raised on the background thread and read in onPostExecute, which
                // only closes the screen when it is still set.
                diffUpdateRun = true;
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(NetworkingNewMessageActivity.this, SQLiteDataHelper.class);
                try {
                    // A -1 from ensureSelfUserExist counts as failure, so the screen finishes
                    // because there is no user to post as.
                    if (NetworkingUtils.ensureSelfUserExist(dbHelper) == -1) {
                        return false;
                    }
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (diffUpdateRun && !result) {
                    finish();
                }
            }
        }.execute();
    }

    @Override
    public int getContentViewId() {
        return R.layout.networking_new_message;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }
}
