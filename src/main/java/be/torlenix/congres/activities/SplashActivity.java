/*
 * Startup screen that prepares data, runs optional login dialogs and then opens MainActivity. On a
 * database-initialization start it deletes the stored database and image folder, then chains a
 * data update, a decor fetch and a public-events fetch straight to the main screen. Otherwise it
 * makes sure a messaging registration id is stored when Play services are present, waits one
 * second, runs a diff update and sends per-version statistics. It then walks the login chain:
 * local password, external login, decor fetch, MainActivity. A login dialog requested while the
 * activity is paused is deferred and requested again in onResume.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.ExternalLoginDialogFragment;
import be.torlenix.congres.fragments.LocalLoginDialogFragment;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.notifications.FavoritesSendService;
import be.torlenix.congres.service.UploadSuggestAndSwipeService;
import be.torlenix.congres.tasks.DiffUpdateTask;
import be.torlenix.congres.tasks.GetDecorTask;
import be.torlenix.congres.tasks.GetPublicEventsTask;
import be.torlenix.congres.tasks.StatisticTask;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.FilesUtils;
import be.torlenix.congres.utils.ImageUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.List;
import java.util.Map;

public class SplashActivity extends AppCompatActivity
{
	
	/**
	 * Request code for the Play services error dialog.
	 */
	private final int REQUEST_PLAY_SERVICES = 9000;
	
	private GoogleCloudMessaging mGcm;
	
	/**
	 * True between onResume and onPause; dialogs are shown only while true, and localLoginPaused
	 * records that one was deferred.
	 */
	private boolean isActive = false;
	private boolean localLoginPaused = false;
	
	private boolean openEvent = false;
	
	private class GcmRegistrationTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean success = false;
			try
			{
				// The instance may already exist from onCreate; otherwise it is created here on
				// the background thread.
				if(mGcm==null)
					mGcm = GoogleCloudMessaging.getInstance(SplashActivity.this);
				String regId = mGcm.register("YOUR_GCM_SENDER_ID");
				// Storing the id lets later starts skip registration.
				Settings.get().putString("GCM regId", regId);
				success = true;
			} catch(Exception e)
			{
				// Any failure leaves success false.
				e.printStackTrace();
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean aBoolean)
		{
			// The result is ignored; startup continues after the same one-second delay either way.
			new Handler().postDelayed(splashDelayedRunnable, 1000);
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		openEvent = getIntent().getBooleanExtra(ARG_OPEN_EVENT, false);
		
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// Opaque black status bar.
			window.setStatusBarColor(0xFF000000);
		}
		
		setContentView(R.layout.splash_activity);
		
		ImageUtils.init(this);
		AsyncImageLoader.init(this);
		
		sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(
				getApplicationContext(), "ACTION_APPLICATION_WAS_STARTED")));
		
		// The initialization path skips messaging registration, statistics and both login dialogs.
		if(Global.isDBInitialization)
		{
			initDBAndRun();
		}else
		{
			// When checkPlayServices fails, it has already shown a recovery dialog or called
			// finish, and the delayed startup is still posted.
			if(checkPlayServices())
			{
				mGcm = GoogleCloudMessaging.getInstance(this);
				String regId = Settings.get().getString("GCM regId");
				// An already stored registration id skips the registration task.
				if(!TextUtils.isEmpty(regId))
					new Handler().postDelayed(splashDelayedRunnable, 1000);
				else
					new GcmRegistrationTask().execute();
			}
			else
				new Handler().postDelayed(splashDelayedRunnable, 1000);
		}
	}
	
	private Runnable splashDelayedRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			new DiffUpdateTask(SplashActivity.this, DiffUpdateTask.Mode.DIFF_UPDATE, "", null, true, false)
			{
				@Override
				protected void onPostExecute(UpdateResult result)
				{
					super.onPostExecute(result);
					// Statistics and the login chain start only after the diff update has
					// finished.
					sendStatistics();
					if(openEvent)
						showLocalLoginDialog(false);
					else
						showLocalLoginDialog(false);
				}
			}.execute();
		}
	};
	
	@Override
	protected void onResume()
	{
		super.onResume();
		isActive = true;
		// Restarts the login chain from the local check. A deferred external dialog is reached
		// again because the local step passes through when loggedIn is set or no password is
		// configured.
		if(localLoginPaused)
			showLocalLoginDialog(false);
	}
	
	@Override
	protected void onPause()
	{
		// Cleared before super so a dialog requested from here on is deferred.
		isActive = false;
		super.onPause();
	}
	
	private void initDBAndRun()
	{
		// Old data and images are removed before fresh data is fetched.
		FilesUtils.removeDBFromFS(this);
		FilesUtils.recursivelyRemoveFile(new File(ImageUtils.getImageFolder()));
		// Each task is started from the previous one's onPostExecute, so they run strictly one
		// after another.
		new DiffUpdateTask(this, DiffUpdateTask.Mode.DIFF_UPDATE, "", null, false, false)
		{
			@Override
			protected void onPostExecute(UpdateResult updResult)
			{
				super.onPostExecute(updResult);
				new GetDecorTask(SplashActivity.this, true)
				{
					
					@Override
					protected void onPostExecute(Map<String, Object> result)
					{
						super.onPostExecute(result);
						new GetPublicEventsTask(SplashActivity.this)
						{
							@Override
							protected void onPostExecute(Boolean result)
							{
								super.onPostExecute(result);
								goToMain();
							}
						}.execute();
					}
				}.execute();
			}
		}.execute();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Forwards results to every attached fragment, such as the login dialogs; the list and its
		// entries may be null.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		
		if(fragments != null)
		{
			for(Fragment fragment : fragments)
			{
				if(fragment!=null)
					fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back is ignored while a login dialog is shown, so leaving goes through the dialog's own
		// cancel.
		if(getSupportFragmentManager()
				.findFragmentByTag("LOGIN_DIALOG") == null)
			super.onBackPressed();
	}
	
	private void showExternalLoginDialog()
	{
		SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
		try
		{
			boolean displayExternalLogin = ConfigUnits.getBoolean(dataHelper, "displayExternalLoginOnStartUp");
			if(displayExternalLogin)
			{
				boolean loggedIn = Settings.get().getBoolean("externallyLoggedIn");
				if(!loggedIn)
				{
					// Resizes the window so the keyboard does not cover the dialog.
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					ExternalLoginDialogFragment fragment = ExternalLoginDialogFragment.newInstance();
					fragment.setListener(new ExternalLoginDialogFragment.OnLoginListener()
					{
						@Override
						public void onSuccess(int userId)
						{
							// Persisted so later starts skip the external login.
							Settings.get().putBoolean("externallyLoggedIn", true);
							runApp();
						}
						
						@Override
						public void onCancel()
						{
							// Cancelling the external login still continues into the app.
							runApp();
						}
					});
					
					// A fragment transaction after the state has been saved throws, so the dialog
					// is only shown while active.
					if(isActive)
					{
						localLoginPaused = false;
						fragment.show(getSupportFragmentManager(),
									  "LOGIN_DIALOG");
					}else
					{
						localLoginPaused = true;
					}
				}else
				{
					runApp();
				}
			}else
			{
				runApp();
			}
		}finally
		{
			if(dataHelper!=null)
				OpenHelperManager.releaseHelper();
		}
	}
	
	private void showLocalLoginDialog(boolean withErrorMessage)
	{
		SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
		try
		{
			String password = ConfigUnits.getString(dataHelper, "appPassword");
			boolean loggedIn = Settings.get().getBoolean("loggedIn");
			// An empty password or an earlier successful login skips straight to the external
			// step.
			if(TextUtils.isEmpty(password) || loggedIn)
			{
				showExternalLoginDialog();
			}
			else
			{
				LocalLoginDialogFragment fragment = LocalLoginDialogFragment.newInstance(
						withErrorMessage);
				fragment.setListener(new LocalLoginDialogFragment.OnLoginListener()
				{
					@Override
					public void onSuccess()
					{
						Settings.get().putBoolean("loggedIn", true);
						showExternalLoginDialog();
					}
					
					@Override
					public void onFailure()
					{
						// A wrong password reopens the dialog with its error message.
						showLocalLoginDialog(true);
					}
					
					@Override
					public void onCancel()
					{
						// Cancelling the password dialog closes the app.
						finish();
					}
				});
				
				if(isActive)
				{
					localLoginPaused = false;
					fragment.show(getSupportFragmentManager(), "LOGIN_DIALOG");
				}else
				{
					localLoginPaused = true;
				}
			}
		}finally
		{
			if(dataHelper!=null)
				OpenHelperManager.releaseHelper();
		}
	}
	
	private void runApp()
	{
		new GetDecorTask(this, false)
		{
			@Override
			protected void onPostExecute(Map<String, Object> result)
			{
				goToMain();
			}
		}.execute();
	}
	
	private void goToMain()
	{
		// Background services are started before the main screen opens.
		startService(new Intent(this, FavoritesSendService.class));
		startService(new Intent(this, UploadSuggestAndSwipeService.class)
				.putExtra("start_source", "application_start"));
		
		Intent mainActivity = new Intent(this, MainActivity.class);
		startActivity(mainActivity);
		
		// Finishing keeps back navigation from the main screen from returning here.
		finish();
	}
	
	private boolean checkPlayServices()
	{
		boolean success = true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Any result other than SUCCESS returns false, whether or not the error is recoverable.
		if(resultCode!=ConnectionResult.SUCCESS)
		{
			if(GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
															  REQUEST_PLAY_SERVICES).show();
			} else
			{
				finish();
			}
			success = false;
		}
		return success;
	}

	
	private void sendStatistics()
	{
		// Statistics are sent only on the normal start path.
		if(!Global.isDBInitialization)
		{
			try
			{
				// The key includes the app version name, so statistics go out once per installed
				// version.
				final String key = "statistic_send" + getPackageManager()
						.getPackageInfo(getPackageName(), 0).versionName;
				
				if(Network.isNetworkAvailable(this)&&!Settings.get().getBoolean(key))
				{
					StatisticTask task = new StatisticTask(this)
					{
						@Override
						protected void onPostExecute(Boolean result)
						{
							super.onPostExecute(result);
							// The flag is stored only on success, so a failed send is retried on
							// the next start.
							if(result)
							{
								Settings.get().putBoolean(key, true);
							}
						}
					};
					task.execute();
				}
			}catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * Intent extra key read into openEvent in onCreate.
	 */
	public static final String ARG_OPEN_EVENT = "open_event";
}
