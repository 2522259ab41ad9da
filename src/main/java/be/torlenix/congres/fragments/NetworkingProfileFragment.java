/*
 * Shows one networking user's profile, read from the local database by the id given to setUserId
 * or restored from saved state, and builds its detail rows, action buttons and social icons at
 * runtime inside a container. onActivityCreated reads configuration flags and then calls getData.
 * getData finds the signed-in user's id: for one's own profile it first runs a diff update of
 * networking users and then calls setData; for anyone else it calls setData at once and adds
 * favorite buttons. One shared click listener dispatches on view ids for every control it
 * generates. Social linking leaves through attachAccount and returns through onActivityResult,
 * which runs a LinkAccountTask and reloads the data when the task reports OK.
 */
package be.torlenix.congres.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.activities.BucketsActivity;
import be.torlenix.congres.activities.NetworkingChangePasswordActivity;
import be.torlenix.congres.activities.NetworkingChatActivity;
import be.torlenix.congres.activities.NetworkingRegisterActivity;
import be.torlenix.congres.activities.SendEmailActivity;
import be.torlenix.congres.activities.SendInviteActivity;
import be.torlenix.congres.activities.SendVCardActivity;
import be.torlenix.congres.activities.SplashActivity;
import be.torlenix.congres.activities.WebViewOauthActivity;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.RequestResult;
import be.torlenix.congres.models.mainmodels.MMUserModel;
import be.torlenix.congres.models.mainmodels.UserModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.DiffUpdateTask;
import be.torlenix.congres.tasks.GetBucketListTask;
import be.torlenix.congres.tasks.LinkAccountTask;
import be.torlenix.congres.tasks.UnRegisterUserNotifications;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.LocalConfigUnits;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.CircularImageView;
import be.torlenix.congres.widgets.DrawableAlignedButton;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;
import be.torlenix.congres.widgets.dialogs.ZoomInImageDialog;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * The caller must set the user id before onActivityCreated runs; while userId stays -1, getData
 * returns without building anything, so the screen keeps only the static layout.
 */
public class NetworkingProfileFragment extends BaseFragment
{
    /**
     * Request code for the profile edit screen; a RESULT_OK under this code makes onActivityResult
     * call getData again so the edited values appear.
     */
    public static final int REQUEST_EDIT = 100;
    /**
     * Used as the saved-state key for userId and also as the intent extra that carries the viewed
     * user's id to the buckets and chat screens.
     */
    private static final String USER_ID_KEY = "user_id";
    /**
     * Each of these four codes is used in two ways: as the ARG_SELECTED_ACCOUNT value handed to
     * the OAuth screen and as the request code. onActivityResult and detachAccount map each code
     * to a matching LinkAccountTask type.
     */
    public static final int REQUEST_NETWORKING_LINKEDIN = 10111;
    public static final int REQUEST_NETWORKING_TWITTER = 10222;
    public static final int REQUEST_NETWORKING_FACEBOOK = 10333;
    public static final int REQUEST_NETWORKING_GOOGLE = 10444;

    public static final int REQUEST_NETWORKING_RESISTER = 10176;

    /**
     * Extra under which attachAccount passes the chosen network's request code to
     * WebViewOauthActivity.
     */
    public static final String ARG_SELECTED_ACCOUNT = "selected_account";

    /**
     * Intent extra read in onActivityCreated. When true, one's own profile acts like a visitor's
     * view in several places: social icons open the stored URLs, the bucket list button appears
     * and change password is hidden.
     */
    public static final String ARG_CURRENT_USER_FROM_LIST = "current_user_from_list";

    /**
     * Diff update started by getData for one's own profile. onDestroy does not cancel it; it only
     * clears isTaskRun so that its completion callback skips setData.
     */
    private DiffUpdateTask task = null;

    private LinearLayout header;
    private CircularImageView image;
    private TextView name;
    private TextView scoreView;
    private View companyView;
    private TextView company;
    private View positionView;
    private TextView position;
    private View sectorView;
    private TextView sector;
    private View expertiseView;
    private TextView expertise;

    /**
     * Serves every clickable view on the screen: the image and arrow wired in onCreateView, and
     * the buttons, social icons and detail rows made by createButton, createSocial and
     * initDetailsButton, which set the ids this switch tests.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.bucket_list:
                    // The bucket list for the viewed user is fetched first. BucketsActivity opens
                    // only when the task finishes, and it opens whatever the task's boolean result
                    // is.
                    new GetBucketListTask(getActivity(), userId)
                    {
                        @Override
                        protected void onPostExecute(Boolean aBoolean)
                        {
                            super.onPostExecute(aBoolean);
                            getActivity().startActivityForResult(new Intent(getActivity(), BucketsActivity.class)
                                    .putExtra(USER_ID_KEY, userId), 0);
                        }
                    }.execute();
                    break;
                case R.id.change_password:
                    startActivity(new Intent(getActivity(), NetworkingChangePasswordActivity.class)
                            .putExtra("title", getActivity().getIntent().getStringExtra("title")));
                    break;
                case R.id.chat:
                    SQLiteDataHelper helper = getHelperInternal();
                    try
                    {
                        // The "externallyLoggedIn" flag in Settings decides whether the login
                        // dialog comes first. On success the flag is stored, currentUserId takes
                        // the id the dialog returns and the chat opens; on cancel nothing happens.
                        if (!Settings.get().getBoolean("externallyLoggedIn"))
                        {
                            ExternalLoginDialogFragment dialogFragment = ExternalLoginDialogFragment.newInstance();
                            dialogFragment.setListener(new ExternalLoginDialogFragment.OnLoginListener()
                            {
                                @Override
                                public void onSuccess(int userId)
                                {
                                    Settings.get().putBoolean("externallyLoggedIn", true);
                                    currentUserId = userId;
                                    startChat();
                                }

                                @Override
                                public void onCancel()
                                {

                                }
                            });
                            dialogFragment.show(getFragmentManager(), "LOGIN_DIALOG");
                        } else
                        {
                            startChat();
                        }
                    } finally
                    {
                        if (helper != null)
                        {
                            releaseHelperInternal();
                        }
                    }


                    break;
                case R.id.edit:
                    editAcc();
                    break;
                case R.id.email:
                    // The email screen receives the viewed user's id together with a fixed action
                    // type.
                    startActivityForResult(new Intent(getActivity(), SendEmailActivity.class)
                            .putExtra("id", userId)
                            .putExtra("action_type", 62), 0);
                    break;
                case R.id.facebook:
                    // On someone else's profile, or one's own opened from a list, the icon opens
                    // the stored URL in a viewer. On one's own profile otherwise it starts linking
                    // through attachAccount. The linkedin, twitter and google cases follow the
                    // same rule.
                    if (userId != currentUserId || currentUserFromList)
                    {
                        getActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(facebookUrl)), 0);
                    } else
                        attachAccount(REQUEST_NETWORKING_FACEBOOK);
                    break;
                case R.id.favorite_add:
                    // The button stays disabled while the DAO update is written on this thread;
                    // updateFavoritesButtons then hides this button and shows the other one.
                    // isFavoriteChanged later compares this flag with isFavoriteFromStart.
                    v.setEnabled(false);
                    model.setFavorite(true);
                    SQLiteDataHelper dbHelper = getHelperInternal();
                    try
                    {
                        dbHelper.getMMUserDAO().update(model);
                    } finally
                    {
                        if (dbHelper != null)
                        {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                case R.id.favorite_remove:
                    // Mirror of favorite_add: clears the flag, saves it and swaps the visible
                    // button back.
                    v.setEnabled(false);
                    model.setFavorite(false);
                    dbHelper = getHelperInternal();
                    try
                    {
                        dbHelper.getMMUserDAO().update(model);
                    } finally
                    {
                        if (dbHelper != null)
                        {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                case R.id.google:
                    if (userId != currentUserId || currentUserFromList)
                    {
                        getActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(googleUrl)), 0);
                    } else
                        attachAccount(REQUEST_NETWORKING_GOOGLE);
                    break;
                case R.id.invite:
                    // The author id goes as a String and the invited id as an int, so the
                    // receiving screen must read the two extras with those types.
                    getActivity().startActivityForResult(new Intent(getActivity(), SendInviteActivity.class)
                            .putExtra("authorId", String.valueOf(currentUserId))
                            .putExtra("invitedId", userId), 0);
                    break;
                case R.id.linkedin:
                    if (userId != currentUserId || currentUserFromList)
                    {
                        getActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(linkedinUrl)), 0);
                    } else
                        attachAccount(REQUEST_NETWORKING_LINKEDIN);
                    break;
                case R.id.telephone:
                    // phone holds the value that the last setData read from the model.
                    ActivityUnits.makeCall(getActivity(), phone);
                    break;
                case R.id.twitter:
                    if (userId != currentUserId || currentUserFromList)
                    {
                        getActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(twitterUrl)), 0);
                    } else
                        attachAccount(REQUEST_NETWORKING_TWITTER);
                    break;
                case R.id.user_gallery:
                    ActivityUnits.goToModuleByActionType(1006, getActivity(), null, null);
                    break;
                case R.id.v_card:
                    SQLiteDataHelper helper1 = getHelperInternal();
                    try {
                        if (!Settings.get().getBoolean("externallyLoggedIn"))
                        {
                            ExternalLoginDialogFragment dialogFragment = ExternalLoginDialogFragment.newInstance();
                            dialogFragment.setListener(new ExternalLoginDialogFragment.OnLoginListener()
                            {
                                @Override
                                public void onSuccess(int userId)
                                {
                                    Settings.get().putBoolean("externallyLoggedIn", true);
                                    currentUserId = userId;
                                    // After a successful login the vCard screen opens with the
                                    // model's id as the recipient, the same as in the
                                    // already-logged-in branch below.
                                    startActivity(new Intent(getActivity(), SendVCardActivity.class)
                                            .putExtra("recipientId", model.getId()));
                                }

                                @Override
                                public void onCancel()
                                {

                                }
                            });
                            dialogFragment.show(getFragmentManager(), "LOGIN_DIALOG");
                        } else
                        {
                            startActivity(new Intent(getActivity(), SendVCardActivity.class)
                                    .putExtra("recipientId", model.getId()));
                        }
                    } finally {
                        if (helper1 != null) {
                            releaseHelperInternal();
                        }
                    }

                    break;
                case R.id.website:
                    ActivityUnits.goToWebSite(getActivity(), webSite);
                    break;
                case R.id.image:
                    // Zoom opens only when the model has an image id other than -1, and it uses
                    // the original-size URL of that image.
                    if(model != null && model.getImageId() != -1) {
                        new ZoomInImageDialog(getActivity(), model.getImageId(), image, model.getImage().getOriginalUrlColumn());
                    }
                    break;
                case R.id.location:
                    // This id only receives the listener when the location is not fictive, because
                    // initDetailsButton gets a null listener otherwise; so getLocationId is
                    // non-null when this runs.
                    ActivityUnits.openFloorMapActivity(getActivity(), model.getLocationId().getId());
                    break;
                case R.id.full_description_arrow:
                    // Switches between collapsed (5 lines, down arrow) and unlimited (up arrow).
                    // fullInfoOpen is also read by the runnable that setData posts, so the
                    // expanded state survives a reload.
                    if (fullInfoOpen)
                    {
                        fullInfoView.setMaxLines(5);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_black));
                    } else
                    {
                        fullInfoView.setMaxLines(Integer.MAX_VALUE);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_black));
                    }
                    fullInfoOpen = !fullInfoOpen;
                    break;
            }
        }
    };

    private Button favoriteAdd;
    private Button favoriteRemove;
    private ViewGroup stickyContainer;

    private ViewGroup itemsContainer;
    private LayoutInflater inflater;
    /**
     * Half of the base margin in pixels; it pads the social icons and their container and,
     * doubled, the "connect" title.
     */
    private int baseMarginHalf;

    /**
     * Colour for clickable text and icons, read once from the database in onActivityCreated.
     */
    private int interactiveColor;

    // State Variables
    private int userId = -1;
    /**
     * Signed-in user's id as returned by ensureSelfUserExist, -1 when there is none. getData
     * refreshes it on every call, and the login dialog callbacks may replace it.
     */
    private int currentUserId = -1;

    private boolean currentUserFromList;

    private boolean mediaGalleryEnabled;
    private boolean bucketListEnabled;
    private boolean contactEnabled;
    private boolean useCodeLogin;
    private boolean invitationsEnabled;

    /**
     * Score between the viewed user and the current user, computed in getData and shown through
     * scorePattern.
     */
    private int score = -1;
    /**
     * Guard read by the diff update callback; true while that callback may still update views.
     */
    private boolean isTaskRun = false;
    private String scorePattern;

    private boolean isScoreEnabled = false;

    private TextView fullInfoView;

    private boolean fullInfoOpen;

    private ImageView fullDescriptionArrow;

    private String webSite;
    private String linkedinUrl;
    private String twitterUrl;
    private String facebookUrl;
    private String googleUrl;

    private String phone;
    private String location;
    private String locationInteractive;
    private String address;
    private String about;
    private MMUserModel model;

    /**
     * Favorite flag as it was when the model was last loaded by setData or onResume; it is the
     * baseline for isFavoriteChanged.
     */
    private boolean isFavoriteFromStart;

    private GoogleApiClient googleApiClient;

    private boolean hasEmail;
    /**
     * Answer from the overwrite dialog in attachAccount, passed to LinkAccountTask.setRewrite when
     * the linking result comes back.
     */
    private boolean rewriteAccount;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The four info rows (company, position, sector, expertise) share one row layout with an
        // arrow, a text and an icon. The arrow is hidden and the icon tinted. mutate() gives each
        // icon its own drawable state, so the tint does not spread to other users of the same
        // resource.
        View rootView = inflater.inflate(R.layout.networking_profile, container, false);

        header = (LinearLayout) rootView.findViewById(R.id.header);

        image = (CircularImageView) rootView.findViewById(R.id.image);
        image.setOnClickListener(this.onClickListener);
        name = (TextView) rootView.findViewById(R.id.title);

        scoreView = (TextView) rootView.findViewById(R.id.score);

        companyView = rootView.findViewById(R.id.company);
        companyView.findViewById(R.id.arrow).setVisibility(View.GONE);
        company = (TextView) companyView.findViewById(R.id.text);
        ImageView companyIcon = (ImageView) companyView.findViewById(R.id.icon);
        companyIcon.setImageResource(R.drawable.company);
        DrawableCompat.setTint(companyIcon.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));

        positionView = rootView.findViewById(R.id.position);
        positionView.findViewById(R.id.arrow).setVisibility(View.GONE);
        position = (TextView) positionView.findViewById(R.id.text);
        ImageView positionIcon = (ImageView) positionView.findViewById(R.id.icon);
        positionIcon.setImageResource(R.drawable.position_white);
        DrawableCompat.setTint(positionIcon.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));

        sectorView = rootView.findViewById(R.id.sector);
        sectorView.findViewById(R.id.arrow).setVisibility(View.GONE);
        sector = (TextView) sectorView.findViewById(R.id.text);
        ImageView sectorIcon = (ImageView) sectorView.findViewById(R.id.icon);
        sectorIcon.setImageResource(R.drawable.sector);
        DrawableCompat.setTint(sectorIcon.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));

        expertiseView = rootView.findViewById(R.id.expertise);
        expertiseView.findViewById(R.id.arrow).setVisibility(View.GONE);
        expertise = (TextView) expertiseView.findViewById(R.id.text);
        ImageView expertiseIcon = (ImageView) expertiseView.findViewById(R.id.icon);
        expertiseIcon.setImageResource(R.drawable.expertise);
        DrawableCompat.setTint(expertiseIcon.getDrawable().mutate(), getResources().getColor(R.color.action_bar_and_top_cel));

        itemsContainer = (ViewGroup) rootView.findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) rootView.findViewById(R.id.sticky_container);

        fullInfoView = (TextView) rootView.findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = (ImageView) rootView.findViewById(R.id.full_description_arrow);
        fullDescriptionArrow.setOnClickListener(this.onClickListener);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {

        super.onActivityCreated(savedInstanceState);

        // These values are needed by setData, so they must be set before getData is called at the
        // end of this method.
        this.inflater = LayoutInflater.from(getActivity());
        this.scorePattern = getString(R.string.invite_score);
        this.baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);

        ViewUtils.setDetailsHeaderImage(getActivity(), header, 0);
        image.setBorderColor(getResources().getColor(R.color.action_bar_and_top_cel));
        image.setBorderWidth(LFUtils.getPixelsFromDp(getActivity(), 2));

        // Every configuration flag is read here, before getData, because setData and the click
        // handlers depend on them.
        SQLiteDataHelper dbHelper = getHelperInternal();
        try
        {
            isScoreEnabled = ConfigUnits.getBoolean(dbHelper, "scoreEnabled");
            useCodeLogin = ConfigUnits.getBoolean(dbHelper, "isUseCodeLogin");
            mediaGalleryEnabled = ConfigUnits.getBoolean(dbHelper, "mediaGalleryEnabled");
            interactiveColor = LFUtils.getInteractiveColor(dbHelper);
            bucketListEnabled = ConfigUnits.getBoolean(dbHelper, "isBucketListButtonEnabled");

            currentUserFromList = getActivity().getIntent().getBooleanExtra(ARG_CURRENT_USER_FROM_LIST, false);
            contactEnabled = ConfigUnits.getBoolean(dbHelper, "usersContactEnabled");
            invitationsEnabled = ConfigUnits.getBoolean(dbHelper, "networkingInvitationsEnabled");

            // When the fragment is recreated, the saved id replaces whatever setUserId set
            // earlier.
            if (savedInstanceState != null) userId = savedInstanceState.getInt(USER_ID_KEY);

            // The Google client is built only when a self user exists; otherwise googleApiClient
            // stays null.
            if (NetworkingUtils.ensureSelfUserExist(dbHelper) != -1)
            {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.server_client_id))
                        .requestEmail()
                        .build();
                // enableAutoManage binds the client's connection to the activity's lifecycle; a
                // failed connection only shows a toast.
                googleApiClient = new GoogleApiClient.Builder(getActivity())
                        .enableAutoManage(getActivity(), new GoogleApiClient.OnConnectionFailedListener()
                        {

                            @Override
                            public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
                            {
                                Toast.makeText(getActivity(), "Not authorized", Toast.LENGTH_LONG).show();
                            }
                        })
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();
            }


            getData();
        } finally
        {
            if (dbHelper != null) OpenHelperManager.releaseHelper();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The favorite buttons exist only after createFavorites, which getData calls for other
        // users' profiles only. The model is reloaded so changes saved elsewhere appear, and the
        // baseline for isFavoriteChanged is reset to the stored value. If the row is gone the
        // method returns early, and the finally block still releases the helper.
        if (this.favoriteAdd != null && this.favoriteRemove != null)
        {
            SQLiteDataHelper dbHelper = getHelperInternal();
            try
            {
                model = dbHelper.getMMUserDAO().queryForId(userId);
                if (model == null) return;
                isFavoriteFromStart = model.isFavorite();
                updateFavoritesButtons();
            } finally
            {
                if (dbHelper != null)
                {
                    releaseHelperInternal();
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clearing the flag makes a still-running diff update skip its view work when it completes
        // after destruction.
        if (task != null) isTaskRun = false;

        if (googleApiClient != null) {
            googleApiClient.stopAutoManage(getActivity());
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The client is stopped here, and only onActivityCreated builds one, so a Google sign-in
        // started after a pause and resume uses the disconnected client.
        if (googleApiClient != null) {
            googleApiClient.stopAutoManage(getActivity());
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keeps the viewed id across recreation; onActivityCreated reads it back.
        outState.putInt(USER_ID_KEY, userId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK is handled; cancelled or failed results for any request code are ignored.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == REQUEST_EDIT)
            {
                getData();
            } else if (requestCode == REQUEST_NETWORKING_LINKEDIN
                    || requestCode == REQUEST_NETWORKING_TWITTER
                    || requestCode == REQUEST_NETWORKING_FACEBOOK
                    || requestCode == REQUEST_NETWORKING_GOOGLE)
            {
                // A linking result without data shows a generic error and starts no task.
                if (data != null)
                {
                    LinkAccountTask linkAccountTask = new LinkAccountTask(getActivity())
                    {
                        @Override
                        protected void onPostExecute(RequestResult requestResult)
                        {
                            super.onPostExecute(requestResult);
                            if (requestResult.getStatus() == RequestResult.Status.OK)
                                getData();
                        }
                    };
                    // The OAuth screens return their token in the "token" extra. For Google this
                    // is replaced below by the ID token from the sign-in result, and the task type
                    // is set only when sign-in succeeds with an account.
                    String accessString = data.getStringExtra("token");
                    // true means link the account; detachAccount uses false on the same task class
                    // to unlink.
                    linkAccountTask.setLinkTo(true);
                    linkAccountTask.setAccessString(accessString);
                    linkAccountTask.setRewrite(rewriteAccount);
                    switch (requestCode)
                    {
                        case REQUEST_NETWORKING_LINKEDIN:
                            linkAccountTask.setTaskType(LinkAccountTask.TaskType.LINKEDIN);
                            break;
                        case REQUEST_NETWORKING_TWITTER:
                            linkAccountTask.setTaskType(LinkAccountTask.TaskType.TWITTER);
                            break;
                        case REQUEST_NETWORKING_FACEBOOK:
                            linkAccountTask.setTaskType(LinkAccountTask.TaskType.FACEBOOK);
                            break;
                        case REQUEST_NETWORKING_GOOGLE:
                            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                            if (result.isSuccess())
                            {
                                GoogleSignInAccount acc = result.getSignInAccount();
                                if (acc != null)
                                {
                                    accessString = acc.getIdToken();
                                    linkAccountTask.setAccessString(accessString);
                                    linkAccountTask.setTaskType(LinkAccountTask.TaskType.GOOGLE);
                                }
                            }
                            break;
                    }
                    linkAccountTask.execute();
                } else
                {
                    CancelableSnackBar.make(getView(), getActivity(), getString(R.string.unknown_error), 0).show();
                }
            }
        }
    }

    /**
     * Any caller may run this again to reload; it returns without action while userId is -1.
     */
    private void getData()
    {
        if (userId != -1)
        {
            SQLiteDataHelper dbHelper = getHelperInternal();
            try
            {
                // Refreshed on each call so the own-profile test below matches the current login.
                currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
                score = dbHelper.getPreparedQueries().getScoreForOneUser(userId, currentUserId);
                // For one's own profile the progress bar is shown and networking users are updated
                // from the server before the profile is drawn, so the local row is current.
                // Favorite buttons are never created on this path.
                if (currentUserId == userId)
                {
                    isTaskRun = true;
                    ((BaseActivity) getActivity()).updateProgressBarVisibility(true);
                    task = new DiffUpdateTask(getActivity(), null, null, DiffUpdateTask.UPDATE_NETWORKING_USERS, false, false)
                    {
                        @Override
                        protected void onPostExecute(UpdateResult updateResult)
                        {
                            super.onPostExecute(updateResult);
                            // Skips the view work when onDestroy has cleared isTaskRun or the
                            // fragment is no longer attached to an activity.
                            if (isTaskRun && NetworkingProfileFragment.this.getActivity() != null)
                            {
                                ((BaseActivity) NetworkingProfileFragment.this.getActivity()).updateProgressBarVisibility(false);
                                setData(currentUserId);
                            }
                        }
                    };
                    task.execute();
                } else
                {
                    // Other users' profiles are drawn at once from the local row and get the
                    // favorite buttons.
                    setData(userId);
                    createFavorites();
                }
            } finally
            {
                if (dbHelper != null)
                {
                    releaseHelperInternal();
                }
            }
        }
    }

    /**
     * The parameter hides the userId field. When the diff update calls this with currentUserId,
     * the two are equal because that path runs only when they match.
     */
    private void setData(int userId)
    {
        boolean currentUser = userId == currentUserId;
        boolean currentUserLoggedIn = currentUserId != -1;

        // Cleared first so repeated calls do not stack duplicate rows. stickyContainer is not
        // cleared here; createFavorites clears it itself.
        itemsContainer.removeAllViews();
        SQLiteDataHelper dbHelper = getHelperInternal();
        try
        {
            model = dbHelper.getMMUserDAO().queryForId(userId);
            // A missing row has two outcomes. For oneself: notifications are unregistered and,
            // only on success, local user data is deleted and the splash screen opens with
            // FLAG_ACTIVITY_CLEAR_TOP. For anyone else: the host activity is marked as removed and
            // finished. Both return before any view is filled.
            if (model == null)
            {
                if (currentUserId == userId)
                {
                    new UnRegisterUserNotifications(getContext(), currentUserId, true, true)
                    {
                        @Override
                        protected void onPostExecute(Boolean aBoolean)
                        {
                            if(aBoolean)
                            {
                                NetworkingUtils.deleteCurrentUserData(getContext(), currentUserId);
                                ((BaseActivity)getContext()).startActivityForResult(new Intent(getContext(), SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),0);
                            }
                        }
                    }.execute();
                } else
                {
                    activity.setResultRemoved();
                    model = null;
                    activity.finish();
                }
                return;
            }

            isFavoriteFromStart = model.isFavorite();

            locationInteractive = model.getLocationId() != null ? model.getLocationId().getTitle() : "";
            location = model.getLocation();
            webSite = model.getWebSite().replaceAll("https?://", "");
            phone = model.getPhone();
            address = model.getAddress();
            about = model.getAbout();

            AsyncImageLoader.displayImage(image, model.getImageId());

            name.setText(model.getCurrentName(true));
            hasEmail = model.isHasEmail();

            company.setText(model.getCompany());
            position.setText(model.getPosition());
            sector.setText(model.getSector());
            expertise.setText(model.getExpertise());
            linkedinUrl = model.getLinkedInUrl();
            twitterUrl = model.getTwitterUrl();
            facebookUrl = model.getFacebookUrl();
            googleUrl = model.getGooglePlusUrl();

            // Each info row's visibility is decided by the text passed in. Only when userId is -1
            // is a fixed non-empty string passed instead of the row's text.
            ViewUtils.setVisible(companyView, userId != -1 ? company.getText().toString() : "setVisible");
            ViewUtils.setVisible(positionView, userId != -1 ? position.getText().toString() : "setVisible");
            ViewUtils.setVisible(sectorView, userId != -1 ? sector.getText().toString() : "setVisible");
            ViewUtils.setVisible(expertiseView, userId != -1 ? expertise.getText().toString() : "setVisible");

            // The about text is measured before it is shown. Max lines are unlimited and the view
            // is INVISIBLE, so it still lays out. After layout the runnable reads the line count.
            // An 8-line text collapses to 5 with a down arrow, or stays expanded if fullInfoOpen.
            // A 3-line text after a longer one hides the arrow and resets fullInfoOpen.
            if (isVisible(about))
            {
                fullInfoView.setMaxLines(Integer.MAX_VALUE);
                fullInfoView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (fullInfoView.getLineCount() > 5)
                        {
                            fullInfoView.setMaxLines(5);
                            fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_black));
                            fullDescriptionArrow.setVisibility(View.VISIBLE);
                            if (fullInfoOpen)
                            {
                                fullInfoView.setMaxLines(Integer.MAX_VALUE);
                                fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_black));
                            }
                        } else if (fullInfoView.getLineCount() != 5 && fullDescriptionArrow.getVisibility() == View.VISIBLE)
                        {
                            fullInfoOpen = false;
                            fullDescriptionArrow.setVisibility(View.GONE);
                        }
                        ((View) fullInfoView.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
                        fullInfoView.setVisibility(View.VISIBLE);
                    }
                });
                // The runnable was posted above, but it runs from the UI queue only after this
                // method returns and the new text has been laid out.
                fullInfoView.setVisibility(View.INVISIBLE);
                fullInfoView.setText(about);
                ViewUtils.setWebUrlPattern(fullInfoView);
                fullInfoView.setLinkTextColor(interactiveColor);
            } else
            {
                fullInfoView.setVisibility(View.GONE);
                fullDescriptionArrow.setVisibility(View.GONE);
            }
            // The score text is always set, but it shows only when scoring is enabled, a user is
            // logged in and the profile is someone else's.
            scoreView.setText(String.format(this.scorePattern, score));
            scoreView.setVisibility(isScoreEnabled && !currentUser && currentUserLoggedIn ? View.VISIBLE : View.GONE);
            // The bucket list appears on others' profiles and on one's own when it was opened from
            // a list.
            if (bucketListEnabled && (!currentUser || currentUserFromList))
                createButton(R.id.bucket_list, R.drawable.bucket_list, getString(R.string.bucket_list), true);
            // Chat is offered on other users' profiles only, and the config flag is read from the
            // database on each redraw.
            if (!currentUser && ConfigUnits.getBoolean(dbHelper, "chatsTabEnabled")){
                createButton(R.id.chat, R.drawable.networking_chats, getString(R.string.networking_profile_chat), true);
            }

            if (invitationsEnabled && currentUserLoggedIn && !currentUser)
                createButton(R.id.invite, R.drawable.invite, getString(R.string.button_invite), true);

            // A fictive location still gets a row, but without a listener and with non-interactive
            // styling.
            final boolean locationIsFictive = model.getLocationId() != null && model.getLocationId().isFictive();

            // One shadowed divider opens the contact block when at least one of its five fields
            // will produce a row.
            if (isVisible(locationInteractive) || isVisible(location) || isVisible(webSite) || isVisible(phone) || isVisible(address))
            {
                addDivider(true);
            }

            // The last argument adds a thin divider after a row only when a later contact row will
            // exist, so the block never ends with a divider. Example: with only website and
            // address present, the website row gets a divider and the address row gets none.
            initDetailsButton(locationInteractive, R.id.location, !locationIsFictive, R.drawable.map, !locationIsFictive ? onClickListener : null,
                    isVisible(location) || isVisible(webSite) || isVisible(phone) || isVisible(address));
            initDetailsButton(location, -1, false, R.drawable.map, null,
                    isVisible(webSite) || isVisible(phone) || isVisible(address));
            initDetailsButton(webSite, R.id.website, true, R.drawable.web, onClickListener,
                    isVisible(phone) || isVisible(address));
            initDetailsButton(phone, R.id.telephone, true, R.drawable.phone, onClickListener,
                    isVisible(address));
            initDetailsButton(address, -1, false, R.drawable.address, null, false);

            // Adds rows for items related to this user below the contact block.
            ViewUtils.createItemRelations(getActivity(), 0, false,
                    userId, 2, 62, inflater, itemsContainer);

            // On one's own profile: edit is always offered. Change password needs all three: not
            // opened from a list, code login off, and a non-empty stored password. The gallery
            // button needs the media gallery flag.
            if (currentUser && currentUserLoggedIn)
            {
                createButton(R.id.edit, R.drawable.person, getString(R.string.networking_profile_edit), true);
                if ((!currentUserFromList) && (!useCodeLogin) && isVisible(LocalConfigUnits.getString(dbHelper, "mbUserPassword")))
                    createButton(R.id.change_password, R.drawable.key, getString(R.string.networking_change_password), false);
                if (mediaGalleryEnabled)
                    createButton(R.id.user_gallery, R.drawable.person, getString(R.string.gallery), false);
            }

            if (currentUser && currentUserLoggedIn)
            {
                if (!currentUserFromList)
                {
                    // When not opened from a list, a "connect" title and one icon per unlinked
                    // network (empty URL) are shown, and tapping one starts linking. If all four
                    // are linked, nothing is added. When opened from a list, the linked networks
                    // show like on a visitor's view.
                    if (!isVisible(twitterUrl) || !isVisible(linkedinUrl) || !isVisible(facebookUrl) || !isVisible(googleUrl))
                    {
                        TextView title = new TextView(getActivity());
                        title.setText(getString(R.string.networking_profile_socials_connect));
                        title.setBackgroundColor(getResources().getColor(R.color.background));
                        title.setTextColor(getResources().getColor(R.color.networking_profile_socials_connect));
                        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
                        title.setPadding(baseMarginHalf * 2, baseMarginHalf * 2, baseMarginHalf * 2, baseMarginHalf);
                        itemsContainer.addView(title);
                        createSocials(true);
                    }
                } else if (isVisible(twitterUrl) || isVisible(linkedinUrl) || isVisible(facebookUrl) || isVisible(googleUrl))
                {
                    addDivider(true);
                    createSocials(false);
                }
                // Copies the LinkedIn id and full name from the networking row into the users
                // table row with id 0, creating or updating it.
                String linkedinId = model.getLinkedInId();
                String linkedinFullName = model.getLinkedInFullName();
                UserModel userModel = dbHelper.getUsersDAO().queryForId(0);
                userModel.setLinkedInId(linkedinId);
                userModel.setLinkedInName(linkedinFullName);
                dbHelper.getUsersDAO().createOrUpdate(userModel);
            } else
            {
                // On others' profiles: linked networks first, then a divider. The email row
                // appears only when the user has an email, and the vCard row always comes last.
                if (isVisible(twitterUrl) || isVisible(linkedinUrl) || isVisible(facebookUrl) || isVisible(googleUrl))
                {
                    addDivider(true);
                    createSocials(false);
                }

                addDivider(true);

                if (hasEmail)
                {
                    initDetailsButton(getString(R.string.send_email, model.getFirstName()), R.id.email, true,
                            R.drawable.email, onClickListener, true);
                }

                initDetailsButton(getString(R.string.send_v_card, model.getFirstName()), R.id.v_card, true,
                        R.drawable.v_card, onClickListener, false);
            }

        } finally
        {
            if (dbHelper != null)
            {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Without a network only a snackbar is shown. Otherwise a dialog lists the profile fields that
     * linking may overwrite. Either answer stores rewriteAccount and starts the login, so the
     * choice only decides whether those fields are replaced.
     */
    private void attachAccount(int selectedAccount)
    {
        if (!Network.isNetworkAvailable(getActivity()))
        {
            CancelableSnackBar.make(getRootView(), getActivity(), getString(R.string.network_unavailable), -1).show();
        } else
        {
            Intent i = new Intent(getActivity(), WebViewOauthActivity.class);
            i.putExtra(ARG_SELECTED_ACCOUNT, selectedAccount);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.mb_rewrite_acc_dialog_title);
            String fields = "";
            // Each editable field is appended with ", " and the last two characters are cut off.
            // Example: first name and company editable gives "A, B, " which becomes "A, B". If no
            // field is editable, fields stays empty.
            StringBuilder fieldsBuilder = new StringBuilder();
            boolean fistNameEditable = NetworkingUtils.isUserFieldEditable(getActivity(), "firstname");
            boolean lastNameEditable = NetworkingUtils.isUserFieldEditable(getActivity(), "lastname");
            boolean companyEditable = NetworkingUtils.isUserFieldEditable(getActivity(), "company");
            boolean positionEditable = NetworkingUtils.isUserFieldEditable(getActivity(), "position");
            if (fistNameEditable)
            {
                fieldsBuilder.append(getString(R.string.mb_rewrite_acc_first_name));
                fieldsBuilder.append(", ");
            }
            if (lastNameEditable)
            {
                fieldsBuilder.append(getString(R.string.mb_rewrite_acc_last_name));
                fieldsBuilder.append(", ");
            }
            if (companyEditable)
            {
                fieldsBuilder.append(getString(R.string.mb_rewrite_acc_company));
                fieldsBuilder.append(", ");
            }
            if (positionEditable)
            {
                fieldsBuilder.append(getString(R.string.mb_rewrite_acc_position));
                fieldsBuilder.append(", ");
            }
            if (fistNameEditable || lastNameEditable || companyEditable || positionEditable)
                fields = fieldsBuilder.toString().substring(0, fieldsBuilder.toString().length() - 2);

            builder.setMessage(getString(R.string.mb_rewrite_acc_dialog_text, fields));
            builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    rewriteAccount = true;
                    startLoginActivity(i, selectedAccount);
                }
            });
            builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    rewriteAccount = false;
                    startLoginActivity(i, selectedAccount);
                }
            });
            builder.show();
        }
    }

    /**
     * Google sign-in starts from this fragment, so its result reaches this fragment's
     * onActivityResult. The other networks start from the hosting activity with the network's
     * request code, so the activity's onActivityResult receives their result.
     */
    private void startLoginActivity(Intent intent, int selectedAccount) {
        if (selectedAccount == REQUEST_NETWORKING_GOOGLE) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            startActivityForResult(signInIntent, REQUEST_NETWORKING_GOOGLE);
        } else {
            getActivity().startActivityForResult(intent, selectedAccount);
        }
    }

    /**
     * Asks to confirm unlinking the chosen network, naming it in the message. OK runs a
     * LinkAccountTask with linkTo false and reloads when the task reports OK. An unknown code
     * leaves the name empty and no task type set.
     */
    private void detachAccount(final int selectedAccount)
    {
        String selectedSocial = "";
        switch (selectedAccount)
        {
            case NetworkingProfileFragment.REQUEST_NETWORKING_LINKEDIN:
                selectedSocial = getString(R.string.share_linkedin);
                break;
            case NetworkingProfileFragment.REQUEST_NETWORKING_TWITTER:
                selectedSocial = getString(R.string.share_twitter);
                break;
            case NetworkingProfileFragment.REQUEST_NETWORKING_FACEBOOK:
                selectedSocial = getString(R.string.share_facebook);
                break;
            case NetworkingProfileFragment.REQUEST_NETWORKING_GOOGLE:
                selectedSocial = getString(R.string.share_google);
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.mb_delete_social_acc_dialog_text, selectedSocial));
        builder.setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                LinkAccountTask linkAccountTask = new LinkAccountTask(getActivity())
                {
                    @Override
                    protected void onPostExecute(RequestResult requestResult)
                    {
                        super.onPostExecute(requestResult);
                        if (requestResult.getStatus() == RequestResult.Status.OK)
                            getData();
                    }
                };
                linkAccountTask.setLinkTo(false);
                switch (selectedAccount)
                {
                    case REQUEST_NETWORKING_LINKEDIN:
                        linkAccountTask.setTaskType(LinkAccountTask.TaskType.LINKEDIN);
                        break;
                    case REQUEST_NETWORKING_TWITTER:
                        linkAccountTask.setTaskType(LinkAccountTask.TaskType.TWITTER);
                        break;
                    case REQUEST_NETWORKING_FACEBOOK:
                        linkAccountTask.setTaskType(LinkAccountTask.TaskType.FACEBOOK);
                        break;
                    case REQUEST_NETWORKING_GOOGLE:
                        linkAccountTask.setTaskType(LinkAccountTask.TaskType.GOOGLE);
                        break;
                }
                linkAccountTask.execute();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Opens the register screen in update mode, filled with the current values. Company and
     * position come from the on-screen text views as CharSequence, the rest from the model. The
     * image id goes under both "logo_id" and "imageId". RESULT_OK returns as REQUEST_EDIT and
     * reloads the profile.
     */
    private void editAcc()
    {
        Intent i = new Intent(getActivity(), NetworkingRegisterActivity.class);
        i.putExtra("update", true);
        i.putExtra("company", company.getText());
        i.putExtra("position", position.getText());
        i.putExtra("logo_id", model.getImageId());
        i.putExtra("first_name", model.getFirstName());
        i.putExtra("last_name", model.getLastName());
        i.putExtra("insertion", model.getInsertion());
        i.putExtra("address", model.getAddress());
        i.putExtra("phone", model.getPhone());
        i.putExtra("website", model.getWebSite());
        i.putExtra("sector", model.getSector());
        i.putExtra("expertise", model.getExpertise());
        i.putExtra("hidden", model.isHidden());
        i.putExtra("about", model.getAbout());
        i.putExtra("imageId", model.getImageId());
        i.putExtra("title", getString(R.string.networking_register_update));
        startActivityForResult(i,REQUEST_EDIT);
    }

    /**
     * Runs a RESET LinkAccountTask and reloads the profile when the task reports OK.
     */
    private void resetAcc() {
        LinkAccountTask linkAccountTask = new LinkAccountTask(getActivity())
        {
            @Override
            protected void onPostExecute(RequestResult requestResult)
            {
                super.onPostExecute(requestResult);

                if (requestResult.getStatus() == RequestResult.Status.OK)
                    getData();
            }
        };
        linkAccountTask.setTaskType(LinkAccountTask.TaskType.RESET);
        linkAccountTask.execute();
    }

    /**
     * Starts from the hosting activity with the viewed user's id and forwards the title extra of
     * the current intent.
     */
    private void startChat() {
        Intent intent = new Intent(getActivity(), NetworkingChatActivity.class);
        intent.putExtra(USER_ID_KEY, userId);
        intent.putExtra("title", getActivity().getIntent().getStringExtra("title"));
        getActivity().startActivityForResult(intent, 0);
    }

    /**
     * invertConditions != isVisible(url) is an exclusive or. With true, icons appear for networks
     * without a URL, to link them. With false, icons appear for networks with a URL, to open them.
     * Icons are always added in the order LinkedIn, Twitter, Facebook, Google.
     */
    private void createSocials(boolean invertConditions)
    {
        LinearLayout container = new LinearLayout(getActivity());
        container.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        container.setBackgroundColor(getResources().getColor(R.color.white));

        if (invertConditions != isVisible(linkedinUrl))
            container.addView(createSocial(R.id.linkedin, R.drawable.ic_details_linkedin));
        if (invertConditions != isVisible(twitterUrl))
            container.addView(createSocial(R.id.twitter, R.drawable.ic_details_twitter));
        if (invertConditions != isVisible(facebookUrl))
            container.addView(createSocial(R.id.facebook, R.drawable.ic_details_facebook));
        if (invertConditions != isVisible(googleUrl))
            container.addView(createSocial(R.id.google, R.drawable.ic_details_google));

        itemsContainer.addView(container);
    }

    /**
     * The id set here is what the shared click listener switches on for the linking or opening
     * behaviour.
     */
    private ImageView createSocial(int id, int drawable)
    {
        ImageView image = new ImageView(getActivity());
        image.setId(id);
        image.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        image.setImageResource(drawable);
        image.setOnClickListener(this.onClickListener);
        return image;
    }

    /**
     * Both buttons share one row with equal weight; updateFavoritesButtons keeps exactly one of
     * them visible. The sticky container is cleared first so repeated getData calls do not stack
     * rows.
     */
    private void createFavorites()
    {
        stickyContainer.removeAllViews();
        LinearLayout container = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

        favoriteAdd = ViewUtils.createFavoriteButton(getActivity(), true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(getActivity(), false, R.string.button_favorite, onClickListener);

        container.addView(favoriteAdd, params);
        container.addView(favoriteRemove, params);

        updateFavoritesButtons();

        stickyContainer.addView(container);
    }

    /**
     * Needs model to be non-null and both buttons created; the visible button reflects the model's
     * current favorite flag.
     */
    private void updateFavoritesButtons()
    {
        this.favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        this.favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
    }

    private void createButton(int id, int drawable, String text, boolean dividerWithShadow)
    {
        // A shadowed divider before the button when dividerWithShadow is true, a plain full-width
        // divider otherwise.
        if (dividerWithShadow)
            addDivider(true);
        else
            itemsContainer.addView(inflater.inflate(R.layout.details_divider_full, itemsContainer, false));

        Button button = new DrawableAlignedButton(getActivity());
        button.setBackgroundResource(R.drawable.networking_button_with_shadow);
        button.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(getActivity(), drawable), null, null, null);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(getActivity(), 2));
        button.setText(text);
        button.setTextColor(getResources().getColor(R.color.black));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        button.setId(id);
        button.setOnClickListener(this.onClickListener);
        itemsContainer.addView(button);
    }

    /**
     * Adds nothing, not even the divider, when the text is null or empty. An id of -1 leaves the
     * layout's own text id. Interactive rows use interactiveColor for text, links and icon tint;
     * other rows use the details colour.
     */
    private void initDetailsButton(String text, int id, boolean interactive, int drawable, View.OnClickListener listener,
                                   boolean addDivider)
    {
        if (!TextUtils.isEmpty(text))
        {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(drawable);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(text);
            if (id != -1) textView.setId(id);
            if (listener != null) textView.setOnClickListener(listener);
            if (interactive)
            {
                textView.setTextColor(interactiveColor);
                textView.setLinkTextColor(interactiveColor);
            } else
            {
                textView.setTextColor(getResources().getColor(R.color.details_button_color));
            }
            // mutate() keeps this tint on this row's icon instead of every icon loaded from the
            // same resource.
            DrawableCompat.setTint(((ImageView) view.findViewById(R.id.icon)).getDrawable().mutate(), interactive ? interactiveColor :
                    getResources().getColor(R.color.details_button_color));
            itemsContainer.addView(view);

            if (addDivider)
                addDivider(false);
        }
    }

    private void addDivider(boolean full)
    {
        // full selects the shadowed full-width divider used between sections; otherwise the thin
        // divider used between rows.
        itemsContainer.addView(inflater.inflate(full ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }

    private boolean isVisible(String value)
    {
        // Null and empty strings both count as not visible.
        return !TextUtils.isEmpty(value);
    }

    /**
     * Set the user id.
     */
    public void setUserId(int userId)
    {
        // Takes effect on the next getData. If the fragment is recreated, onActivityCreated
        // replaces this with the saved id.
        this.userId = userId;
    }

    public void update()
    {
        // Public hook for the host to reload the profile; it follows the same own-profile and
        // other-profile paths as the first load.
        getData();
    }

    public int getHeaderHeight()
    {
        // Returns 0 before the view exists or before the header has been laid out.
        return header != null ? header.getHeight() : 0;
    }

    public boolean isFavoriteChanged()
    {
        // Always true for one's own profile. Otherwise true only when the favorite flag differs
        // from the last loaded baseline. Example: started false and added gives true; added then
        // removed again gives false.
        return (model != null && isFavoriteFromStart != model.isFavorite()) || userId == currentUserId;
    }

}
