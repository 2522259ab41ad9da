/*
 * Shows a dialog that logs the user into the networking backend in one of three ways: email and
 * password, a code sent by email, or a social or registration flow. onCreateView reads config
 * flags from the database to decide which controls are visible and which of the two pages is shown
 * first. Every click goes through one listener that switches on the view id. Email/password and
 * code login run LoginTask, and code login first runs CheckEmailTask to request the code. Social
 * and register flows come back through onActivityResult, and each successful path reports a user
 * id to OnLoginListener and dismisses the dialog.
 */
package be.torlenix.congres.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.NetworkingRegisterActivity;
import be.torlenix.congres.activities.WebViewOauthActivity;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.UserModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.tasks.DiffUpdateTask;
import be.torlenix.congres.tasks.GetNetworkingUserQRCodeTask;
import be.torlenix.congres.tasks.NetworkingSocialLoginTask;
import be.torlenix.congres.tasks.UpdateEventsListTask;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.LocalConfigUnits;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.CustomProgressDialog;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class ExternalLoginDialogFragment extends DialogFragment {

	private boolean bannerWasSet;

	private TextView messageView;
	private TextInputEditText username;
	private TextInputEditText password;
	private Button login;
	private Button cancel2;

	/**
	 * page1 and page2 are swapped by changePage, and only one is visible at a time; page2 is shown
	 * once login_with_account is clicked.
	 */
	private ViewGroup page1;
	private ViewGroup page2;
	private TextView lostPassword;
	private TextView sendNewCOde;
	private Button skipPart2;

	/**
	 * Read from the database in onCreateView and used to tint the buttons, links, password toggle
	 * and edit texts.
	 */
	private int interactiveColor;
	private boolean showSocialsLogin;
	/**
	 * When true, the password field is reused to hold the emailed code, and the social and
	 * register controls stay hidden.
	 */
	private boolean useCodeLogin;
	/**
	 * Set from the CheckEmailTask result; while true, the login button sends the code through
	 * LoginTask instead of asking for a new code; skip_part_2 resets it.
	 */
	private boolean codeLoginVerified = false;

	private GoogleApiClient googleApiClient;
	private OnLoginListener listener;

	/**
	 * Localized text shown when the server answers without a valid id; it stays empty if the
	 * current language is not one of the four handled in onCreateView.
	 */
	private String errorMessage;

	public static ExternalLoginDialogFragment newInstance() {
		ExternalLoginDialogFragment fragment = new ExternalLoginDialogFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * May be left null; every call site checks it before calling onSuccess or onCancel.
	 */
	public void setListener(OnLoginListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view;
		// The helper is released in the finally block, so every ConfigUnits read in this method
		// must stay inside the try.
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(),
				SQLiteDataHelper.class);
		try {
			interactiveColor = LFUtils.getInteractiveColor(dbHelper);
			showSocialsLogin = ConfigUnits.getBoolean(dbHelper, "externalSocialLoginEnabled");
			useCodeLogin = ConfigUnits.getBoolean(dbHelper, "isUseCodeLogin");

			String message="";
			errorMessage ="";

			final String savedLanguage = Settings.get().getString("app_language");
			// Example: with no saved app_language and a device language of "fr", lang is "fr"; if
			// "fr" is in availableLanguages it is kept, otherwise the defaultLanguage config value
			// is used instead.
			String lang = TextUtils.isEmpty(savedLanguage) ? Locale.getDefault().getLanguage() : savedLanguage;
			String realLang = Global.availableLanguages.contains(lang) ? lang : ConfigUnits.getString(dbHelper, "defaultLanguage");
			// Global.currentLanguage is shared state; CheckEmailTask later reads it to build its
			// Accept-Language header.
			Global.currentLanguage = realLang;

			ViewUtils.setDefaultResourceLanguage(getActivity(), realLang);

			// Any language outside these four cases leaves both message and errorMessage as empty
			// strings.
			switch (Global.currentLanguage){
				case "nl":
					errorMessage = ConfigUnits.getString(dbHelper, "externalLoginErrorNL");
					message = ConfigUnits.getString(dbHelper, "externalLoginMessageNL");
					break;
				case "fr":
					errorMessage = ConfigUnits.getString(dbHelper, "externalLoginErrorFR");
					message = ConfigUnits.getString(dbHelper, "externalLoginMessageFR");
					break;
				case "de":
					errorMessage = ConfigUnits.getString(dbHelper, "externalLoginErrorDE");
					message = ConfigUnits.getString(dbHelper, "externalLoginMessageDE");
					break;
				case "en":
					errorMessage = ConfigUnits.getString(dbHelper, "externalLoginErrorEN");
					message = ConfigUnits.getString(dbHelper, "externalLoginMessageEN");
					break;
			}

			view = inflater.inflate(R.layout.dialog_login, container, false);

			messageView = (TextView) view
					.findViewById(R.id.main_login_message);
			messageView.setText(message);

			username = (TextInputEditText) view.findViewById(R.id.username);
			password = (TextInputEditText) view.findViewById(R.id.password);

			TextInputLayout passwordHeader = (TextInputLayout) view	.findViewById(R.id.password_header);
			passwordHeader.setPasswordVisibilityToggleTintList(ColorStateList.valueOf(interactiveColor));

			login = (Button) view.findViewById(R.id.login);
			login.setOnClickListener(onClickListener);
			// Removing the transformation method drops the button's all-caps styling, so the label
			// shows exactly as written.
			login.setTransformationMethod(null);
			login.setTypeface(Typeface.DEFAULT);
			login.setBackgroundColor(interactiveColor);

			Button cancel = (Button) view.findViewById(R.id.cancel);
			cancel.setVisibility(ConfigUnits.getBoolean(dbHelper, "externalSkipButtonEnabled") ? View.VISIBLE : View.GONE);
			cancel.setTransformationMethod(null);
			cancel.setTypeface(Typeface.DEFAULT);
			cancel.setOnClickListener(onClickListener);
			cancel.setTextColor(interactiveColor);

			cancel2 = (Button) view.findViewById(R.id.cancel_2);
			cancel2.setVisibility(ConfigUnits.getBoolean(dbHelper, "externalSkipButtonEnabled") ? View.VISIBLE : View.GONE);
			cancel2.setTransformationMethod(null);
			cancel2.setTypeface(Typeface.DEFAULT);
			cancel2.setOnClickListener(onClickListener);
			cancel2.setTextColor(interactiveColor);

			lostPassword = (TextView) view.findViewById(R.id.main_lost_password);
			// The empty href only gives the text link styling; the click itself is handled by
			// onClickListener, not by following the link.
			lostPassword.setText(Html.fromHtml(String.format("<a href=\"\">%s</a>", getString(R.string.lost_password))));
			lostPassword.setOnClickListener(onClickListener);
			lostPassword.setLinkTextColor(interactiveColor);

			sendNewCOde = (TextView) view.findViewById(R.id.send_new_code);
			sendNewCOde.setText(Html.fromHtml(String.format("<a href=\"\">%s</a>", getString(R.string.main_login_send_new_code))));
			sendNewCOde.setOnClickListener(onClickListener);
			sendNewCOde.setLinkTextColor(interactiveColor);

			// The parent of the socials view is what becomes visible, and the four provider
			// buttons are wired only in this case.
			if (showSocialsLogin && !useCodeLogin) {
				View socials = (View) view.findViewById(R.id.socials).getParent();
				socials.setVisibility(View.VISIBLE);
				view.findViewById(R.id.linkedin).setOnClickListener(onClickListener);
				view.findViewById(R.id.twitter).setOnClickListener(onClickListener);
				view.findViewById(R.id.facebook).setOnClickListener(onClickListener);
				view.findViewById(R.id.google).setOnClickListener(onClickListener);
			}

			Button register = (Button) view.findViewById(R.id.register);
			register.setTransformationMethod(null);
			register.setTypeface(Typeface.DEFAULT);
			// Register needs both code login off and the register flag on.
			register.setVisibility(!useCodeLogin && ConfigUnits.getBoolean(dbHelper, "externalRegisterButtonEnabled") ? View.VISIBLE : View.GONE);
			register.setOnClickListener(onClickListener);
			register.setBackgroundColor(interactiveColor);

			skipPart2 = (Button) view.findViewById(R.id.skip_part_2);
			skipPart2.setTransformationMethod(null);
			skipPart2.setTypeface(Typeface.DEFAULT);
			skipPart2.setOnClickListener(onClickListener);
			skipPart2.setTextColor(interactiveColor);

			Button loginWithAccount = (Button) view.findViewById(R.id.login_with_account);
			loginWithAccount.setTransformationMethod(null);
			loginWithAccount.setTypeface(Typeface.DEFAULT);
			loginWithAccount.setOnClickListener(onClickListener);
			loginWithAccount.setBackgroundColor(interactiveColor);

			page1 = (ViewGroup) view.findViewById(R.id.page_1);
			page2 = (ViewGroup) view.findViewById(R.id.page_2);

			// In code mode the password field is hidden and relabeled as the code field, and
			// performClick runs changePage(false) so the email form on page2 shows right away with
			// a "send" button.
			if (useCodeLogin) {
				((TextInputLayout) view.findViewById(R.id.password_header)).setHint(getString(R.string.main_login_code));
				((View) password.getParent()).setVisibility(View.GONE);
				loginWithAccount.performClick();
				skipPart2.setVisibility(View.GONE);
				lostPassword.setVisibility(View.GONE);
				login.setText(getString(R.string.send));
			} else
				if (!ConfigUnits.getBoolean(dbHelper, "externalRegisterButtonEnabled") && !showSocialsLogin) {
					loginWithAccount.performClick();
					skipPart2.setVisibility(View.GONE);
				}

		} finally {
			if (dbHelper != null)
				OpenHelperManager.releaseHelper();
		}

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// googleApiClient is only built in onActivityCreated, so the null check covers teardown
		// before that point; auto-management is stopped for the host activity before
		// disconnecting.
		if (googleApiClient != null) {
			googleApiClient.stopAutoManage(getActivity());
			googleApiClient.disconnect();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (googleApiClient != null) {
			googleApiClient.stopAutoManage(getActivity());
			googleApiClient.disconnect();
		}
	}

	/**
	 * Removes the window title so only the inflated layout shows.
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// An ID token is requested for the server client id so the backend can verify the Google
		// account in NetworkingSocialLoginTask.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
				GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(getString(R.string.server_client_id))
				.requestEmail().build();

		googleApiClient = new GoogleApiClient.Builder(getActivity())
				.enableAutoManage(getActivity(),
						new GoogleApiClient.OnConnectionFailedListener() {
							@Override
							public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
								CancelableSnackBar.make(getView(), getActivity(), getString(R.string.unknown_error), Snackbar.LENGTH_LONG).show();
							}
						}).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();

		(getActivity()).getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// This must run after onCreateView, which assigns username and password; the keys match
		// those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			username.setText(savedInstanceState.getString("username"));
			password.setText(savedInstanceState.getString("password"));
		}

		ViewUtils.initEditText(username, interactiveColor);
		ViewUtils.initEditText(password, interactiveColor);

		// One animation instance is shared by the message, page1 and the second cancel button so
		// they animate together.
		Animation anim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.login_text);
		messageView.startAnimation(anim);
		page1.startAnimation(anim);
		cancel2.startAnimation(anim);
	}

	/**
	 * Stores the typed email and password (or code) so onActivityCreated can refill them after
	 * re-creation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("username", username.getText().toString());
		outState.putString("password", password.getText().toString());
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		FragmentTransaction transaction = manager.beginTransaction();
		this.show(transaction, tag);
	}

	/**
	 * The fragment is added into the activity's content view with an open transition and a back
	 * stack entry, and commitAllowingStateLoss lets it be shown even after state has been saved;
	 * the back stack id is returned.
	 */
	@Override
	public int show(FragmentTransaction transaction, String tag) {
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		return transaction.add(android.R.id.content, this, tag).addToBackStack(null).commitAllowingStateLoss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A null Intent gives a null token; the social task still starts when the result code is
		// OK.
		String token = data == null ? null : data.getStringExtra("token");
		switch (requestCode) {
			case 10111: // LinkedIn
				if (resultCode == Activity.RESULT_OK) {
					new NetworkingSocialLoginTask(getActivity(),
							1, token) {
						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							processSuccessfulSocialOrRegisterLogin(result);
						}
					}.execute();
				}
				break;
			case 10176: // register
				// Registration needs no token; an OK result alone counts as a successful login.
				processSuccessfulSocialOrRegisterLogin(resultCode == Activity.RESULT_OK);
				break;
			case 10222: // Twitter
				if (resultCode == Activity.RESULT_OK) {
					new NetworkingSocialLoginTask(getActivity(),
							2, token) {
						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							processSuccessfulSocialOrRegisterLogin(result);
						}
					}.execute();
				}
				break;
			case 10333: // Facebook
				if (resultCode == Activity.RESULT_OK) {
					new NetworkingSocialLoginTask(getActivity(),
							3, token) {
						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							processSuccessfulSocialOrRegisterLogin(result);
						}
					}.execute();
				}
				break;
			case 10444: // Google
				// Google returns its own result object; the account's ID token replaces the extras
				// token before the social login task runs.
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				if (result.isSuccess()) {
					GoogleSignInAccount account = result.getSignInAccount();
					if (account != null) {
						token = account.getIdToken();
						new NetworkingSocialLoginTask(getActivity(), 4, token) {
							@Override
							protected void onPostExecute(Boolean result) {
								super.onPostExecute(result);
								processSuccessfulSocialOrRegisterLogin(result);
							}
						}.execute();
					}
				} else
					CancelableSnackBar.make(getView(), getActivity(), getString(R.string.unknown_error), Snackbar.LENGTH_LONG).show();
				break;
		}
	}

	/**
	 * A false result does nothing, so the dialog stays open. On true, the id passed to the
	 * listener comes from ensureSelfUserExist before the keyboard is hidden and the dialog closes.
	 */
	private void processSuccessfulSocialOrRegisterLogin(boolean result) {
		if (result) {
			if (listener != null) {
				SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
				try {
					listener.onSuccess(NetworkingUtils.ensureSelfUserExist(dbHelper));
				} finally {
					if (dbHelper != null)
						OpenHelperManager.releaseHelper();
				}
			}
			ViewUtils.hideSoftKeyboard(getActivity());
			dismiss();
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.linkedin:
					attachAccount(10111);
					break;
				case R.id.twitter:
					attachAccount(10222);
					break;
				case R.id.facebook:
					attachAccount(10333);
					break;
				case R.id.google:
					// Unlike the other providers, Google sign-in is started from this fragment
					// with the client built in onActivityCreated.
					if (Network.isNetworkAvailable(getActivity())) {
						Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
						startActivityForResult(signInIntent, 10444);
					} else {
						CancelableSnackBar.make(getView(), getActivity(), R.string.network_unavailable, Snackbar.LENGTH_LONG).show();
					}
					break;
				// Both cancel buttons behave the same: notify the listener, hide the keyboard and
				// dismiss.
				case R.id.cancel:
					if (ExternalLoginDialogFragment.this.listener != null)
						ExternalLoginDialogFragment.this.listener.onCancel();
					ViewUtils.hideSoftKeyboard(getActivity());
					dismiss();
					break;
				case R.id.cancel_2:
					if (ExternalLoginDialogFragment.this.listener != null)
						ExternalLoginDialogFragment.this.listener.onCancel();
					ViewUtils.hideSoftKeyboard(getActivity());
					dismiss();
					break;
				case R.id.register:
					startActivityForResult(new Intent(getActivity(),
							NetworkingRegisterActivity.class).putExtra("title", getActivity().getString(R.string.networking_login_register_button)),
							10176);
					break;
				case R.id.login_with_account:
					changePage(false);
					break;
				case R.id.login:
					// Code login is a two-step flow: the first press with an email runs
					// CheckEmailTask to request a code, and after success the next press calls
					// login with the email and the code typed in the password field.
					if (useCodeLogin) {
						if (codeLoginVerified) {
							login();
							return;
						}
						// An empty email stops here with an error and never reaches the network.
						if (TextUtils.isEmpty(username.getText().toString())) {
							CancelableSnackBar.make(getView(), getActivity(), R.string.error_no_email, Snackbar.LENGTH_LONG).show();
							return;
						}
						if (Network.isNetworkAvailable(getActivity()))
							new CheckEmailTask().execute(username.getText().toString());
						else
							CancelableSnackBar.make(getView(), getActivity(), R.string.network_unavailable, Snackbar.LENGTH_LONG).show();
					} else
						login();
					break;
				case R.id.skip_part_2:
					ViewUtils.hideSoftKeyboard(getActivity());
					// In code mode this returns to the email step instead of switching pages,
					// undoing what CheckEmailTask's success showed.
					if (useCodeLogin) {
						codeLoginVerified = false;
						((View) username.getParent()).setVisibility(View.VISIBLE);
						((View) password.getParent()).setVisibility(View.GONE);
						sendNewCOde.setVisibility(View.GONE);
						skipPart2.setVisibility(View.GONE);
						login.setText(getString(R.string.send));
					} else
						changePage(true);
					break;
				case R.id.main_lost_password:
					LostPasswordDialogFragment dialog = new LostPasswordDialogFragment();
					dialog.show(getActivity().getSupportFragmentManager(), "LOST_PASSWORD_DIALOG");
					break;
				// Requests another code for the email already entered, with the same network check
				// as the first request.
				case R.id.send_new_code:
					if (Network.isNetworkAvailable(getActivity()))
						new CheckEmailTask().execute(username.getText().toString());
					else
						CancelableSnackBar.make(getView(), getActivity(), R.string.network_unavailable, Snackbar.LENGTH_LONG).show();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * The request code also serves as the "selected_account" extra, and the activity, not the
	 * fragment, starts WebViewOauthActivity.
	 */
	private void attachAccount(int request) {
		if (Network.isNetworkAvailable(getActivity())) {
			Intent intent = new Intent(getActivity(), WebViewOauthActivity.class);
			intent.putExtra("selected_account", request);
			getActivity().startActivityForResult(intent, request);
		} else
			CancelableSnackBar.make(getView(), getActivity(), R.string.network_unavailable, Snackbar.LENGTH_LONG).show();
	}

	/**
	 * The password field carries either the password or the emailed code; the stored GCM
	 * registration id goes along as the device id.
	 */
	private void login() {
		InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(username.getWindowToken(), 0);
		new LoginTask().execute(username.getText().toString(),
				password.getText().toString(),
				Settings.get().getString("GCM regId"));
	}

	/**
	 * first=true shows page1 and, when the skip button is enabled, cancel2; first=false shows
	 * page2 and hides cancel2.
	 */
	private void changePage(boolean first) {

		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(),
				SQLiteDataHelper.class);

		try {
			if (ConfigUnits.getBoolean(dbHelper, "externalSkipButtonEnabled"))
				cancel2.setVisibility(first ? View.VISIBLE : View.GONE);
		} finally {
			if (dbHelper != null)
				OpenHelperManager.releaseHelper();
		}

		page2.setVisibility(first ? View.GONE : View.VISIBLE);
		page1.setVisibility(first ? View.VISIBLE : View.GONE);
	}

	/**
	 * Posts the credentials and returns null on any exception, a negative value when the response
	 * carries no usable id, or the user id on success.
	 */
	private class LoginTask extends AsyncTask<String, Void, Integer> {
		private CustomProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new CustomProgressDialog(getActivity());
			dialog.setCancelable(false);
		}

		@Override
		protected Integer doInBackground(String... params) {
			Integer result = null;
			SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
			try {
				HashMap<String, String> httpHeaders = new HashMap<>();
				// Request headers
				httpHeaders.put("Accept", "json");
				httpHeaders.put("Content-Type", "application/json");
				httpHeaders.put("EO-Event-Code", String.valueOf("394"));
				httpHeaders.put("User-Token", NetworkingUtils.getUserToken());

				NetworkRequest request = new NetworkRequest(ApiUrls.get(dbHelper, "meetandmatchsecure.svc/login"), null, NetworkRequest.Method.POST,httpHeaders);
				String data = new JSONObject()
						.put("email", params[0])
						.put("password", params[1])
						.put("deviceId", String.valueOf(params[2]))
						.toString();
				request.setData(data);

				NetworkResponse response = Network.doRequest(request);

				String myErrorString = response.readResponse();

				JSONObject jResponse = new JSONObject(myErrorString);

				// optInt falls back to -1 when "id" is missing or not a number, and onPostExecute
				// treats any negative value as rejected credentials.
				result = jResponse.optInt("id", -1);
				if (result >= 0) {

					// The login response is wrapped as a diff with one updated record, for example
					// {"id":5} becomes {"updated": [{"fields": {"id":5}}], "deleted": []}, which
					// is the shape fetchNetworkingUsers reads.
					data = String.format("{\"updated\": [{\"fields\": %s}], \"deleted\": []}", jResponse);

					// The local self user is always stored under row id 0; it is created on first
					// login and only its userID changes afterwards.
					UserModel user = dbHelper.getUsersDAO().queryForId(0);
					if (user == null) {
						user = new UserModel();
						user.setId(0);
					}

					user.setUserID(String.valueOf(result));
					dbHelper.getUsersDAO().createOrUpdate(user);

					DiffUpdateTask.fetchNetworkingUsers(getContext(), dbHelper, new JSONObject(data), false);
					LocalConfigUnits.saveToConfig(dbHelper,
							"mbUserPassword",
							params[1]);

					// The QR code and event list tasks are started from the background thread once
					// the user row and config are written.
					new GetNetworkingUserQRCodeTask(getActivity()).safeExecute(user);
					(new UpdateEventsListTask(getActivity(), false)).execute();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			} finally {
				if (dbHelper != null)
					OpenHelperManager.releaseHelper();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer userId) {
			dialog.dismiss();
			if (userId == null)
				CancelableSnackBar.make(getView(), getActivity(), R.string.networking_login_error, Snackbar.LENGTH_LONG).show();
			else if (userId >= 0) {
				if (listener != null)
					listener.onSuccess(userId);
				ViewUtils.hideSoftKeyboard(getActivity());
				dismiss();
			} else
				CancelableSnackBar.make(getView(), getActivity(), errorMessage, Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the backend to generate a login code for an email; only an HTTP status from 200 to 299
	 * counts as success.
	 */
	private class CheckEmailTask extends AsyncTask<String, Void, Boolean> {
		private CustomProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new CustomProgressDialog(getActivity());
			dialog.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);

			try {
				HashMap<String, String> httpHeaders = new HashMap<>();
				httpHeaders.put("Accept", "json");
				httpHeaders.put("Content-Type", "application/json");

				httpHeaders.put("EO-Event-Code", String.valueOf("394"));
				httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

				NetworkRequest request = new NetworkRequest(ApiUrls.get(dbHelper, "meetandmatch.svc/users/code/generation"), null, NetworkRequest.Method.POST,httpHeaders);
				String data = new JSONObject().put("email", params[0]).toString();
				request.setData(data);

				NetworkResponse response = Network.doRequest(request);
				int resultCode = response.getResponseCode();

				result = resultCode >= 200 && resultCode < 300 ;

				// Failures are reported from the background thread through runOnUiThread, so
				// onPostExecute only has to switch the form.
				if (!result)
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CancelableSnackBar.make(getView(), getActivity(), R.string.error_no_email, Snackbar.LENGTH_LONG).show();
						}
					});

			} catch (Exception e) {
				e.printStackTrace();
				result = false;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CancelableSnackBar.make(getView(), getActivity(), getString(R.string.unknown_error), Snackbar.LENGTH_LONG).show();
					}
				});
			} finally {
				if (dbHelper != null)
					OpenHelperManager.releaseHelper();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			codeLoginVerified = result;
			((View) username.getParent()).setVisibility(result ? View.GONE : View.VISIBLE);
			((View) password.getParent()).setVisibility(result ? View.VISIBLE : View.GONE);
			sendNewCOde.setVisibility(result ? View.VISIBLE : View.GONE);
			skipPart2.setVisibility(result ? View.VISIBLE : View.GONE);
			login.setText(getString(result ? R.string.main_login_ok : R.string.send));
		}
	}

	/**
	 * onSuccess receives the logged-in user id; onCancel is called by either cancel button.
	 */
	public interface OnLoginListener {
		void onSuccess(int newUID);

		void onCancel();
	}

}
