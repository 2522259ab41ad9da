/*
 * Shows a notification built from intent extras, with no action bar, and closes when the dialog is
 * cancelled. When "show_dialog" is true it builds a NotificationDialog that includes the message.
 * Otherwise it calls showInfo without the message and, unless mode is 1001, closes at once through
 * onBackPressed.
 */
package be.torlenix.congres.activities;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;

import be.torlenix.congres.R;
import be.torlenix.congres.widgets.dialogs.NotificationDialog;

public class NotificationActivity extends BaseActivity {

	public static final String ARG_SHOW_DIALOG = "show_dialog";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean showDialog = getIntent().getBooleanExtra(ARG_SHOW_DIALOG, false);
		// Missing extras default to -1 for mode and content page id, and to null for the strings.
		int mode = getIntent().getIntExtra("mode", -1);
		int contentPgeId = getIntent().getIntExtra("contentPageId", -1);
		String title = getIntent().getStringExtra("title");
		String message = getIntent().getStringExtra("message");
		String url = getIntent().getStringExtra("url");
		if(showDialog) {
			new NotificationDialog(this, mode, title, message, url, contentPgeId, cancelListener);
		} else {
			NotificationDialog.showInfo(this, mode, title, url, contentPgeId, cancelListener);
			if (mode != 1001) {
				onBackPressed();
			}
		}
	}

	/**
	 * Cancelling the dialog closes the activity through the normal back path.
	 */
	private OnCancelListener cancelListener = new OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			NotificationActivity.this.onBackPressed();
		}
	};

	@Override
	protected boolean shouldAddActionBar() {
		return false;
	}

	@Override
	public boolean isCrossNavigationProhibited() {
		return true;
	}

	@Override
	public boolean isHidingActionBar() {
		return false;
	}

	@Override
	public boolean isSomeDetailsActivity() {
		return false;
	}

	@Override
	public int getTopImageHeightForAbAnimation() {
		return 0;
	}

	@Override
	public int getContentViewId() {
		return R.layout.frame_container_layout;
	}

}
