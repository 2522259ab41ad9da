/*
 * Shows a ToastDialog carrying the text from the "message" extra and closes the activity when that
 * dialog is cancelled.
 */
package be.torlenix.congres.activities;

import android.content.DialogInterface;
import android.os.Bundle;

import be.torlenix.congres.R;
import be.torlenix.congres.widgets.dialogs.ToastDialog;

public class ToastActivity extends BaseActivity {
    public static final String ARG_MESSAGE = "message";
    /**
     * Cancelling the dialog runs the activity's back handling, so dismissing the toast also leaves
     * this screen.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            onBackPressed();
        }
    };

    @Override
    public boolean isCrossNavigationProhibited() { return true; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String message = getIntent().getStringExtra(ARG_MESSAGE);
        new ToastDialog(this, message, cancelListener);
    }

    /**
     * The action bar is turned off because the dialog is the only content shown here.
     */
    @Override
    protected boolean shouldAddActionBar() {
        return false;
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
    public int getContentViewId() {
        // A plain frame container is used; the visible content comes from the dialog created in
        // onCreate.
        return R.layout.frame_container_layout;
    }
}
