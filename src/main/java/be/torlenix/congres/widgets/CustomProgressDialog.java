/*
 * Wraps a ProgressDialog that is shown as soon as it is built and holds only an indeterminate
 * spinner tinted with the interactive color read from the database helper. The dialog reference is
 * cleared when the window detaches, when the user cancels, or on dismiss. After that, the other
 * methods do nothing.
 */
package be.torlenix.congres.widgets;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.widget.ProgressBar;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.LFUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class CustomProgressDialog {
    private ProgressDialog progress;

    public CustomProgressDialog(Context context) {
        progress = new ProgressDialog(context, R.style.ProgressDialog) {
            @Override
            public void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                // Clearing the reference here stops later calls from reaching a dialog that has
                // already left the screen.
                progress = null;
            }
        };
        progress.setCanceledOnTouchOutside(false);
        progress.setCancelable(true);
        progress.show();

        ProgressBar progressBar = new ProgressBar(context);
        SQLiteDataHelper dbh = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            progressBar.setIndeterminate(true);
            progressBar.getIndeterminateDrawable().setColorFilter(LFUtils.getInteractiveColor(dbh), PorterDuff.Mode.MULTIPLY);
        } finally {
            // The helper is released in finally, so it is handed back even if reading the color
            // throws.
            if (dbh != null) OpenHelperManager.releaseHelper();
        }

        progress.setContentView(progressBar);

        // A listener passed to setOnCancelListener replaces this one, and from then on only detach
        // or dismiss clears the reference.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progress = null;
            }
        });
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        if (progress != null)
            progress.setOnCancelListener(onCancelListener);
    }

    public void dismiss() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    public void setCancelable(boolean cancelable) {
        if (progress != null)
            progress.setCancelable(cancelable);
    }

}
