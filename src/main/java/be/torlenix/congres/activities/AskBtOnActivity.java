/*
 * Shows only a dialog asking the user to turn Bluetooth on, and every button or cancel ends the
 * activity. The negative button stores a persistent refusal flag in Settings. The positive button
 * asks ViewUtils to switch Bluetooth on and returns RESULT_OK to the caller. The neutral button
 * and a back-press cancel just close, so the caller gets the default RESULT_CANCELED. The
 * remaining overrides configure BaseActivity: no action bar is added and cross navigation is
 * prohibited.
 */
package be.torlenix.congres.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.utils.ViewUtils;

public class AskBtOnActivity extends BaseActivity {
    private static final int REQUEST_ENABLE_BT = 101;

    @Override
    @SuppressWarnings("all")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AlertDialog.Builder(AskBtOnActivity.this)
                .setMessage(getString(R.string.dialog_turn_on_bluetooth_message))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.dialog_turn_on_bluetooth_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this choice writes the flag, so "not now" leaves later prompts
                        // possible.
                        Settings.get().putBoolean("user_denied_ask_turn_on_bluetooth", true);
                        finish();
                    }
                }).setPositiveButton(getString(R.string.dialog_turn_on_bluetooth_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ViewUtils.setBluetoothStatus(true);

                // This is the only exit that reports success to a caller using
                // startActivityForResult.
                setResult(RESULT_OK);
                finish();
            }
        }).setNeutralButton(getString(R.string.dialog_not_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        }).create().show();
    }


    @Override
    protected boolean shouldAddActionBar() {
        return false;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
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
