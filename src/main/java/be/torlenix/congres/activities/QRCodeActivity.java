/*
 * Shows the current user's QR code image in a square box as wide as its container. initData sets
 * the title and, when a local self user exists, inflates a fresh QR item, shows progress, and
 * either refreshes the user from the network with GetNetworkingUserQRCodeTask or uses the stored
 * row when offline. showQRCodeForUser waits for a layout pass to learn the box width, then
 * ShowQRIconTask decodes the stored image file in the background with downsampling. A missing
 * user, a user without a QR code or a failed decode hides the box and shows the empty view, and a
 * diff-update result reruns initData.
 */
package be.torlenix.congres.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.UserModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.tasks.GetNetworkingUserQRCodeTask;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class QRCodeActivity extends BaseActivity {
    /**
     * Title from the intent; when empty, initData falls back to a title from the database.
     */
    private String mTitle;

    private UserModel mCurrentUser;
    private ViewGroup mUserDocumentsInternalContainer;
    private ViewGroup vUserDocumentsTopContainer;
    private TextView emptyView;

    private AsyncTaskCompat<UserModel, Void, UserModel> mCheckUserForQRCodeTask;
    /**
     * Kept so a back press can cancel a decode in progress; onPostExecute clears it.
     */
    private ShowQRIconTask mShowQRIconTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getIntent().getStringExtra("title");
        emptyView = (TextView) findViewById(R.id.empty_view);
        vUserDocumentsTopContainer = (ViewGroup) findViewById(R.id.user_docs_container);
        mUserDocumentsInternalContainer = (ViewGroup) vUserDocumentsTopContainer.findViewById(R.id.user_documents_content);
        initData();
    }

    private void initData() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            setTitle(TextUtils.isEmpty(mTitle) ?
                    LFUtils.getTitle(59, dbHelper) : mTitle);
            int currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
            // -1 means no self user exists, so only the empty view is shown.
            if (currentUserId == -1) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
                final View item = LayoutInflater.from(this).inflate(R.layout.qr_core_item, mUserDocumentsInternalContainer, false);
                // initData can run again through onPerformDiffUpdatedResult; the item an earlier
                // call added sits at index 1 and is removed so items don't stack.
                if (mUserDocumentsInternalContainer.getChildCount() > 1) {
                    mUserDocumentsInternalContainer.removeViewAt(1);//remove old QR if has
                }
                mUserDocumentsInternalContainer.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                vUserDocumentsTopContainer.setVisibility(View.VISIBLE);
                // The content stays hidden until showQRCodeForUser confirms the user has a QR
                // code.
                mUserDocumentsInternalContainer.setVisibility(View.GONE);
                updateProgressBarVisibility(true);
                // Reads the user row with id 0, which is sent to the network task or shown
                // directly when offline.
                mCurrentUser = (UserModel) dbHelper.getUsersDAO().queryForId(0);

                if (Network.isNetworkAvailable(this)) {
                    mCheckUserForQRCodeTask = new GetNetworkingUserQRCodeTask(this) {
                        @Override
                        protected void onPostExecute(UserModel result) {
                            // A null result is handled like a missing QR code: progress stops and
                            // the empty view replaces the box.
                            if (result != null) {
                                showQRCodeForUser(result);
                            } else {
                                updateProgressBarVisibility(false);
                                emptyView.setVisibility(View.VISIBLE);
                                vUserDocumentsTopContainer.setVisibility(View.GONE);
                            }
                        }
                    };
                    mCheckUserForQRCodeTask.safeExecute(mCurrentUser);
                } else {
                    showQRCodeForUser(mCurrentUser);
                }
            }

        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("QR_CODE_DIALOG");
        // An open QR dialog is dismissed first; only otherwise is a pending decode cancelled and
        // the activity finished.
        if (f != null && f instanceof DialogFragment) {
            ((DialogFragment) f).dismiss();
        } else {
            if (mShowQRIconTask != null) {
                mShowQRIconTask.cancel(true);
                mShowQRIconTask = null;
            }
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void showQRCodeForUser(@NonNull final UserModel user) {
        updateProgressBarVisibility(false);
        if (user.hasQRCode()) {
            mUserDocumentsInternalContainer.setVisibility(View.VISIBLE);
            final FrameLayout container = (FrameLayout) vUserDocumentsTopContainer.findViewById(R.id.settings_qr_container);
            // The width is unknown until layout, so this waits for a pass, sets height to width to
            // make the box square, starts the decode at that width, then removes itself so it runs
            // once.
            container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int w = container.getMeasuredWidth();
                    container.getLayoutParams().height = w;
                    container.requestLayout();
                    container.invalidate();
                    mShowQRIconTask = new ShowQRIconTask((ImageView) vUserDocumentsTopContainer.findViewById(R.id.settings_qr_code));
                    mShowQRIconTask.safeExecute(user.getQrCodeId(), w);
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } else {
            emptyView.setVisibility(View.VISIBLE);
            vUserDocumentsTopContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        initData();
    }

    @Override
    public int getContentViewId() {
        return R.layout.qr_code_activity;
    }

    /**
     * Parameters are the QR image id and target width; the ImageView is held weakly so a running
     * decode does not keep a closed screen's view alive.
     */
    private class ShowQRIconTask extends AsyncTaskCompat<Integer, Void, Bitmap> {
        private WeakReference<ImageView> ivRef;

        public ShowQRIconTask(ImageView iv) {
            this.ivRef = new WeakReference<>(iv);
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            Bitmap bitmap = null;
            File file = ImageUtils.getImageFile(params[0]);
            int iconSize = params[1];
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the image dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int realSize = Math.min(options.outWidth, options.outHeight);
            // Example: a 1200x1000 image for a 250 px box gives 1000 / 500 = 2, so it decodes at
            // 600x500; an 800 px image gives 1 and decodes at full size.
            int sampleSize = realSize / (iconSize * 2);//downsample to about twice the icon size

            // Sample sizes below 2 would not shrink the image, so the file is decoded plainly.
            if (sampleSize >= 2) {
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            } else {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap iconBitmap) {
            // Cleared first so a later back press does not cancel an already finished task.
            mShowQRIconTask = null;
            if (iconBitmap != null) {
                ImageView iv = ivRef.get();
                if (iv != null) {
                    iv.setImageBitmap(iconBitmap);
                }
            } else {
                // decodeFile returns null when the file cannot be decoded, which shows the empty
                // view instead of the box.
                emptyView.setVisibility(View.VISIBLE);
                vUserDocumentsTopContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return true;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }
}
