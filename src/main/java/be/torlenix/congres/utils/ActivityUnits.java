/*
 * Static helpers that turn a numeric action type, a config value or a tapped view into a started
 * screen: maps, calls, web pages, PDFs, email, content pages, polls, networking screens and
 * code-protected dialogs. goToModuleByActionType is the main entry point. It stores the analytics
 * title in a static field and, for most types, runs an external-login check task whose success
 * callback hands control to goToModule. goToModule switches on the type, sometimes first running a
 * fetch task or a password dialog, and ends in a launcher that reads the stored static title. Most
 * launchers cast the Context to BaseActivity or Activity and use startActivityForResult with
 * request code 0, so callers must pass an activity. Database work borrows the ORMLite helper from
 * OpenHelperManager and returns it in a finally block.
 */
package be.torlenix.congres.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.activities.BucketsActivity;
import be.torlenix.congres.activities.ContentListActivity;
import be.torlenix.congres.activities.ContentPageActivity;
import be.torlenix.congres.activities.CreateEventInGoogleCalendarActivity;
import be.torlenix.congres.activities.FloorMapActivity;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.MapActivity;
import be.torlenix.congres.activities.MessagesActivity;
import be.torlenix.congres.activities.ParticipantsUsersActivity;
import be.torlenix.congres.activities.PollActivity;
import be.torlenix.congres.activities.PollsActivity;
import be.torlenix.congres.activities.PublicMessagesActivity;
import be.torlenix.congres.activities.SuggestAndSwipeActivity;
import be.torlenix.congres.activities.UserGalleryListActivity;
import be.torlenix.congres.activities.WebViewActivity;
import be.torlenix.congres.core.CoreApplication;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.core.UpdateNetworkingController;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.ContentPageModel;
import be.torlenix.congres.models.mainmodels.LooknFeelModel;
import be.torlenix.congres.models.mainmodels.PollModel;
import be.torlenix.congres.scanner.CheckScannerActivity;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.tasks.CheckExtLoginForModulesTask;
import be.torlenix.congres.tasks.FetchFavoriteNewsTask;
import be.torlenix.congres.tasks.GetBucketListTask;
import be.torlenix.congres.tasks.GetCouponsTask;
import be.torlenix.congres.tasks.GetMyContentTask;
import be.torlenix.congres.tasks.UserGalleryTask;
import be.torlenix.congres.widgets.CustomProgressDialog;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import com.artifex.mupdflib.PdfViewerActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

/**
 * Abstract and made only of static members, so callers use it through the class name.
 */
public abstract class ActivityUnits {

    /**
     * Keys for intent extras; goToMap puts its coordinates and label under these three keys, and
     * TITLE also carries the screen title for most launchers below.
     */
    public static String LATITUDE = "latitude";
    public static String LONGITUDE = "longitude";
    public static String TITLE = "title";

    /**
     * Last analytics title given to goToModuleByActionType, with null turned into an empty string.
     * Launchers read it when they build their intent, including those that run after a background
     * task, so a later call made in between replaces the title they use.
     */
    private static String title;
    /**
     * True from the start of an external-login check until any of its four callbacks runs; while
     * true, new module requests are refused.
     */
    private static boolean isInProgress = false;

    /**
     * Goes through the private startActivity helper, so a missing map screen shows a snackbar
     * instead of throwing.
     */
    public static void goToMap(Context context, Double latitude, Double longitude, String title) {
        startActivity(context, new Intent(context, MapActivity.class)
                .putExtra(ActivityUnits.LATITUDE, latitude)
                .putExtra(ActivityUnits.LONGITUDE, longitude)
                .putExtra(ActivityUnits.TITLE, title));
    }

    /**
     * A null or empty number only shows a short snackbar. Otherwise ACTION_CALL places the call
     * directly instead of opening the dialer; only outer spaces are trimmed, so " 555 1234 "
     * becomes "tel:555 1234".
     */
    public static void makeCall(Context context, String phone) {
        if (TextUtils.isEmpty(phone)) {
            CancelableSnackBar.make(null, context, context.getString(R.string.error_empty_phone), Snackbar.LENGTH_SHORT).show();
        } else {
            // Calls context.startActivity itself rather than the private helper, and catches the
            // case where no app can handle a tel: call.
            try {
                context.startActivity(new Intent(Intent.ACTION_CALL)
                        .setData(Uri.parse(String.format("tel:%s", phone.trim()))));
            } catch (ActivityNotFoundException e) {
                CancelableSnackBar.make(null, context, context.getString(R.string.error_telephone_service_not_found), Snackbar.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }


    /**
     * Locale.US keeps a dot as the decimal separator whatever the device language; latitude 50.5f
     * and longitude 4.25f give "daddr=50.500000,4.250000".
     */
    public static void goToMapRoute(Context context, float latitude, float longitude) {
        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        mapIntent.setData(Uri.parse(String.format(Locale.US, "https://maps.google.com/maps?f=d&daddr=%f,%f", latitude, longitude)));
        mapIntent.setPackage("com.google.android.apps.maps");

        // If the Maps app is not installed, the package pin is dropped so any app that handles the
        // https URL, such as a browser, can open the route.
        if (mapIntent.resolveActivity(context.getPackageManager()) == null) {
            mapIntent.setPackage(null);
        }
        ((BaseActivity) context).startActivityForResult(mapIntent, 0);
    }

    /**
     * The file's absolute path is parsed directly as the data URI, with no file: scheme added. The
     * remaining extras are display options for the PDF viewer, and the title extra carries the
     * analytics title.
     */
    public static void openPdfFile(Context context, File file, String analyticsTitle) {
        Intent intent = new Intent(context, PdfViewerActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(file.getAbsolutePath()));
        intent.putExtra("linkHighLight", true);
        intent.putExtra("idleEnabled", false);
        intent.putExtra("horizontalScrolling", true);
        intent.putExtra("title", analyticsTitle);
        ((BaseActivity) context).startActivityForResult(intent, 0);
    }

    /**
     * link must not be null, because startsWith is called on it.
     */
    public static void goToWebSite(Context context, String link) {

        if (!link.startsWith("http://") && !link.startsWith("https://")) { // If no proper links insert so.
            link = "http://" + link;
        }
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * The address is percent-encoded into a mailto URI. ACTION_SENDTO limits the chooser to apps
     * that handle such URIs, that is, mail apps.
     */
    public static void writeEmail(Context context, String email) {
        startActivity(context, new Intent(Intent.ACTION_SENDTO).setData(Uri.parse(
                String.format("mailto:%s?subject=%s &body=%s", Uri.encode(email), Uri.encode(""), Uri.encode("")))));
    }

    /**
     * The context must be an Activity, or the cast throws. Only ActivityNotFoundException is
     * caught, and it turns into a long snackbar.
     */
    private static void startActivity(Context context, Intent intent) {
        try {
            ((Activity) context).startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            CancelableSnackBar.make(null, context, context.getString(R.string.error_activity_not_found), Snackbar.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Prefixes the app's package name; for a package "a.b" and the name "SYNC" the result is
     * "a.b.SYNC".
     */
    public static String buildCustomIntentAction(Context context, String customByName) {
        return String.format("%s.%s", context.getPackageName(), customByName);
    }

    /* ***
     *
     * Start the module for the given action type; action types 52 and 53 skip the
     * external login check
     *
     * ***/
    public static boolean goToModuleByActionType(int actionType, final Context context, String analyticsTitle, final Bundle bundle) {

        // A login check is still running, so this tap is ignored, and false tells the caller
        // nothing was started.
        if (isInProgress) {
            return false;
        }

        // Stored before any branch, so types 52 and 53 also launch with this title.
        ActivityUnits.title = analyticsTitle != null ? analyticsTitle : "";

        // These two types run at once with userId -1 and never touch isInProgress.
        if(actionType == 52 || actionType == 53) {
            goToModule(context, -1, actionType, analyticsTitle, bundle);
            return true;
        }

        // Set before the task starts; each callback below clears it, so exactly one outcome
        // unblocks later calls.
        isInProgress = true;
        // The task receives actionType through safeExecute and reports through one of four
        // callbacks; only onGoToModule goes on to open a screen.
        new CheckExtLoginForModulesTask(context) {
            @Override
            protected void onGoToModule(int userId, int actionType, String analyticsTitle) {
                // Cleared before dispatching, so the next tap is accepted even if the module later
                // waits on its own task.
                isInProgress = false;
                goToModule(context, userId, actionType, analyticsTitle, bundle);
            }

            // Here and in the next two callbacks, the check ends without opening a module;
            // clearing the flag lets the user try again.
            @Override
            protected void onLoginDialogShown() {
                isInProgress = false;
            }

            @Override
            protected void onUserCancelLogin() {
                isInProgress = false;
            }

            @Override
            protected void onCheckError() {
                isInProgress = false;
            }
        }.safeExecute(actionType);
        // True means the check was started, not that a screen was opened.
        return true;
    }

    /**
     * Lombok lets checked exceptions from the DAO calls below, such as SQLException from
     * queryForAll, escape without a throws clause.
     */
    @SneakyThrows
    private static void goToModule(Context context, int userId, int actionType, String analyticsTitle, Bundle bundle) {
        SQLiteDataHelper databaseHelper = null;
        try {
            // OpenHelperManager counts getHelper calls, so the single releaseHelper in the finally
            // block pairs with this one acquisition. Tasks started in the switch keep running
            // after that release.
            databaseHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);

            switch (actionType) {
                case 5:
                    // Favorite news are fetched first when personal news are enabled and the user is logged in externally
                    if (ConfigUnits.getBoolean(databaseHelper, "personalNewsEnabled") && Settings.get().getBoolean("externallyLoggedIn")) {
                        // Dismissed when the fetch finishes, just before the news screen starts.
                        final CustomProgressDialog progressDialog = new CustomProgressDialog(context);
                        new FetchFavoriteNewsTask(context, false) {
                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                progressDialog.dismiss();
                                // Launched with null extras, so the caller's bundle is not passed
                                // on for this type.
                                startActivityByActionType(context, actionType, null, analyticsTitle);
                            }
                        }.execute();
                    } else {
                        startActivityByActionType(context, actionType, null, analyticsTitle);
                    }
                    break;
                case 14:
                    // The login code comes from config. The dialog is skipped when no code is
                    // configured or the user already passed it once.
                    showParticipantsLogInDialog(context, databaseHelper, actionType, false, ConfigUnits.getString(databaseHelper, "participantsCode"), analyticsTitle, bundle);
                    break;
                // Each of these types opens the first content page whose actionType column equals
                // the type.
                case 19:
                case 20:
                case 21:
                    showContentPageByActionType(context, actionType, analyticsTitle);
                    break;
                // Types 22 to 24 each read their own configured URL, which may hold a {0} user id
                // placeholder.
                case 22:
                    goToWebSiteByUrl(context, databaseHelper, ConfigUnits.getString(databaseHelper, "webContainer1"), analyticsTitle);
                    break;
                case 23:
                    goToWebSiteByUrl(context, databaseHelper, ConfigUnits.getString(databaseHelper, "webContainer2"), analyticsTitle);
                    break;
                case 24:
                    goToWebSiteByUrl(context, databaseHelper, ConfigUnits.getString(databaseHelper, "webContainer3"), analyticsTitle);
                    break;
                // These types share one list screen, which is told the type through an extra.
                case 28:
                case 33:
                case 34:
                case 37:
                case 38:
                    goToContentListByActionType(context, actionType, analyticsTitle);
                    break;
                case 25:
                    // Analytics is sent before the call so the hit is recorded even if no phone
                    // app is found.
                    sendGoogleAnalytics(context, analyticsTitle);
                    makeCall(context, ConfigUnits.getString(databaseHelper, "callNumber"));
                    break;
                case 39:
                    sendGoogleAnalytics(context, analyticsTitle);

                    // queryForAll may throw SQLException, which escapes through @SneakyThrows.
                    List<PollModel> allPolls = databaseHelper.getPollDao().queryForAll();
                    Intent pollsIntent = null;
                    // Zero polls, or a single hidden poll, shows "nothing to show". One visible
                    // poll opens that poll directly, and two or more open the list whatever their
                    // visibility; for example, three polls all go to PollsActivity.
                    if (allPolls.size() == 0) {
                        CancelableSnackBar.make(null, context, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
                    } else if (allPolls.size() == 1) {
                        if (allPolls.get(0).isVisible()) {
                            pollsIntent = new Intent(context, PollActivity.class);
                        } else {
                            CancelableSnackBar.make(null, context, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        pollsIntent = new Intent(context, PollsActivity.class);
                    }

                    if (pollsIntent != null) {
                        // Only the poll screens get the caller's bundle in this branch.
                        if (bundle != null) {
                            pollsIntent.putExtras(bundle);
                        }
                        ((BaseActivity) context).startActivityForResult(pollsIntent, 0);
                    }
                    break;
                case 51:
                case 60:
                    break;
                case 52:
                    // Clears back to the existing home screen.
                    returnHome(context, analyticsTitle);
                    break;
                case 53:
                    // The caller's bundle is merged after open_notifications is set, so a caller's
                    // own open_notifications value overrides true.
                    Bundle notificationBundle = new Bundle();
                    notificationBundle.putBoolean("open_notifications", true);
                    if (bundle != null) {
                        notificationBundle.putAll(bundle);
                    }
                    startActivityByActionType(context, 53, notificationBundle, analyticsTitle);
                    break;
                case 54:
                    // Destination coordinates are stored in config as floats.
                    goToMapRoute(context, ConfigUnits.getFloat(databaseHelper, "routeDestLatitude"), ConfigUnits.getFloat(databaseHelper, "routeDestLongitude"));
                    break;
                case 55:
                    // userId is the one reported by the login check, or -1 when it was skipped.
                    goToSuggestAndSwipe(context, userId, analyticsTitle);
                    break;
                case 61:
                    // Types 61 to 63 are ignored while the networking controller reports a process
                    // in progress. Otherwise the prepared intent is handed to startProcess instead
                    // of being started here. TITLE gets the stored static title and
                    // analytics_title gets the raw argument.
                    if (!UpdateNetworkingController.getInstance().isInProgress()) {
                        Intent intent = new Intent(context, PublicMessagesActivity.class);
                        intent.putExtra(ActivityUnits.TITLE, title);
                        intent.putExtra("analytics_title", analyticsTitle);
                        if (bundle != null) {
                            intent.putExtras(bundle);
                        }
                        UpdateNetworkingController.getInstance().startProcess(context, false, intent, true, true);
                    }
                    break;
                case 62:
                    if (!UpdateNetworkingController.getInstance().isInProgress()) {
                        Intent intent = new Intent(context, ParticipantsUsersActivity.class);
                        intent.putExtra(ActivityUnits.TITLE, title);
                        intent.putExtra("analytics_title", analyticsTitle);
                        if (bundle != null) {
                            intent.putExtras(bundle);
                        }
                        // Types 62 and 63 pass the same flags to startProcess, and 61 passes
                        // different ones.
                        UpdateNetworkingController.getInstance().startProcess(context, true, intent, true, false);
                    }
                    break;
                case 63:
                    if (!UpdateNetworkingController.getInstance().isInProgress()) {
                        Intent intent = new Intent(context, MessagesActivity.class);
                        intent.putExtra(ActivityUnits.TITLE, title);
                        intent.putExtra("analytics_title", analyticsTitle);
                        if (bundle != null) {
                            intent.putExtras(bundle);
                        }
                        UpdateNetworkingController.getInstance().startProcess(context, true, intent, true, false);
                    }
                    break;
                case 65: {
                    sendGoogleAnalytics(context, analyticsTitle);
                    // Copied into a final local so the anonymous task can read it in
                    // onPostExecute.
                    final int userIdToSearchFor = userId;
                    new GetBucketListTask(context, userIdToSearchFor) {
                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            // The bucket screen is started whatever the task's Boolean result,
                            // with the logged-in user's id and my_buckets set.
                            super.onPostExecute(aBoolean);
                            ((BaseActivity) context).startActivityForResult(new Intent(context, BucketsActivity.class)
                                            .putExtra(ActivityUnits.TITLE, ActivityUnits.title)
                                            .putExtra("my_buckets", true)
                                            .putExtra("user_id", userIdToSearchFor),
                                    0);
                        }
                    }.execute();
                    break;
                }

                case 73:
                    // Opened with no error text; the dialog re-opens itself with an error on a
                    // wrong code.
                    showInteractionsDialog(context, null, databaseHelper);
                    break;
                case 74: {
                    sendGoogleAnalytics(context, analyticsTitle);
                    // Coupons are fetched first; the coupon screen is then found through the
                    // action-type table with the caller's bundle.
                    new GetCouponsTask(context) {
                        @Override
                        protected void onPostExecute(Void nothing) {
                            super.onPostExecute(nothing);
                            startActivityByActionType(context, actionType, bundle, analyticsTitle);
                        }
                    }.execute();
                    break;
                }
                case 75: {
                    // Started with plain startActivity, with no analytics hit and no title extra.
                    context.startActivity(new Intent(context, CheckScannerActivity.class));
                    break;
                }

                case 71: {
                    sendGoogleAnalytics(context, analyticsTitle);
                    // The user's own content is fetched before its screen opens through the
                    // action-type table.
                    new GetMyContentTask(context, true) {
                        @Override
                        protected void onPostExecute(Void nothing) {
                            super.onPostExecute(nothing);
                            startActivityByActionType(context, actionType, bundle, analyticsTitle);
                        }
                    }.execute();
                    break;
                }

                case 1006: {
                    sendGoogleAnalytics(context, analyticsTitle);
                    // Final copies so the anonymous task can use the context and helper in
                    // onPostExecute.
                    final Context myContext = context;
                    final SQLiteDataHelper dataHelper = databaseHelper;
                    new UserGalleryTask(context, UserGalleryTask.Type.GET_MY, 0, null, null, true) {
                        @Override
                        protected void onPostExecute(UserGalleryTask.Result result) {
                            super.onPostExecute(result);
                            // The gallery is opened for the user id returned by
                            // ensureSelfUserExist.
                            myContext.startActivity(new Intent(myContext, UserGalleryListActivity.class)
                                    .putExtra("user_id", NetworkingUtils.ensureSelfUserExist(dataHelper)));
                        }
                    }.execute();
                    break;
                }

                default:
                    // Any other type is resolved to an activity class through
                    // LooknFeelModel.TABLE.
                    startActivityByActionType(context, actionType, bundle, analyticsTitle);
            }
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * A password-style field is prefilled with the last accepted code from Settings. A non-empty
     * errorTxt is shown on the field, which is how a failed attempt re-opens the dialog. The
     * dialog cannot be dismissed by back or an outside touch, only by its two buttons. The passed
     * helper is used only to color the field while the dialog is built.
     */
    public static void showInteractionsDialog(final Context context, String errorTxt, SQLiteDataHelper databaseHelper) {
        final String currentCode = Settings.get().getString("interaction_code");
        final TextInputLayout textInputLayout = new TextInputLayout(context);
        final int margin = (int) context.getResources().getDimension(R.dimen.base_margin);
        textInputLayout.setPadding(margin, 0, margin, 0);

        final TextInputEditText editText = new TextInputEditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        if (!TextUtils.isEmpty(errorTxt)) {
            textInputLayout.setError(errorTxt);
        }

        if (!TextUtils.isEmpty(currentCode)) {
            editText.setText(currentCode);
        }

        int color = LFUtils.getInteractiveColor(databaseHelper);
        ViewUtils.initEditText(editText, color);

        textInputLayout.addView(editText);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.interactions_title)
                .setMessage(R.string.interactions_message)
                .setNegativeButton(R.string.cancel, null)
                .setView(textInputLayout)
                .setCancelable(false)
                .setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Each OK press gets its own helper and releases it in finally, because
                        // the press comes after the dialog was built.
                        SQLiteDataHelper databaseHelper = null;
                        try {
                            databaseHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                            final String code = editText.getText().toString();
                            // An empty code skips the query and re-opens the dialog with the error
                            // text.
                            if (!TextUtils.isEmpty(code)) {
                                // Looks up the interaction for the current language and the typed
                                // code, asking only for the _id and url columns.
                                Cursor cursor = databaseHelper.getPreparedQueries().getInteraction(Global.currentLanguage, code, "_id", "url");
                                if (cursor.moveToFirst()) {
                                    // Only a code that matched a row is stored, so the next
                                    // opening is prefilled with a working code.
                                    Settings.get().putString("interaction_code", code);

                                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                                    String url = cursor.getString(cursor.getColumnIndex("url"));
                                    // The cursor is closed on both branches before anything else
                                    // happens.
                                    cursor.close();
                                    // The localized title is looked up by the row id, with 73
                                    // given as the action type.
                                    String title = databaseHelper.getPreparedQueries().getLocalizationValue(id, 73, "title", Global.currentLanguage);
                                    ((BaseActivity) context).startActivityForResult(new Intent(context, WebViewActivity.class)
                                            .putExtra("url", url)
                                            .putExtra("title", title), 0);
                                } else {
                                    cursor.close();
                                    // Re-opened with the error; the helper passed along is used
                                    // only while the new dialog is built, before this finally
                                    // releases it.
                                    showInteractionsDialog(context, context.getString(R.string.interactions_error), databaseHelper);
                                }
                            } else {
                                showInteractionsDialog(context, context.getString(R.string.interactions_error), databaseHelper);
                            }
                        } finally {
                            if (databaseHelper != null) {
                                OpenHelperManager.releaseHelper();
                            }
                        }
                    }
                })
                .create();
        dialog.show();
    }

    private static void goToSuggestAndSwipe(Context context, int userId, String analyticTitle) {
        sendGoogleAnalytics(context, analyticTitle);

        Intent intent = new Intent(context, SuggestAndSwipeActivity.class);
        // Uses the stored static title, and adds it only when non-empty.
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(ActivityUnits.TITLE, title);
        }
        intent.putExtra("current_user_id", userId);
        ((BaseActivity) context).startActivityForResult(intent, 0);
    }

    /**
     * The action type must have an entry in LooknFeelModel.TABLE; element [1] of that entry is a
     * simple class name inside the app's activities package. For package "a.b" and name
     * "NewsActivity", the component is "a.b.activities.NewsActivity". An explicit component starts
     * the screen without any intent filter.
     */
    private static void startActivityByActionType(Context context, int actionType, @Nullable Bundle extras, String analyticsTitle) {
        sendGoogleAnalytics(context, analyticsTitle);

        String packageName = context.getPackageName();
        Intent intent = new Intent();
        String cls = String.format("%s.activities.%s", packageName, LooknFeelModel.TABLE.get(actionType)[1]);

        intent.setComponent(new ComponentName(packageName, cls));
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(ActivityUnits.TITLE, title);
        }

        if (extras != null) {
            intent.putExtras(extras);
            // Type 27 with clear_top_flag reuses an instance of that screen already in the task,
            // closing the screens above it, and marks it with result_update. setFlags replaces any
            // flags already set.
            if (actionType == 27 && extras.containsKey("clear_top_flag")) {
                intent.putExtra("result_update", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }

        ((BaseActivity) context).startActivityForResult(intent, 0);
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP brings the existing MainActivity to the front and closes
     * everything above it, instead of creating a new home screen.
     */
    private static void returnHome(Context context, String analyticsTitle) {
        sendGoogleAnalytics(context, analyticsTitle);
        ((BaseActivity) context).startActivityForResult(
                new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                0);
    }

    private static void showContentPageByActionType(final Context context, int actionType, final String analyticsTitle) {
        // The query runs on a background thread and the screen starts in onPostExecute. A query
        // error yields an empty list, which shows "nothing to show".
        new AsyncTaskCompat<Object, Void, List<ContentPageModel>>() {
            // Holds the analytics title for this task only; the TITLE extra still comes from the
            // static title field.
            private String title;
            @Override
            protected List<ContentPageModel> doInBackground(Object... params) {
                SQLiteDataHelper databaseHelper = null;
                try {
                    databaseHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);

                    // The analytics title arrives as the second execute argument. A null or
                    // non-String value leaves the field null, and sendGoogleAnalytics then sends
                    // nothing.
                    if(params.length >= 2 && params[1] != null && params[1] instanceof String) {
                        title = (String) params[1];
                    }

                    List<ContentPageModel> articles = databaseHelper.getContentPagesDAO().queryBuilder().where().eq("actionType", params[0]).query();
                    return articles;
                } catch (Exception e) {
                    return new ArrayList<>();
                } finally {
                    if (databaseHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }

            /* When async task is done */
            @Override
            protected void onPostExecute(@NonNull List<ContentPageModel> articles) {
                // Only the first matching page is opened. Unlike most launchers, analytics is sent
                // only when a page exists.
                if (articles.size() > 0) {
                    sendGoogleAnalytics(context, title);
                    Intent i = new Intent(context, ContentPageActivity.class);
                    i.putExtra("id", articles.get(0).getId());
                    i.putExtra(ActivityUnits.TITLE, ActivityUnits.title);
                    ((BaseActivity) context).startActivityForResult(i, 0);
                } else {
                    CancelableSnackBar.make(null, context, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
                }
            }
        }.safeExecute(actionType, analyticsTitle);
    }

    private static void goToWebSiteByUrl(Context context, SQLiteDataHelper databaseHelper, String url, String analyticsTitle) {
        sendGoogleAnalytics(context, analyticsTitle);
        if (!TextUtils.isEmpty(url)){

            final int userId = NetworkingUtils.ensureSelfUserExist(databaseHelper);
            if (userId != -1) {
                url = url.replace("{0}", String.valueOf(userId));
            }

            ((BaseActivity) context).startActivityForResult(new Intent(context, WebViewActivity.class)
                            .putExtra("url", url)
                            .putExtra("title", title),
                    0);
        } else {
            CancelableSnackBar.make(null, context, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * The list screen is told which action type to show, with the stored static title.
     */
    private static void goToContentListByActionType(Context context, int actionType, String analyticsTitle) {
        sendGoogleAnalytics(context, analyticsTitle);

        ((BaseActivity) context).startActivityForResult(
                new Intent(context, ContentListActivity.class)
                        .putExtra("action_type", actionType)
                        .putExtra(ActivityUnits.TITLE, title),
                0);
    }

    /**
     * The dialog appears only when the user has not yet passed it and a code is configured;
     * otherwise the module opens at once. The message is picked for en, nl, fr or de, and any
     * other language gets an empty message.
     */
    private static void showParticipantsLogInDialog(final Context context,  final SQLiteDataHelper databaseHelper, final int actionType, boolean isWrong, final String codeParticipants, final String analyticsTitle, final Bundle bundle) {
        if (!Settings.get().getBoolean("participantsLoggedIn") && !TextUtils.isEmpty(codeParticipants)) {
            String message = "";
            if (Global.currentLanguage.equals("en")) {
                message = ConfigUnits.getString(databaseHelper, "loginMessageEN");
            } else if (Global.currentLanguage.equals("nl")) {
                message = ConfigUnits.getString(databaseHelper, "loginMessageNL");
            } else if (Global.currentLanguage.equals("fr")) {
                message = ConfigUnits.getString(databaseHelper, "loginMessageFR");
            } else if (Global.currentLanguage.equals("de")) {
                message = ConfigUnits.getString(databaseHelper, "loginMessageDE");
            }

            final EditText input = new EditText(context);
            // isWrong is true only on the re-shown dialog after a failed attempt, so the error
            // sits on the field from the start.
            if (isWrong) {
                String errorMessage = "";
                if (Global.currentLanguage.equals("en")) {
                    errorMessage = ConfigUnits.getString(databaseHelper, "loginErrorEN");
                } else if (Global.currentLanguage.equals("nl")) {
                    errorMessage = ConfigUnits.getString(databaseHelper, "loginErrorNL");
                } else if (Global.currentLanguage.equals("fr")) {
                    errorMessage = ConfigUnits.getString(databaseHelper, "loginErrorFR");
                } else if (Global.currentLanguage.equals("de")) {
                    errorMessage = ConfigUnits.getString(databaseHelper, "loginErrorDE");
                }

                input.setError(errorMessage);
            }
            // Masks the typed code like a password.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            new AlertDialog.Builder(context)
                    .setTitle(R.string.login_dialog_title)
                    .setMessage(message)
                    .setNegativeButton(R.string.cancel, null)
                    .setView(input)
                    .setCancelable(false)
                    .setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The comparison is exact, so case and spaces must match the
                            // configured code.
                            if (input.getText().toString().equals(codeParticipants)) {
                                // Stored in Settings, so later openings of this module skip the
                                // dialog.
                                Settings.get().putBoolean("participantsLoggedIn", true);
                                startActivityByActionType(context, actionType, bundle, analyticsTitle);
                            } else {
                                // A wrong code re-opens the same dialog with isWrong set, as many
                                // times as the user keeps trying.
                                showParticipantsLogInDialog(context, databaseHelper, actionType, true, codeParticipants, analyticsTitle, bundle);
                            }
                        }
                    })
                    .show();
        } else {
            startActivityByActionType(context, actionType, bundle, analyticsTitle);
        }
    }

    /**
     * An empty title sends nothing. For an Activity the tracker is taken from its Application; any
     * other context is used as given, for example an Application passed directly.
     */
    public static void sendGoogleAnalytics(Context context, String analyticsTitle) {
        if (!TextUtils.isEmpty(analyticsTitle)) {
            Tracker tracker = null;
            Context application = context instanceof Activity ? ((Activity) context).getApplication() : context;
            if (application instanceof CoreApplication) {
                tracker = ((CoreApplication) application).getTracker(CoreApplication.TrackerName.APP_TRACKER);
            }

            // No hit is sent when the app object is not a CoreApplication or it returns no
            // tracker.
            if (tracker != null) {
                tracker.setScreenName(analyticsTitle);
                tracker.send(new HitBuilders.AppViewBuilder().build());
            }
        }
    }

    /**
     * Same as the bundle variant with no extra extras.
     */
    public static void openFloorMapActivity(Context context, final int locationId) {
        openFloorMapActivityWithBundle(context, locationId, null);
    }

    public static void openFloorMapActivityWithBundle(Context context, final int locationId, Bundle bundle) {
        SQLiteDataHelper databaseHelper = null;
        try {
            databaseHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);

            // The floor map is only opened when the floor of the location is localized
            boolean isFloorLocalized = databaseHelper.getPreparedQueries().isFloorLocalizedByLocationId(locationId, Global.currentLanguage);
            // A location whose floor is not localized opens nothing and shows no message.
            if (isFloorLocalized) {
                // The single location is sent as a one-element list under "booths".
                ArrayList<Integer> list = new ArrayList<>();
                list.add(locationId);
                Intent intent = new Intent(context, FloorMapActivity.class)
                        .putExtra("booths", list)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if (bundle != null) {
                    // Added after "booths", so a caller's bundle may override it.
                    intent.putExtras(bundle);
                }

                ((BaseActivity) context).startActivityForResult(intent, 0);
            }
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Opens the page with no bundle and infoPages false, so navigation stays allowed.
     */
    public static void showContentPageById(final Context context, final int contentPageId, String title) {
        showContentPageById(context, contentPageId, title, false, null);
    }

    /**
     * Looks up the page by _id on a background thread; a query error or no match shows "nothing to
     * show". Started with plain startActivity, not for a result.
     */
    public static void showContentPageById(final Context context, final int contentPageId, final String title, final boolean infoPages, final Bundle bundle) {
        new AsyncTaskCompat<Object, Void, List<ContentPageModel>>() {
            @Override
            protected List<ContentPageModel> doInBackground(Object... params) {
                SQLiteDataHelper databaseHelper = null;
                try {
                    databaseHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                    return databaseHelper.getContentPagesDAO().queryBuilder().where().eq("_id", params[0]).query();
                } catch (Exception e) {
                    return new ArrayList<>();
                } finally {
                    if (databaseHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }

            /* When async task is done */
            @Override
            protected void onPostExecute(@NonNull List<ContentPageModel> articles) {
                if (articles.size() > 0) {
                    Intent i = new Intent(context, ContentPageActivity.class);
                    if (bundle != null) {
                        // The caller's extras go in first, so the id, title and show_share set
                        // below win over them.
                        i.putExtras(bundle);
                    }

                    i.putExtra("id", articles.get(0).getId());
                    // An empty given title falls back to the page's own; with title "" and a page
                    // titled "Venue", the screen shows "Venue".
                    i.putExtra(ActivityUnits.TITLE, TextUtils.isEmpty(title) ? articles.get(0).getTitle() : title);
                    i.putExtra("show_share", false);
                    if (infoPages) {
                        // Set only for info pages; otherwise the extra is absent.
                        i.putExtra("prohibit_navigation", true);
                    }
                    context.startActivity(i);
                } else {
                    CancelableSnackBar.make(null, context, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
                }
            }
        }.safeExecute(contentPageId);
    }

    /**
     * Unlike goToWebSiteByUrl, sends no analytics hit, uses the argument as the title and does no
     * {0} replacement.
     */
    public static void goToWebSiteFromContentList(Context context, String url, String analyticsTitle, Bundle extrasBundle) {
        if (!TextUtils.isEmpty(url)) {

            Intent intent = new Intent(context, WebViewActivity.class)
                    .putExtra("url", url)
                    .putExtra("title", analyticsTitle);

            if (extrasBundle != null) {
                // Added after url and title, so the bundle can override both.
                intent.putExtras(extrasBundle);
            }
            ((BaseActivity) context).startActivityForResult(intent, 0);
        } else {
            CancelableSnackBar.make(null, context, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Description and location are added only when non-empty; both dates go in as Serializable
     * extras, and the time zone is passed as given.
     */
    public static void createEventInGoogleCalendar(Context context, String title, String description, String location, Date startDate, Date endDate, String timeZone) {
        Intent intent = new Intent(context, CreateEventInGoogleCalendarActivity.class);
        intent.putExtra("title", title);

        if (!TextUtils.isEmpty(description)) {
            intent.putExtra("description", description);
        }

        if (!TextUtils.isEmpty(location)) {
            intent.putExtra("location", location);
        }

        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        intent.putExtra("timeZone", timeZone);

        context.startActivity(intent);
    }

    public static void tryOpenMyContent(View view, int id) {
        // Link and title come from tags that the list set on the view; String.valueOf turns each
        // into text.
        String link = String.valueOf(view.getTag(R.id.link));
        String title = String.valueOf(view.getTag(R.id.title));
        // Any link containing ".pdf", such as "a.pdf?dl=1", takes the PDF path. The id is offset
        // by 1000000 there, so id 12 becomes 1000012.
        if (link.contains(".pdf")) {
            ((BaseActivity) view.getContext()).tryToShowPdf(1000000 + id, title, link);
        } else {
            // Non-PDF links open in the in-app web view; an empty link does nothing.
            if (!TextUtils.isEmpty(link)) {
                view.getContext().startActivity(new Intent(view.getContext(), WebViewActivity.class)
                        .putExtra("url", link)
                        .putExtra("title", title));
            }
        }
    }
}
