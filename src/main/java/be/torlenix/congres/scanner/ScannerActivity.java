/*
 * Hosts a QR-code camera scanner that looks up the scanned text among content pages in the local
 * SQLite database and opens the matching page. Camera start and stop go through two guards driven
 * by three flags: the activity must be resumed, the preview must not be paused, and the camera
 * must not already be running. The ScannerPresentor is registered as the scanner view's result
 * handler, so each decode flows from the view to the presenter and back into setScannedResult.
 * Flash, autofocus and camera id survive recreation through the saved-state bundle and are
 * reapplied on resume and after a camera is picked.
 */
package be.torlenix.congres.scanner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.activities.ContentPageActivity;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.ContentPageModel;
import be.torlenix.congres.utils.LFUtils;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.zxing.BarcodeFormat;

import java.util.Arrays;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerActivity extends BaseActivity implements ScannerActivityView, CameraSelectorDialogFragment.CameraSelectorDialogListener {
    private static final String FLASH_STATE = "FLASH_STATE";
    private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
    private static final String CAMERA_ID = "CAMERA_ID";
    private boolean mFlash;
    private boolean mAutoFocus;
    /**
     * Stays -1 until the camera selector reports a choice; the value is passed unchanged to
     * startCamera.
     */
    private int mCameraId = -1;
    /**
     * True only between onResume and onPause; startCameraIfAllowed refuses to open the camera
     * outside that window.
     */
    private boolean activityResumed = false;
    /**
     * Tracks whether startCamera has been called without a matching stopCamera, so neither call is
     * issued twice in a row.
     */
    private boolean cameraResumed = false;
    /**
     * Set by pausePreview while the camera selector is open and cleared by resumePreview, which
     * keeps onResume from reopening the camera behind the dialog.
     */
    private boolean previewPaused;

    private ScannerPresentor presentor;

    @Bind(R.id.scan_data_progress)
    ProgressBar mProgressBar;
    @Bind(R.id.scanner_view)
    ZXingScannerView mScannerView;

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public void pausePreview() {
        previewPaused = true;
        stopCameraIfResumed();
    }

    @Override
    public void resumePreview() {
        previewPaused = false;
        startCameraIfAllowed();
    }

    private void stopCameraIfResumed() {
        // Does nothing when the camera is not running, so onPause and pausePreview may both call
        // this without a double stop.
        if (cameraResumed) {
            mScannerView.stopCamera();
            cameraResumed = false;
        }
    }

    private void startCameraIfAllowed() {
        // All three conditions must hold; for example, after onPause sets activityResumed to
        // false, a call from onCameraSelected does nothing and the camera opens on the next
        // onResume.
        if (!cameraResumed && activityResumed && !previewPaused) {
            mScannerView.startCamera(mCameraId);
            cameraResumed = true;
        }
    }

    public static String SCAN_RESULT_KEY = "scan_result_key";


    @Override
    public void onCreate(@Nullable Bundle savedState) {
        // Settings are restored first so the flags and mCameraId are in place before any camera
        // start.
        super.onCreate(savedState);

        restoreFromSavedState(savedState);
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            setTitle(LFUtils.getTitle(75, dbHelper));
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        // Binding must come before the presenter and scanner setup, because mScannerView is null
        // until bound.
        ButterKnife.bind(this);
        presentor = new ScannerPresentor(this);
        presentor.initializeView();

        // Restricts decoding to QR codes.
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE);
        mScannerView.setFormats(formats);
        mScannerView.setResultHandler(presentor);
    }

    @Override
    public void onResume() {
        super.onResume();
        activityResumed = true;
        startCameraIfAllowed();
        // Flash and autofocus are pushed on every resume so restored or toggled values reach the
        // scanner view.
        mScannerView.setFlash(mFlash);
        mScannerView.setAutoFocus(mAutoFocus);
    }

    @Override
    public void onPause() {
        super.onPause();
        activityResumed = false;
        // Stops the camera and dismisses any dialogs tagged scan_results or format_selector, so
        // none stay open across the pause.
        stopCameraIfResumed();
        closeMessageDialog();
        closeFormatsDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the presenter, whose isReleased check guards result delivery.
        presentor.release();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read back in restoreFromSavedState.
        outState.putBoolean(FLASH_STATE, mFlash);
        outState.putBoolean(AUTO_FOCUS_STATE, mAutoFocus);
        outState.putInt(CAMERA_ID, mCameraId);
    }

    private void restoreFromSavedState(@Nullable Bundle savedState) {
        // Without a bundle the defaults are flash off, autofocus on and camera -1; the same
        // defaults fill in for missing keys.
        if (savedState != null) {
            mFlash = savedState.getBoolean(FLASH_STATE, false);
            mAutoFocus = savedState.getBoolean(AUTO_FOCUS_STATE, true);
            mCameraId = savedState.getInt(CAMERA_ID, -1);
        } else {
            mFlash = false;
            mAutoFocus = true;
            mCameraId = -1;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Titles reflect the state when the menu is built; later toggles change the item title in
        // onOptionsItemSelected instead of rebuilding the menu. All three entries go to the
        // overflow menu.
        MenuItem menuItem;
        if (mFlash) {
            menuItem = menu.add(0, R.id.menu_flash, 0, R.string.flash_on);
        } else {
            menuItem = menu.add(0, R.id.menu_flash, 0, R.string.flash_off);
        }
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_NEVER);

        if (mAutoFocus) {
            menuItem = menu.add(0, R.id.menu_auto_focus, 0, R.string.auto_focus_on);
        } else {
            menuItem = menu.add(0, R.id.menu_auto_focus, 0, R.string.auto_focus_off);
        }
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.add(0, R.id.menu_camera_selector, 0, R.string.select_camera), MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            case R.id.menu_flash:
                // Each toggle flips the field, swaps the title and pushes the new value to the
                // scanner view at once.
                mFlash = !mFlash;
                if (mFlash) {
                    item.setTitle(R.string.flash_on);
                } else {
                    item.setTitle(R.string.flash_off);
                }
                mScannerView.setFlash(mFlash);
                handled = true;
                break;
            case R.id.menu_auto_focus:
                mAutoFocus = !mAutoFocus;
                if (mAutoFocus) {
                    item.setTitle(R.string.auto_focus_on);
                } else {
                    item.setTitle(R.string.auto_focus_off);
                }
                mScannerView.setAutoFocus(mAutoFocus);
                handled = true;
                break;

            case R.id.menu_camera_selector:
                // The camera is released while the selector dialog is open; onCameraSelected
                // restarts the preview.
                pausePreview();
                DialogFragment cFragment = CameraSelectorDialogFragment.newInstance(this, mCameraId);
                cFragment.show(getSupportFragmentManager(), "camera_selector");
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    public void closeMessageDialog() {
        closeDialog("scan_results");
    }

    public void closeFormatsDialog() {
        closeDialog("format_selector");
    }

    public void closeDialog(String dialogName) {
        // Looks the dialog up by fragment tag and dismisses it only if it is attached; unknown
        // tags are ignored.
        FragmentManager fragmentManager = getSupportFragmentManager();
        DialogFragment fragment = (DialogFragment) fragmentManager.findFragmentByTag(dialogName);
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    @Override
    public void onCameraSelected(int cameraId) {
        // The id is stored before resumePreview so startCamera opens the chosen camera; flash and
        // autofocus are then reapplied to it.
        mCameraId = cameraId;
        resumePreview();
        mScannerView.setFlash(mFlash);
        mScannerView.setAutoFocus(mAutoFocus);
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_scanner;
    }

    @Override
    public void close() {
    }

    @Override
    public void setScannedResult(final String code) {
        // Started for a result (as by my content), the scanned text goes back to the caller.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT_KEY, code));
            finish();
            return;
        }
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            try {
                List<ContentPageModel> contentPages = dbHelper.getContentPagesDAO().queryBuilder().where().eq("code", code).query();

                if (contentPages.size() > 0) {
                    Intent i = new Intent(this, ContentPageActivity.class);
                    i.putExtra("id", contentPages.get(0).getId());
                    i.putExtra("title", contentPages.get(0).getTitle());
                    i.putExtra("show_share", false);
                    startActivity(i);
                    finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.nothing_to_show_qr);
                    builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Hands the presenter back as the result handler so the next QR code
                            // is delivered again.
                            mScannerView.resumeCameraPreview(presentor);
                        }
                    });
                    builder.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }


    @Override
    public Context getContext() {
        return this;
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
        // No top image here, so the action-bar animation gets a height of 0.
        return 0;
    }

}
