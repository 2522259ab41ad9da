/*
 * Decides off the UI thread whether a module can be opened, then opens it, shows a login dialog or
 * reports an error through four abstract callbacks that subclasses supply. Public modules are
 * checked first; otherwise a non-empty external login URL selects external mode, and if that URL
 * is empty, local password mode applies. doInBackground stores the module type, title and user id
 * in fields that onPostExecute and the dialog listeners read later. The context must be a
 * BaseActivity so the dialogs can be shown.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.text.TextUtils;

import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.ExternalLoginDialogFragment;
import be.torlenix.congres.fragments.LocalLoginDialogFragment;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public abstract class CheckExtLoginForModulesTask
	extends AsyncTaskCompat<Integer, Void, GoToModuleCheckResult> {

	private Context mContext;

	private int mActType;

	private String mTitle;

	private int currentUserId;

	public CheckExtLoginForModulesTask(Context context) {
		mContext = context;
	}

	@Override
	protected final void onPreExecute() {
	}

	@Override
	protected final void onProgressUpdate(Void... values) {
	}

	@Override
	protected final GoToModuleCheckResult doInBackground(Integer... params) {
		// Only params[0], the module type, is read; executing with no argument throws here, before
		// the try, so that case never becomes ERROR.
		mActType = params[0];
		SQLiteDataHelper down = OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);
		try {
			mTitle = LFUtils.getTitle(mActType, down);
			try {
				currentUserId = NetworkingUtils.ensureSelfUserExist(down);
			} catch (NumberFormatException e) {
				// A user id that cannot be parsed becomes -1 instead of failing the whole check.
				currentUserId = -1;
			}
			
			// Module types 1 and 66 are always accessible
			boolean isPublic = LFUtils.isModulePublic(mActType, down)
					|| (mActType == 1) || (mActType == 66);
			if(isPublic) {
				return GoToModuleCheckResult.PUBLIC;
			} else {
				// Whenever this lookup gives a non-empty URL, only the stored externallyLoggedIn
				// flag decides the result, and the local password is ignored.
				if (!TextUtils.isEmpty(ApiUrls.get(down, "meetandmatchsecure.svc/login"))) {  //show external mode
					
					if (Settings.get().getBoolean("externallyLoggedIn")) {
						return GoToModuleCheckResult.LOGGED_IN;
					} else {
						return GoToModuleCheckResult.NEED_EXTERNAL_LOGIN;
					}
					
				} else {  //Local mode - if there's a password set in config.
					
					// A login is needed only when appPassword is non-empty and loggedIn is false;
					// with no password every user gets LOGGED_IN.
					boolean needPassword = !TextUtils.isEmpty(ConfigUnits.getString(down, "appPassword"));
					if (needPassword && !Settings.get().getBoolean("loggedIn")) {
						return GoToModuleCheckResult.NEED_LOCAL_LOGIN;
					} else {
						return GoToModuleCheckResult.LOGGED_IN;
					}
					
				}
			}
		} catch(Exception e) {
			// Any exception, including one from the title or public lookup, becomes ERROR, and the
			// finally block still releases the helper.
			return GoToModuleCheckResult.ERROR;
		} finally {
			if(down != null) OpenHelperManager.releaseHelper();
		}
	}

	@Override
	protected final void onPostExecute(GoToModuleCheckResult mode) {
		switch(mode) {
			case NEED_EXTERNAL_LOGIN:
				showExternalLoginDialog();
				break;
			case NEED_LOCAL_LOGIN:
				showLocalLoginDialog(false);
				break;
			case PUBLIC:
			case LOGGED_IN:
				// PUBLIC and LOGGED_IN both open the module with the user id captured in the
				// background.
				onGoToModule(currentUserId, mActType, mTitle);
				break;
			case ERROR:
				onCheckError();
				break;
		}
	}

	/**
	 * Both cancel overloads end in onUserCancelLogin, so subclasses see one cancel path.
	 */
	@Override
	protected final void onCancelled(GoToModuleCheckResult goToModuleCheckResult) {
		onUserCancelLogin();
	}

	@Override
	protected final void onCancelled() {
		onUserCancelLogin();
	}

	// Login

	private void showExternalLoginDialog() {
		ExternalLoginDialogFragment f = ExternalLoginDialogFragment.newInstance();
		f.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
			@Override
			public void onSuccess(int userId) {
				// The flag is persisted, so the next check returns LOGGED_IN without a dialog.
				Settings.get().putBoolean("externallyLoggedIn", true);
				onGoToModule(userId, mActType, mTitle);
			}

			@Override
			public void onCancel() {
				onUserCancelLogin();
			}
		});
		// Casts mContext, which throws ClassCastException if the task was built with a context
		// that is not a BaseActivity.
		f.show(((BaseActivity)mContext).getSupportFragmentManager(), "LOGIN_DIALOG");
		// Runs as soon as the dialog is requested, before the user acts on it.
		onLoginDialogShown();
	}

	private void showLocalLoginDialog(boolean showErrorMessage) {
		LocalLoginDialogFragment f = LocalLoginDialogFragment.newInstance(showErrorMessage);
		f.setListener(new LocalLoginDialogFragment.OnLoginListener() {
			@Override
			public void onSuccess() {
				Settings.get().putBoolean("loggedIn", true);
				// Local login always passes -1 as the user id rather than currentUserId.
				onGoToModule(-1, mActType, mTitle);
			}

			@Override
			public void onFailure() {
				// Each failed attempt opens a new dialog that shows the error message, until a
				// success or a cancel.
				showLocalLoginDialog(true);
			}

			@Override
			public void onCancel() {
				onUserCancelLogin();
			}
		});
		f.show(((BaseActivity)mContext).getSupportFragmentManager(), "LOGIN_DIALOG");
		onLoginDialogShown();
	}

	// Callbacks

	protected abstract void onLoginDialogShown();

	protected abstract void onUserCancelLogin();

	protected abstract void onGoToModule(int userId, int actType, String title);

	protected abstract void onCheckError();

}
