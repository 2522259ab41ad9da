/*
 * Receives an executable's outcome: its returned data on success, or an error.
 */
package be.torlenix.congres.scanner;

public interface Callback<T> {

    void onSuccess(AbstractExecutable<T> executable, T returnedData);

    void onError(AbstractExecutable<T> executable);

}
