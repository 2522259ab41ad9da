/*
 * Minimal view contract: something a caller can tell to close.
 */
package be.torlenix.congres.scanner;

public interface CloseableView {
    void close();
}
