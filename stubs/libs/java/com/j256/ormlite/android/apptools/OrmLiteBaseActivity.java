/*
 * Stand-in for the AppCompat flavour of ORMLite's OrmLiteBaseActivity that BaseActivity extends: ormlite-android's
 * own class extends the plain Activity, which has neither support fragments nor an action bar, and no served package
 * has this one. Written from its callers: the activity holds one database helper for its whole life, made by
 * getHelperInternal when it is created and released when it is destroyed, so that the cursors its screens read after
 * releasing their own helper references stay open.
 */
package com.j256.ormlite.android.apptools;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class OrmLiteBaseActivity<H extends OrmLiteSqliteOpenHelper> extends AppCompatActivity {

	private H helper;

	public H getHelper() {
		if (helper == null) {
			helper = getHelperInternal(this);
		}
		return helper;
	}

	protected abstract H getHelperInternal(Context context);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getHelper();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (helper != null) {
			OpenHelperManager.releaseHelper();
			helper = null;
		}
	}
}
