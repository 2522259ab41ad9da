/*
 * Camera preview control and scan-result delivery that ScannerActivity exposes to its presenter.
 */
package be.torlenix.congres.scanner;

public interface ScannerActivityView extends ContextProvidingView {
    void pausePreview();
    void resumePreview();
    void setScannedResult(final String code);

}
