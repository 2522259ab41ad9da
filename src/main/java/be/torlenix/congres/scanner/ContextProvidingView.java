/*
 * Closeable view that also exposes the Android Context it runs in.
 */
package be.torlenix.congres.scanner;

import android.content.Context;

public interface ContextProvidingView extends CloseableView {
    Context getContext();
}
