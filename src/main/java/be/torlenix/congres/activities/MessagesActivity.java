/*
 * Messages module (action type 63) and list of pushes (action type 53). Tabs, shown and hidden
 * as in the programme module: the private chats (when the config enables them), the public
 * messages board and the meeting invitations (when enabled) for a networking user, and the
 * received notifications. Showing a tab marks its items as read and refreshes the badges. The
 * "open_chats", "open_invitations" and "open_notifications" extras pick the first tab, and
 * "ShowChat" with "user_id" opens that chat at once.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.InvitationsCursorAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.fragments.NetworkingChatListFragment;
import be.torlenix.congres.fragments.NetworkingMessagesFragment;
import be.torlenix.congres.models.mainmodels.LooknFeelModel;
import be.torlenix.congres.notifications.NotificationsFragment;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.LocalConfigUnits;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.widgets.dialogs.ReviewInviteDialog;

/**
 * Builds the tabs in onCreate from config and colours read through one helper that is released in
 * finally, then picks the starting tab and may open a chat for a result. Each tab's selection
 * listener writes read state to the database and broadcasts a badge update. Results coming back
 * funnel either into onPerformDiffUpdatedResult, which reloads every tab present, or into a chat
 * list refresh. ReviewInviteDialog calls invitationsUpdated to reload only the invitations list,
 * and the nested InvitationsFragment swaps a fresh cursor into its adapter on each update.
 */
public class MessagesActivity extends TabActivity implements ReviewInviteDialog.UpdateInvitationsListener {

    /**
     * Request code of the chat opened by the ShowChat extra; its return refreshes the chat list in
     * onActivityResult.
     */
    private static final int REQUEST_CHAT = 1701;

    /**
     * The first three stay null when their tab is not created (no own networking user, or switched
     * off in config), so every later use checks for null; notificationsFragment is always created
     * in onCreate.
     */
    private NetworkingChatListFragment chatsFragment;
    private NetworkingMessagesFragment publicMessagesFragment;
    private InvitationsFragment invitationsFragment;
    private NotificationsFragment notificationsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        // chatsTab and invitationsTab stay null when those tabs are skipped, which the starting
        // tab choice after the try relies on.
        FragmentTab chatsTab = null, invitationsTab = null, notificationsTab;
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // A non-empty "title" extra wins; a missing or empty one falls back to the title of
            // module 63.
            setTitle(!TextUtils.isEmpty(title) ? title : LFUtils.getTitle(63, dbHelper));
            int color = LFUtils.getInteractiveColor(dbHelper);
            // Tab text takes the interactive colour when selected and black otherwise; a
            // ColorStateList uses the first state set that matches, so the selected entry comes
            // first.
            ColorStateList textColors = new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_selected}, new int[]{-android.R.attr.state_selected}},
                    new int[]{color, getResources().getColor(R.color.black)});
            // -1 from ensureSelfUserExist means there is no own networking user; then only the
            // notifications tab is added.
            boolean isUserRegistered = NetworkingUtils.ensureSelfUserExist(dbHelper) != -1;

            if (isUserRegistered && ConfigUnits.getBoolean(dbHelper, "chatsTabEnabled")) {
                chatsFragment = new NetworkingChatListFragment();
                chatsTab = newTab(chatsFragment, getString(R.string.networking_profile_chat), R.drawable.networking_chats, color, textColors,
                        "connectUnreadPrivateMessages");
                addTab(chatsTab);
            }
            if (isUserRegistered) {
                publicMessagesFragment = new NetworkingMessagesFragment();
                addTab(newTab(publicMessagesFragment, LFUtils.getTitle(61, dbHelper), R.drawable.event_messages, color, textColors,
                        "connectUnreadMessages"));
            }
            if (isUserRegistered && ConfigUnits.getBoolean(dbHelper, "networkingInvitationsEnabled")) {
                invitationsFragment = new InvitationsFragment();
                invitationsTab = newTab(invitationsFragment, getString(R.string.screens_tab_invitations), R.drawable.invite, color, textColors, null);
                addTab(invitationsTab);
            }
            // event_id defaults to 0 when the extra is missing.
            notificationsFragment = new NotificationsFragment().setData(intent.getIntExtra("event_id", 0));
            notificationsTab = newTab(notificationsFragment, LFUtils.getTitle(53, dbHelper), R.drawable.ic_notification, color, textColors, null);
            addTab(notificationsTab);
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }

        // Only the first matching extra in this order is honoured; asking for a tab that was not
        // created leaves the selection as addTab left it.
        if (intent.getBooleanExtra("open_chats", false) && chatsTab != null)
            selectTabManually(chatsTab);
        else if (intent.getBooleanExtra("open_invitations", false) && invitationsTab != null)
            selectTabManually(invitationsTab);
        else if (intent.getBooleanExtra("open_notifications", false))
            selectTabManually(notificationsTab);

        // Started for a result with REQUEST_CHAT so that closing the chat refreshes the chat list;
        // user_id defaults to 0 when missing.
        if (intent.getBooleanExtra("ShowChat", false))
            startActivityForResult(new Intent(this, NetworkingChatActivity.class)
                    .putExtra("user_id", intent.getIntExtra("user_id", 0))
                    .putExtra("title", title), REQUEST_CHAT);
    }

    /**
     * A tab whose icon and text take the interactive colour when selected. Selecting it marks its
     * items as read: the unread counter named by unreadCounterKey is reset, or for invitations and
     * notifications their is_new flags are cleared.
     */
    private FragmentTab newTab(final BaseFragment fragment, String title, int iconId, int color, ColorStateList textColors,
                               final String unreadCounterKey) {
        // mutate gives each copy its own state, so tinting the inactive copy black does not also
        // recolour the active copy or other users of the resource.
        Drawable active = getResources().getDrawable(iconId).mutate();
        DrawableCompat.setTint(active, color);
        Drawable inactive = getResources().getDrawable(iconId).mutate();
        DrawableCompat.setTint(inactive, getResources().getColor(R.color.black));
        StateListDrawable image = new StateListDrawable();
        image.addState(new int[]{android.R.attr.state_selected}, active);
        image.addState(new int[]{-android.R.attr.state_selected}, inactive);

        FragmentTab tab = new FragmentTab();
        tab.setTabTitle(title);
        tab.setFragment(fragment);
        tab.setTabIndicator(createTabIndicator(image, title, textColors));
        tab.setOnSelectTabListener(new OnTabSelectedListener() {
            @Override
            public boolean onTabSelected() {
                SQLiteDataHelper dbHelper = getHelperInternal(MessagesActivity.this);
                try {
                    // A counter key is given for the chats and public messages tabs; otherwise the
                    // fragment is compared by identity with invitationsFragment, and any other
                    // keyless tab is treated as notifications.
                    if (unreadCounterKey != null)
                        LocalConfigUnits.saveToConfig(dbHelper, unreadCounterKey, "0");
                    else if (fragment == invitationsFragment)
                        dbHelper.readAllInvitations();
                    else
                        dbHelper.readAllNotifications();
                } finally {
                    // Released before the broadcast so the helper is not held while receivers
                    // react to it.
                    if (dbHelper != null)
                        releaseHelperInternal();
                }
                Intent badgesIntent = new Intent(ActivityUnits.buildCustomIntentAction(MessagesActivity.this, "action_update_badges"));
                // The notifications tab refreshes the notification module badges; every other tab
                // refreshes the messages module badges.
                badgesIntent.putExtra("contentTypes", fragment == notificationsFragment
                        ? LooknFeelModel.NOTIFICATION_MODULES : LooknFeelModel.MESSAGES_MODULES);
                sendBroadcast(badgesIntent);
                return false;
            }
        });
        return tab;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An updated or removed result reloads every tab; otherwise only a return from the chat
        // reloads the chat list, and other results change nothing here.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        } else if (requestCode == REQUEST_CHAT && chatsFragment != null) {
            chatsFragment.update();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        if (chatsFragment != null)
            chatsFragment.update();
        if (publicMessagesFragment != null)
            publicMessagesFragment.update();
        // invitationsUpdated carries its own null check, so it is safe to call when the
        // invitations tab is absent.
        invitationsUpdated();
        // No null check: onCreate always creates the notifications fragment.
        notificationsFragment.update();
    }

    @Override
    public void invitationsUpdated() {
        if (invitationsFragment != null)
            invitationsFragment.update();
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

    /**
     * The meeting invitations the user has not answered yet; a tap opens ReviewInviteDialog,
     * which reports back to the screen through UpdateInvitationsListener.
     */
    public static class InvitationsFragment extends BaseFragment {

        /**
         * Projection handed to the invitations query; the aliased names must match columns of the
         * query that getInvitations builds.
         */
        private static final String[] COLUMNS = {"I._id", "M.startTime", "M.endTime", "R.rating", "U.image",
                "LL.localizedLocationTitle", "FL.localizedFloorTitle", "U.first_name", "U.last_name", "U.name_insertion", "U.full_name"};

        private ListView listView;
        private InvitationsCursorAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.list_activity, container, false);
            listView = (ListView) v.findViewById(R.id.list_view);
            listView.setEmptyView(v.findViewById(R.id.empty_view));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row id reported by the list is cast to int and used as the invitation
                    // id; the list is refreshed later through the activity's invitationsUpdated,
                    // not here.
                    new ReviewInviteDialog(getActivity(), (int) id);
                }
            });
            return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            SQLiteDataHelper dbHelper = getHelperInternal();
            try {
                // Built here rather than in onCreateView because it needs the activity and a
                // database session; the last flag is true only when more than one floor exists.
                adapter = new InvitationsCursorAdapter(getActivity(), getCursor(dbHelper),
                        ConfigUnits.getBoolean(dbHelper, "scoreEnabled"), dbHelper.getFloorsDAO().countOf() > 1);
            } finally {
                if (dbHelper != null)
                    releaseHelperInternal();
            }
            listView.setAdapter(adapter);
        }

        private Cursor getCursor(SQLiteDataHelper dbHelper) {
            // Queries in the current language for the own networking user's id as returned by
            // ensureSelfUserExist.
            return dbHelper.getPreparedQueries().getInvitations(Global.currentLanguage, -1,
                    NetworkingUtils.ensureSelfUserExist(dbHelper), false, COLUMNS);
        }

        public void update() {
            // adapter is null until onActivityCreated has run, so an update that arrives earlier
            // is ignored.
            if (adapter != null) {
                SQLiteDataHelper dbHelper = getHelperInternal();
                try {
                    adapter.changeCursor(getCursor(dbHelper));
                } finally {
                    if (dbHelper != null)
                        releaseHelperInternal();
                }
            }
        }
    }
}
