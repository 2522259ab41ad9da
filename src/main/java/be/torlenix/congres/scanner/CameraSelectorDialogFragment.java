/*
 * Builds a single-choice dialog with one numbered row per camera and reports a camera id to a
 * listener when the dialog closes. A tap only moves mSelectedCameraId; OK copies it into
 * mCameraId, and onDismiss then passes mCameraId on. Cancelling or pressing back skips OK, so the
 * listener gets the id from the arguments unchanged. The listener is the one given to newInstance;
 * if that field is null, the hosting activity is used when it implements the interface.
 */
package be.torlenix.congres.scanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import be.torlenix.congres.R;

/**
 * Lists the device's cameras by number with the current one checked. OK keeps the checked camera;
 * however the dialog closes, the listener then gets the camera to use, so the caller can resume
 * its preview.
 */
public class CameraSelectorDialogFragment extends DialogFragment {
    /**
     * Key of the starting camera id in the arguments bundle, which the fragment keeps across
     * recreation.
     */
    private static final String CAMERA_ID = "CAMERA_ID";

    public interface CameraSelectorDialogListener {
        void onCameraSelected(int cameraId);
    }

    private CameraSelectorDialogListener mListener;
    /**
     * Camera reported on dismiss: the argument, or -1 if it is missing, replaced only when OK is
     * pressed.
     */
    private int mCameraId;
    /**
     * Row checked in the list, updated on every tap but committed only by OK.
     */
    private int mSelectedCameraId;

    public static CameraSelectorDialogFragment newInstance(CameraSelectorDialogListener listener, int cameraId) {
        CameraSelectorDialogFragment fragment = new CameraSelectorDialogFragment();
        fragment.mListener = listener;
        Bundle args = new Bundle();
        args.putInt(CAMERA_ID, cameraId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mListener == null && getActivity() instanceof CameraSelectorDialogListener) {
            mListener = (CameraSelectorDialogListener) getActivity();
        }
        // Example: with no argument, a cancelled dialog reports -1 while row 0 shows checked.
        mCameraId = getArguments().getInt(CAMERA_ID, -1);

        int count = Camera.getNumberOfCameras();
        String[] cameras = new String[count];
        for (int i = 0; i < count; i++) {
            // Labels are 1-based, so camera 0 shows as "1".
            cameras[i] = String.valueOf(i + 1);
        }
        // Without a chosen camera the first one is checked.
        mSelectedCameraId = mCameraId >= 0 && mCameraId < count ? mCameraId : 0;

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_camera)
                .setSingleChoiceItems(cameras, mSelectedCameraId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectedCameraId = which;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no cameras there is no row 0 to commit, so mCameraId keeps its
                        // value.
                        if (Camera.getNumberOfCameras() > 0) {
                            mCameraId = mSelectedCameraId;
                        }
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            // Runs on every dismiss, so the caller hears back even after a cancel.
            mListener.onCameraSelected(mCameraId);
        }
    }
}
