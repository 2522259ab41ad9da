package be.torlenix.congres.scanner;

/**
 * Represents an object that may be executed, both synchronously or asynchronously,
 * depending on the implementation.
 *
 */
public interface Executable {

    /**
     * Perform the task that should be executed in a synchronous fashion.
     *
     * @throws java.lang.Exception An exception that could occur during execution.
     *                             This exception might be returned to the UI thread if the implementation is asynchronous.
     */
    void executeSynchronously() throws Exception;

    /**
     * This functions lets the caller of this method know whether this Executable is still subscribed.
     * When an AbstractExecutable unsubscribes from a caller, the caller will no longer receive notifications.
     *
     * @return Whether the caller should still listen to this Executable.
     * If false, the caller won't receive any notification from this Executable.
     */
    boolean isSubscribed();

    /**
     * This function will be called when the execution has been terminated. The implementation may unsubscribe
     * from it's caller at this time.
     */
    void onExecuted();

    /**
     * This function will be called when an exception occurs during the execution of this Executable.
     *
     * @param exception The exception that occured during the execution.
     */
    void onExceptionWhileExecuted(Exception exception);

    /**
     * @return The sequence number of this executable.
     * Note that this method might return a default value of -1 if there could be no sequence number set for this task.
     */
    int getSequenceNumber();

}
