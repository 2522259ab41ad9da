/*
 * Shows the users the current user has chatted with, built from local chat records, and refreshes
 * that list from the server on a fixed interval while the fragment is visible. onActivityCreated
 * sets up an empty-state text with a tappable link, builds the adapter and fills it through
 * update(), which rebuilds the list with getUsers(). getUsers counts unread chat rows per
 * counterpart, then runs a raw SQL join of users and ratings ordered by most recent chat.
 * mStatusChecker reposts itself on mHandler; onHiddenChanged starts or stops it and onDestroy
 * removes pending posts, so mHandler must be created in onCreate before the loop can run.
 */
package be.torlenix.congres.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.NetworkingChatActivity;
import be.torlenix.congres.adapters.NetworkingChatListAdapter;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.MMChatModel;
import be.torlenix.congres.models.mainmodels.MMUserModel;
import be.torlenix.congres.tasks.FetchNetworkingMessagesTask;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetworkingChatListFragment extends BaseFragment {

    private NetworkingChatListAdapter mChatListAdapter;
    private ListView mList;
    private TextView emptyView;
    private Handler mHandler;

    /**
     * Opens the chat screen for the tapped user and forwards the host activity's "title" extra. It
     * is started through the activity, so the result with request code 1701 goes to the activity
     * and not to this fragment.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), NetworkingChatActivity.class);
            intent.putExtra("user_id", ((MMUserModel) mChatListAdapter.getItem(position)).getId());
            intent.putExtra("title", getActivity().getIntent().getStringExtra("title"));
            getActivity().startActivityForResult(intent, 1701);
        }
    };
    /**
     * Delay in milliseconds between two polls of mStatusChecker.
     */
    private final int mInterval = 8000; // 8 seconds

    /**
     * The poll loop is built here. Each run starts a fetch task if the fragment is attached, and
     * the task refreshes the list only if the fragment is still visible and the fetch reported
     * completion.
     */
    public NetworkingChatListFragment() {
        mStatusChecker = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    new FetchNetworkingMessagesTask(getActivity(), false, false) {
                        @Override
                        protected void onPostExecute(Boolean networkingCompleted) {
                            super.onPostExecute(networkingCompleted);
                            if (isVisible() && networkingCompleted) {
                                update();
                            }
                        }
                    }.execute();
                }

                // The repost sits outside the getActivity() check, so the loop keeps going until
                // stopRepeatingTask removes it. It needs mHandler, which onCreate sets.
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler binds to the thread that calls onCreate, so every poll runs on that thread.
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.networking_users, container, false);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        mList = (ListView) view.findViewById(R.id.list_view);
        // The ListView shows emptyView by itself whenever the adapter has no items.
        mList.setEmptyView(emptyView);
        mList.setOnItemClickListener(onItemClickListener);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // One helper serves all setup reads below and is released in the finally block, including
        // when a lookup throws.
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // The lowercased title found for action type 62 is put into both the full empty text
            // and its link part, so the link text can be found inside the full text below.
            String title = LFUtils.getTitle(62, dbHelper).toLowerCase();
            String emptyString = getString(R.string.networking_chat_empty_text, title);
            String clickableString = getString(R.string.networking_chat_empty_link, title);

            SpannableString ss = new SpannableString(emptyString);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    // The click can come long after setup, when the outer helper has been
                    // released, so the handler gets and releases its own helper.
                    SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
                    try {
                        ActivityUnits.goToModuleByActionType(62, getActivity(),
                                LFUtils.getTitle(62, helper), null);
                    } finally {
                        if (helper != null) {
                            OpenHelperManager.releaseHelper();
                        }
                    }
                }
            };

            // The span covers the first place where the link text appears inside the empty text.
            // This needs the link string to be a substring of the empty string.
            int startIndexOfLink = emptyString.indexOf(clickableString);
            ss.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + clickableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // A ClickableSpan gets taps only when the TextView has a LinkMovementMethod.
            emptyView.setMovementMethod(new LinkMovementMethod());
            emptyView.setText(ss);

            int currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
            boolean networkingInvitationsEnabled = ConfigUnits.getBoolean(dbHelper, "networkingInvitationsEnabled");
            emptyView.setLinkTextColor(LFUtils.getInteractiveColor(dbHelper));

            // The adapter starts with an empty list and update() fills it right after. It needs
            // the current user id and the invitation and score settings read above.
            mChatListAdapter = new NetworkingChatListAdapter(getActivity(), new ArrayList<MMUserModel>(), currentUserId, networkingInvitationsEnabled, ConfigUnits.getBoolean(dbHelper, "scoreEnabled"));
            mList.setAdapter(mChatListAdapter);
            update();
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Polling follows visibility. Showing the fragment runs a poll at once and starts the loop,
     * and hiding it removes the pending post.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            stopRepeatingTask();
        } else {
            startRepeatingTask();
        }
    }

    @Override
    public void onDestroy() {
        stopRepeatingTask();
        super.onDestroy();
    }

    /**
     * Replaces the whole adapter content with a fresh synchronous database query on the calling
     * thread. It does nothing until onActivityCreated has built the adapter.
     */
    public void update() {
        if (mChatListAdapter != null) {
            mChatListAdapter.clear();
            mChatListAdapter.addAll(getUsers());
            mChatListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the chat partners with unread chats first, then the others, each group ordered by
     * latest chat. Any exception is printed and an empty list is returned, because queryResult is
     * filled only at the very end.
     */
    private List<MMUserModel> getUsers() {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            List<MMUserModel> queryResult = new ArrayList<>();
            try {
                int currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
                Set<Integer> userIds = new HashSet<>();
                Map<Integer, Integer> counts = new HashMap<>();
                queryResult = new ArrayList<>();
                List<MMUserModel> usersWithChat = new ArrayList<>();
                List<MMUserModel> usersWithoutChat = new ArrayList<>();

                // Only rows where the current user is author or recipient are read. The ordering
                // by creation time does not change the counts below.
                QueryBuilder<MMChatModel, Integer> chatQuery = dbHelper.getMessageChatDAO().queryBuilder().orderBy("created", true);
                chatQuery.where().eq("author_id", currentUserId).or().eq("recipient_id", currentUserId);
                List<MMChatModel> result = chatQuery.query();

                for (MMChatModel model : result) {
                    int userId;
                    // The counterpart is whichever side is not the current user. For example, with
                    // current user 5, a row from 5 to 9 gives 9 and a row from 9 to 5 also gives
                    // 9.
                    if (model.getAuthorId() == currentUserId) {
                        userId = model.getRecipientId();
                    } else {
                        userId = model.getAuthorId();
                    }
                    userIds.add(userId);

                    // Every unread row adds one to its counterpart's count, whichever side sent
                    // it. A user with three unread rows gets a count of 3.
                    if (!model.isAlreadyRead()) {
                        if (!counts.containsKey(userId)) {
                            counts.put(userId, 1);
                        } else {
                            counts.put(userId, counts.get(userId) + 1);
                        }
                    }
                }

                // The counterpart ids are written into the SQL text as a list. For example, ids
                // {9, 12} give `_id` IN (9, 12). The current user is excluded, and a user is kept
                // only if the joined rating row belongs to the current user or there is no rating
                // row.
                String where = String.format("`%s` IN (%s) AND %s != '%s' AND (UR.%s = '%s' OR UR.%s IS NULL)", "_id",
                        TextUtils.join(", ", userIds), "_id", currentUserId, "this_user", currentUserId, "this_user");
                // Sorts users by the newest chat row that involves them, newest first, and breaks
                // ties with the model's name ordering.
                String orderBy = String.format("(select MAX(%s) from %s where %s = L.%s or %s = L.%s) desc, %s", "created", "MMChatModel",
                        "author_id", "_id", "recipient_id", "_id", MMUserModel.ORDER_BY_CURRENT_NAME);
                // The selected column order fixes the array indexes used below: 0 id, 1 full name,
                // 2 first name, 3 last name, 4 name insertion, 5 company, 6 position, 7 image, 8
                // favorite, 9 rating.
                String query = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s as L LEFT JOIN %s as UR on L.%s = UR.%s WHERE %s ORDER BY %s",
                        "_id", "full_name", "first_name", "last_name", "name_insertion", "company", "position", "image", "favorite",
                        "rating", "MMUsers", "MMUserRatings", "_id", "other_user", where, orderBy);

                for (String[] resultStringArray : dbHelper.getMMUserDAO().queryRaw(query)) {
                    MMUserModel model = new MMUserModel();
                    model.setId(Integer.valueOf(resultStringArray[0]));

                    int chatCount = 0;
                    if (counts.containsKey(model.getId())) {
                        chatCount = counts.get(model.getId());
                    }

                    // The name is shown as "last, insertion first" when a last name exists, and
                    // full_name is used otherwise. For example, last "Berg", insertion "van den"
                    // and first "Anna" give "Berg, van den Anna".
                    if (TextUtils.isEmpty(resultStringArray[3])) {
                        model.setFullName(resultStringArray[1]);
                    } else {
                        StringBuilder stringBuilder = new StringBuilder();

                        stringBuilder.append(resultStringArray[3]);

                        if (!TextUtils.isEmpty(resultStringArray[4]) || !TextUtils.isEmpty(resultStringArray[2])) {
                            stringBuilder.append(", ");
                        }

                        if (!TextUtils.isEmpty(resultStringArray[4])) {
                            stringBuilder.append(resultStringArray[4]).append(' ');
                        }

                        stringBuilder.append(resultStringArray[2]);
                        model.setFullName(stringBuilder.toString());
                    }

                    model.setCompany(resultStringArray[5]);
                    model.setPosition(resultStringArray[6]);
                    model.setImage(Integer.valueOf(resultStringArray[7]));
                    model.setChatCount(chatCount);
                    // A null favorite or rating column, as happens when there is no joined rating
                    // row, is read as not favorite and score 0.
                    model.setFavorite(resultStringArray[8] != null && Integer.valueOf(resultStringArray[8]) > 0);
                    model.setScore(resultStringArray[9] != null ? Integer.valueOf(resultStringArray[9]) : 0);

                    // Only users with unread messages go to the front. Each group keeps the SQL
                    // order.
                    if (chatCount != 0) {
                        usersWithChat.add(model);
                    } else {
                        usersWithoutChat.add(model);
                    }
                }

                queryResult.addAll(usersWithChat);
                queryResult.addAll(usersWithoutChat);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return queryResult;
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    private Runnable mStatusChecker;

    /**
     * Runs one poll at once on the calling thread; that run then schedules the next one.
     */
    void startRepeatingTask() {
        mStatusChecker.run();
    }

    /**
     * Removes only pending posts; a fetch task already started still runs its onPostExecute.
     */
    void stopRepeatingTask() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mStatusChecker);
        }
    }
}
