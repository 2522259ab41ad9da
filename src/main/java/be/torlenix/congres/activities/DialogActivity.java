/*
 * Shows the "message" extra in an alert with the "positiveButton" extra as its only button, for
 * notifications whose linked content is missing, and closes when the alert goes away.
 */
package be.torlenix.congres.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import be.torlenix.congres.R;

public class DialogActivity extends BaseActivity {

    @Override
    public boolean isCrossNavigationProhibited() { return true; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AlertDialog.Builder(this)
                .setMessage(getIntent().getStringExtra("message"))
                .setPositiveButton(getIntent().getStringExtra("positiveButton"), null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onBackPressed();
                    }
                })
                .show();
    }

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
        return R.layout.frame_container_layout;
    }
}
