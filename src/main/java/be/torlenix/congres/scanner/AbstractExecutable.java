package be.torlenix.congres.scanner;

/**
 * An Executable that produces a value of type T and reports it to its Callback: the value on
 * success, or the failure. It unsubscribes from its callback once it has reported.
 */
public abstract class AbstractExecutable<T> implements Executable {
    private Callback<T> callback;
    private T result;

    public AbstractExecutable(Callback<T> callback) {
        this.callback = callback;
    }

    protected abstract T execute() throws Exception;

    @Override
    public void executeSynchronously() throws Exception {
        result = execute();
    }

    @Override
    public boolean isSubscribed() {
        return callback != null;
    }

    @Override
    public void onExecuted() {
        if (isSubscribed()) {
            Callback<T> c = callback;
            callback = null;
            c.onSuccess(this, result);
        }
    }

    @Override
    public void onExceptionWhileExecuted(Exception exception) {
        if (isSubscribed()) {
            Callback<T> c = callback;
            callback = null;
            c.onError(this);
        }
    }

    @Override
    public int getSequenceNumber() {
        return -1;
    }
}
