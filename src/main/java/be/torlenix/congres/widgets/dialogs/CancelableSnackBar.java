/*
 * Wraps a support-library Snackbar so that showing one dismisses whichever was last shown through
 * this class. A static weak reference remembers the last shown wrapper. make builds a wrapper
 * around the Snackbar that getSnackBar returns, and show first cancels the remembered wrapper,
 * then records itself and displays. When no anchor view can be found, the wrapper holds no
 * Snackbar, and cancel and show then do nothing.
 */
package be.torlenix.congres.widgets.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;

import java.lang.ref.WeakReference;

public class CancelableSnackBar {

    /**
     * Weak so the last shown bar, and the view it holds, can still be garbage-collected; volatile
     * so a write from one thread is seen by readers on another.
     */
    @Nullable private static volatile WeakReference<CancelableSnackBar> weakCancelableToast = null;

    /**
     * Returns null both when nothing was ever shown and when the remembered wrapper has been
     * collected.
     */
    @Nullable private static CancelableSnackBar getGlobalCancelableToast() {
        return weakCancelableToast == null ? null : weakCancelableToast.get();
    }

    private static void setGlobalCancelableToast(@Nullable CancelableSnackBar globalCancelableSnackBar) {
        // A null argument still creates a reference, whose get() yields null, so the getter treats
        // it as "nothing shown".
        CancelableSnackBar.weakCancelableToast = new WeakReference<>(globalCancelableSnackBar);
    }

    ////////////////////////////////////////////////////////////////
    //////////////////////// Member fields ///////////////////////
    //////////////////////////////////////////////////////////////

    private Snackbar internalSnackBar;

    //////////////////////////////////////////////////////////////
    //////////////////////// Constructor(s) //////////////////////
    //////////////////////////////////////////////////////////////

    private CancelableSnackBar(Snackbar snackBar) {
        // With a null Snackbar the field stays null, which turns cancel and show into no-ops.
        if (snackBar != null) this.internalSnackBar = snackBar;
    }

    //////////////////////////////////////////////////////////////
    //////////////////////// Make / show toast ///////////////////
    //////////////////////////////////////////////////////////////

    @SuppressLint("ShowToast")
    public static CancelableSnackBar make(View view, Context context, CharSequence text, int duration) {
        return new CancelableSnackBar(getSnackBar(view, context, text, duration));
    }

    @SuppressLint("ShowToast")
    public static CancelableSnackBar make(View view, Context context, int resId, int duration) throws Resources.NotFoundException {
        // context.getString throws Resources.NotFoundException for an unknown resId before any
        // Snackbar is built.
        return new CancelableSnackBar(getSnackBar(view, context, context.getString(resId), duration));
    }

    private static Snackbar getSnackBar(View view, Context context, CharSequence text, int duration) {
        Snackbar snackBar = null;
        // Without an explicit view, the activity's content root is used as the anchor, but only
        // for a BaseActivity context; any other context leaves the view null and yields no
        // Snackbar.
        if (view == null && context instanceof BaseActivity) {
            view = ((BaseActivity)context).findViewById(android.R.id.content);
        }

        if (view != null) {
            snackBar = Snackbar.make(view, text, duration);
            // Recolors the message to white by looking up the Snackbar's own text view through
            // R.id.snackbar_text.
            TextView textView = (TextView) snackBar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(context.getResources().getColor(R.color.white));
        }

        return snackBar;
    }

    //////////////////////////////////////////////////////////////
    //////////////////////// Cancel and show /////////////////////
    //////////////////////////////////////////////////////////////

    public void cancel() {
        if (this.internalSnackBar != null) this.internalSnackBar.dismiss();
    }

    public void show() {
        this.show(true);
    }

    /**
     * The previously remembered bar is dismissed before this one is recorded and shown. If the
     * remembered bar is this same wrapper, it is dismissed and then shown again.
     */
    private void show(boolean cancelCurrent) {
        if (this.internalSnackBar != null) {
            if (cancelCurrent) {
                CancelableSnackBar cachedGlobalCancelableSnackBar = getGlobalCancelableToast();
                if (cachedGlobalCancelableSnackBar != null) cachedGlobalCancelableSnackBar.cancel();
            }
            CancelableSnackBar.setGlobalCancelableToast(this);
            this.internalSnackBar.show();
        }
    }
}
