/*
 * Opens ScannerActivity only after the camera permission is held. onCreate goes straight to the
 * scanner when the permission is already granted; otherwise it requests it with code 1001.
 * onRequestPermissionsResult then opens the scanner on a grant, and finishes on a refusal, an
 * empty result or any other request code. The activity finishes itself in every outcome, so back
 * navigation does not return to it.
 */
package be.torlenix.congres.scanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;

public class CheckScannerActivity extends BaseActivity {

    @Override
    public void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);

        if (PermissionChecker.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {

                // Both branches send the same request; no rationale is displayed before it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        1001);

            } else {
                // No explanation needed, we can request the permission.

                // 1001 is the request code checked in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        1001);
            }
        } else {
            goToModule();
        }
    }

    /**
     * End this activity and launch the scanner activity
     */
    private void goToModule() {
        // Finishing first still lets the intent below start, because it is built from this
        // activity's context.
        finish();

        final Intent intent = new Intent(this, ScannerActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1001: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    goToModule();

                } else {
                    //we refused the permission, then we exit the module
                    finish();
                }
                break;
            }

            default:
                // Results for request codes this activity never sent also close it.
                finish();
        }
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
        // A plain frame container; the activity shows no content of its own before it finishes.
        return R.layout.frame_container_layout;
    }

    @Override
    protected boolean shouldAddActionBar() {
        // No action bar is added, because the activity only routes to the scanner.
        return false;
    }
}
