/*
 * Runs the settings screen, where the user picks the app language and switches push notifications
 * on or off. Picking a different language stores it in Global.currentLanguage and the
 * "app_language" setting, then restarts MainActivity and closes this screen. Turning the switch on
 * runs RegisterUserNotifications, and on success runs one RegisterEventNotifications task for each
 * downloaded event. Turning it off runs UnRegisterUserNotifications. The "notifications_enabled"
 * setting is written only when the user-level task reports success; on failure, or when offline,
 * the switch is set back to its previous state.
 */
package be.torlenix.congres.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.EventModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.RegisterEventNotifications;
import be.torlenix.congres.tasks.RegisterUserNotifications;
import be.torlenix.congres.tasks.UnRegisterUserNotifications;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.widgets.CustomProgressDialog;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import java.util.List;
import java.util.Locale;

/**
 * The overrides at the end supply BaseActivity with the layout, the action bar behaviour and the
 * animation height.
 */
public class SettingsActivity extends BaseActivity {
    private TextView languageSwitcher;
    private SwitchCompat notificationsSwitcher;

    /**
     * Attached to both the language value and its header, so tapping either one opens the same
     * single-choice dialog.
     */
    private View.OnClickListener languageSwitcherListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle(R.string.settings_select_language_title);
            String[] buttons = new String[Global.availableLanguages.size()];
            // Stays -1, which means no row is preselected, when no available code matches
            // Global.currentLanguage, ignoring case.
            int tempCheckedItem = -1;
            for (int i = 0; i < Global.availableLanguages.size(); i++) {
                buttons[i] = getLocaleTitle(Global.availableLanguages.get(i));

                if (Global.availableLanguages.get(i).equalsIgnoreCase(Global.currentLanguage)) {
                    tempCheckedItem = i;
                }
            }
            // Copied into a final local because the anonymous dialog listener below must capture
            // it.
            final int checkedItem = tempCheckedItem;

            builder.setSingleChoiceItems(buttons, checkedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Tapping the row that is already selected does nothing and leaves the dialog
                    // open. For example, with languages [en, fr] and current fr, checkedItem is 1,
                    // and tapping row 0 stores "en" and restarts the app.
                    if (item != checkedItem) {
                        String currentLanguage = Global.availableLanguages.get(item);
                        Global.currentLanguage = currentLanguage;
                        setLanguageToView();
                        Settings.get().putString("app_language", currentLanguage);
                        dialog.dismiss();
                        // CLEAR_TOP removes any activities above an existing MainActivity, so the
                        // main screen comes back up showing the new language.
                        startActivity(new Intent(SettingsActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-empty "title" extra wins; a missing or empty one falls back to
        // LFUtils.getTitle(50, dbHelper).
        String titleFromIntent = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            setTitle(TextUtils.isEmpty(titleFromIntent)
                    ? LFUtils.getTitle(50, dbHelper)
                    : titleFromIntent);
        } finally {
            // The finally block releases the helper even if the title lookup throws.
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        languageSwitcher = (TextView) findViewById(R.id.language_switcher);

        setLanguageToView();

        languageSwitcher.setOnClickListener(languageSwitcherListener);
        findViewById(R.id.language_switcher_header).setOnClickListener(languageSwitcherListener);

        // With only one language there is nothing to choose, so the whole row, which is the
        // header's parent, is hidden.
        if (Global.availableLanguages.size() == 1) {
            ((View) findViewById(R.id.language_switcher_header).getParent()).setVisibility(View.GONE);
        }

        notificationsSwitcher = (SwitchCompat) findViewById(R.id.notifications_switcher);
        notificationsSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch has already flipped before onClick runs, so isChecked holds the state
                // the user asked for. The branches below set it back to the opposite value when
                // the change cannot be made.
                final boolean isChecked = ((SwitchCompat) v).isChecked();
                if (!Network.isNetworkAvailable(SettingsActivity.this)) {
                    CancelableSnackBar.make(getView(), SettingsActivity.this,
                            R.string.network_unavailable, 0).show();
                    // Revert the toggle, nothing can be changed while offline
                    notificationsSwitcher.setChecked(!isChecked);
                } else {
                    // Used directly by the disable branch to get the user id. It is released in
                    // the finally block as soon as the async task has been started; the enable
                    // callback gets its own helper later.
                    SQLiteDataHelper dbHelper = getHelperInternal(SettingsActivity.this);
                    try {
                        if (isChecked) {
                            final CustomProgressDialog dialog = new CustomProgressDialog(SettingsActivity.this);
                            dialog.setCancelable(false);
                            // onPostExecute runs on the UI thread after the background
                            // registration finishes, and result tells whether it succeeded.
                            new RegisterUserNotifications(SettingsActivity.this) {
                                @Override
                                protected void onPostExecute(Boolean result) {
                                    if (result) {
                                        SQLiteDataHelper dbHelper = getHelperInternal(SettingsActivity.this);
                                        try {
                                            // Only events flagged isDownload get event-level
                                            // notification registration.
                                            List<EventModel> events = dbHelper.getEventsDAO()
                                                    .queryBuilder().where().
                                                            in("isDownload", true).query();
                                            if (events != null && events.size() > 0) {
                                                for (int i = 0; i < events.size(); i++) {
                                                    // The progress dialog is dismissed from the callback
                                                    // of the task started last, whatever result that
                                                    // task reports.
                                                    final boolean isLast = i == events.size() - 1;
                                                    new RegisterEventNotifications(SettingsActivity.this,
                                                            RegisterEventNotifications.Mode.SET, events.get(i).getCode()) {
                                                        @Override
                                                        protected void onPostExecute(Boolean isSuccess) {
                                                            super.onPostExecute(isSuccess);
                                                            if (isLast) {
                                                                dialog.dismiss();
                                                            }
                                                        }
                                                    }.execute();
                                                }
                                            } else {
                                                // With no downloaded events there is nothing more to
                                                // register, so the dialog closes right away.
                                                dialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            if (dbHelper != null) {
                                                releaseHelperInternal();
                                            }
                                        }
                                        // This line sits after the catch block, so the setting is
                                        // saved as enabled even if the event query threw.
                                        Settings.get().putBoolean("notifications_enabled", true);
                                        notificationsSwitcher.setChecked(true);
                                    } else {
                                        notificationsSwitcher.setChecked(false);
                                        dialog.dismiss();
                                    }
                                }
                            }.execute();
                        } else {
                            // The id passed to the unregister task comes from this helper call,
                            // made before the helper is released.
                            final int currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
                            final CustomProgressDialog dialog = new CustomProgressDialog(SettingsActivity.this);
                            dialog.setCancelable(false);
                            new UnRegisterUserNotifications(SettingsActivity.this, currentUserId, true, false) {
                                @Override
                                protected void onPostExecute(Boolean result) {
                                    if (result) {
                                        Settings.get().putBoolean("notifications_enabled", false);
                                        notificationsSwitcher.setChecked(false);
                                    } else {
                                        notificationsSwitcher.setChecked(true);
                                    }
                                    // The dialog closes on both success and failure; only the
                                    // switch state and the stored flag depend on the result.
                                    dialog.dismiss();
                                }
                            }.execute();
                        }
                    } finally {
                        if (dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                }
            }
        });
        // Sets the initial state from the stored flag, which defaults to true. setChecked does not
        // fire the OnClickListener, so no network task starts here.
        notificationsSwitcher.setChecked(Settings.get().getBoolean("notifications_enabled", true));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the regular_activity menu before the base class adds its own handling.
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void setLanguageToView() {
        languageSwitcher.setText(getLocaleTitle(Global.currentLanguage));
    }

    private String getLocaleTitle(String language) {
        // Gives the language's name in that same language, for example "fr" becomes "français".
        String value = new Locale(language).getDisplayName(new Locale(language));
        // Capitalises the first character and lowercases the rest, so "français" becomes
        // "Français".
        return String.format("%s%s", value.substring(0, 1).toUpperCase(), value.substring(1).toLowerCase());
    }

    @Override
    public boolean isSomeDetailsActivity() {
        // Marks this screen as not a details screen for BaseActivity.
        return false;
    }

    @Override
    public int getContentViewId() {
        // BaseActivity inflates this layout; the findViewById calls in onCreate depend on it.
        return R.layout.settings_activity;
    }

    @Override
    public boolean isHidingActionBar() {
        // Keeps the action bar visible so the title set in onCreate can be seen.
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        // Zero because this screen has no top image for the action bar animation.
        return 0;
    }
}
