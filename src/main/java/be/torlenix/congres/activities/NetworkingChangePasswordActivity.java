/*
 * Lets a networking user change their password. onCreate reads the stored password and the accent
 * colour from local config. The save button checks connectivity, validates the three fields on the
 * device, then sends the old and new passwords to the server with ChangePasswordTask. Only an OK
 * response saves the new password under "mbUserPassword" and leaves the screen. Validation stops
 * at the first rule that fails, so just one field shows an error and gets focus with the keyboard.
 */
package be.torlenix.congres.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.RequestResult;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.ChangePasswordTask;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.LocalConfigUnits;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.CustomProgressDialog;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class NetworkingChangePasswordActivity extends BaseActivity {

	private TextInputEditText oldPassword;
	private TextInputEditText newPassword;
	private TextInputEditText configPassword;
	private String currentOldPassword;
	private int interactiveColor;
	private InputMethodManager inputMethodManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");
		SQLiteDataHelper databaseHelper = getHelperInternal(this);
		try {
			if (TextUtils.isEmpty(title)) {
				title = LFUtils.getTitle(64, databaseHelper);
			}
			setTitle(title);
			// checkFields compares the typed old password with this stored value, so a wrong old
			// password is rejected before any network call.
			currentOldPassword = LocalConfigUnits.getString(databaseHelper, "mbUserPassword");
			interactiveColor = LFUtils.getInteractiveColor(databaseHelper);
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		oldPassword = (TextInputEditText) findViewById(R.id.old_password);
		newPassword = (TextInputEditText) findViewById(R.id.new_password);
		configPassword = (TextInputEditText) findViewById(R.id.confirm_password);
		inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);

		Button savePassword = (Button) findViewById(R.id.save_password);
		savePassword.setOnClickListener(onClickListener);
		// With no transformation method, the button label shows exactly as written, not
		// transformed as the button style might otherwise render it.
		savePassword.setTransformationMethod(null);
		savePassword.setTypeface(Typeface.DEFAULT);

		ViewUtils.initEditText(oldPassword, interactiveColor);
		ViewUtils.initEditText(newPassword, interactiveColor);
		ViewUtils.initEditText(configPassword, interactiveColor);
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

	@Override
	public boolean isCrossNavigationProhibited() {
		return true;
	}

	@Override
	public int getContentViewId() {
		return R.layout.networking_change_password_activity;
	}

	@Override
	public boolean hideKeyboard() {
		return false;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without a network the user only sees a snackbar, and no validation or request takes
			// place.
			if (!Network.isNetworkAvailable(NetworkingChangePasswordActivity.this)) {
				CancelableSnackBar cancelableSnackBar = CancelableSnackBar.make(NetworkingChangePasswordActivity.this.getView(), NetworkingChangePasswordActivity.this, R.string.network_unavailable, 0);
				cancelableSnackBar.show();
			} else {
				if (NetworkingChangePasswordActivity.this.checkFields()) {
					final CustomProgressDialog progress = new CustomProgressDialog(NetworkingChangePasswordActivity.this);
					progress.setCancelable(false);
					SQLiteDataHelper databaseHelper = NetworkingChangePasswordActivity.this.getHelperInternal(NetworkingChangePasswordActivity.this);
					try {
						// The user id and the endpoint URL are read before the helper is released
						// in finally. That release runs right after execute, while the request is
						// still in progress.
						int currentuserId = NetworkingUtils.ensureSelfUserExist(databaseHelper);
						new ChangePasswordTask(NetworkingChangePasswordActivity.this, ApiUrls.get(databaseHelper, "meetandmatch.svc/users/{id}/password/update"), oldPassword.getText().toString(),
								newPassword.getText().toString(), currentuserId) {
							@Override
							protected void onPostExecute(RequestResult result) {
								super.onPostExecute(result);
								progress.dismiss();
								// Any status other than OK only dismisses the dialog and leaves
								// the stored password and the screen as they are.
								if (result.getStatus() == RequestResult.Status.OK) {
									CancelableSnackBar cancelableSnackBar = CancelableSnackBar.make(NetworkingChangePasswordActivity.this.getView(), NetworkingChangePasswordActivity.this, getString(R.string.networking_password_change_success), 0);
									cancelableSnackBar.show();
									SQLiteDataHelper databaseHelper = NetworkingChangePasswordActivity.this.getHelperInternal(NetworkingChangePasswordActivity.this);
									try {
										// The new password is saved locally so that the next
										// change compares against it in checkFields.
										LocalConfigUnits.saveToConfig(databaseHelper, "mbUserPassword", newPassword.getText().toString());
									} finally {
										if (databaseHelper != null) {
											OpenHelperManager.releaseHelper();
										}
									}
									onBackPressed();
								}
							}
						}.execute();
					} finally {
						if (databaseHelper != null) {
							NetworkingChangePasswordActivity.this.releaseHelperInternal();
						}
					}

				}

			}
		}
	};

	/**
	 * Clears earlier errors, then checks the rules in a fixed order. Each edit text's grandparent
	 * must be a TextInputLayout, or the casts here and in showError throw.
	 */
	private boolean checkFields() {
		((TextInputLayout) oldPassword.getParent().getParent()).setErrorEnabled(false);
		((TextInputLayout) newPassword.getParent().getParent()).setErrorEnabled(false);
		((TextInputLayout) configPassword.getParent().getParent()).setErrorEnabled(false);
		if (TextUtils.isEmpty(oldPassword.getText().toString())) {
			showError(oldPassword, R.string.send_email_error_empty_field);
			return false;
		}
		if (!currentOldPassword.equals(oldPassword.getText().toString())) {
			showError(oldPassword, R.string.networking_incorrect_old_password);
			return false;
		}
		String password = newPassword.getText().toString();
		// A short entry such as "Abc1" (length 4) fails here, before any of the pattern checks
		// run.
		if (password.length() < 8) {
			showError(newPassword, R.string.networking_error_at_list_8_symbols);
			return false;
		}
		if (!ViewUtils.CAPITAL_LETTERS_PATTERN.matcher(password).find()) {
			showError(newPassword, R.string.networking_error_1_capital_letter);
			return false;
		}
		if (!ViewUtils.SMALL_LETTERS_PATTERN.matcher(password).find()) {
			showError(newPassword, R.string.networking_error_1_small_letter);
			return false;
		}
		if (!ViewUtils.DIGITS_PATTERN.matcher(password).find()) {
			showError(newPassword, R.string.networking_error_1_digit);
			return false;
		}
		int count = password.length();
		// A password that passes the earlier checks, such as "Abcdef1!", is still rejected here
		// because '!' is neither a letter nor a digit.
		for (int i = 0; i < count; i++) {
			if (!Character.isLetterOrDigit(password.charAt(i))) {
				showError(newPassword, R.string.networking_error_only_digit_or_letters);
				return false;
			}
		}
		if (!newPassword.getText().toString().equals(configPassword.getText().toString())) {
			showError(configPassword, R.string.networking_passwords_are_different);
			return false;
		}
		// This check runs only after the confirmation matches, so an entry equal to the old
		// password is reported on the new-password field.
		if (oldPassword.getText().toString().equals(newPassword.getText().toString())) {
			showError(newPassword, R.string.networking_error_passwords_match);
			return false;
		}
		return true;
	}

	/**
	 * Shows the message on the field's TextInputLayout, moves focus to the field and opens the
	 * soft keyboard so the user can correct it at once.
	 */
	private void showError(EditText editText, int resId) {
		TextInputLayout til = (TextInputLayout) editText.getParent().getParent();
		til.setError(getString(resId));
		editText.requestFocus();
		inputMethodManager.showSoftInput(editText, 0);

	}
}
