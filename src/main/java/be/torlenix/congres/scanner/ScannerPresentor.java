/*
 * Receives each decoded QR result from the scanner view and plays the default notification sound.
 * It then passes the text to the view and calls the view's close method. Delivery is skipped when
 * the presenter is released or its view is gone, so results that arrive after teardown are
 * dropped.
 */
package be.torlenix.congres.scanner;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerPresentor extends BasePresentor<ScannerActivityView> implements ZXingScannerView.ResultHandler {
    public ScannerPresentor(ScannerActivityView scannerActivityView) {
        super(scannerActivityView);
    }

    @Override
    public void initializeView() {
        getView().getContext();
    }

    @Override
    public void handleResult(Result rawResult) {
        playSound();
        setResultAndCloseSafely(rawResult.getText());
    }

    private void setResultAndCloseSafely(@NonNull String scannedVisitor) {
        // The sound has already played when this check runs, even if delivery is then skipped.
        ScannerActivityView v = getView();
        if (!isReleased() && v!=null) {
            v.setScannedResult(scannedVisitor);
            v.close();
        }
    }

    private void playSound() {
        // Any failure to find or play the ringtone is printed and ignored, and the scan result is
        // still delivered.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getView().getContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
