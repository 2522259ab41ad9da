/*
 * Binds ScannerActivity's progress bar and scanner view to its fields by resource id, and clears
 * them on unbind. findRequiredView and castView receive the field name, which is used when
 * reporting a missing or mistyped view.
 */
package be.torlenix.congres.scanner;

import android.view.View;
import android.widget.ProgressBar;

import be.torlenix.congres.R;

import butterknife.ButterKnife;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerActivity$$ViewBinder<T extends be.torlenix.congres.scanner.ScannerActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.scan_data_progress, "field 'mProgressBar'");
    target.mProgressBar = (ProgressBar) finder.castView(view, R.id.scan_data_progress, "field 'mProgressBar'");
    view = (View) finder.findRequiredView(source, R.id.scanner_view, "field 'mScannerView'");
    target.mScannerView = (ZXingScannerView) finder.castView(view, R.id.scanner_view, "field 'mScannerView'");
  }

  @Override public void unbind(T target) {
    // Clearing both fields drops the activity's references to its views.
    target.mProgressBar = null;
    target.mScannerView = null;
  }
}
