/*
 * Runs a caller-supplied CursorLoaderWorker on a background thread and manages the lifetime of the
 * Cursor it returns. The loader caches the last delivered cursor and hands it back at once when
 * restarted. It closes each cursor it replaces, any cursor that arrives after reset, and any
 * cursor from a canceled load.
 */
package be.torlenix.congres.loaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

public class CommonCursorLoader extends AsyncTaskLoader<Cursor> {
    private Cursor mCursor;
    private Context context;
    private Bundle mArguments;
    private CursorLoaderWorker mLoadWorker;

    public CommonCursorLoader(Context context, Bundle arguments, CursorLoaderWorker loadWorker) {
        super(context);
        this.context = context;
        this.mArguments = arguments;
        this.mLoadWorker = loadWorker;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = mLoadWorker.loadCursor(context, mArguments);
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            releaseResources(cursor);
            mCursor = null;
            return;
        }

        // The previous cursor is closed only after the new one is stored. It is not closed when
        // the same cursor is delivered again, which is what onStartLoading does with the cached
        // one.
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (oldCursor != null && oldCursor != mCursor) {
            releaseResources(oldCursor);
        }

        if (isStarted()) {
            super.deliverResult(mCursor);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // A reload runs when content changed while the loader was stopped, or when nothing is
        // cached yet.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        releaseResources(cursor);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        releaseResources(mCursor);
        mCursor = null;
    }

    private void releaseResources(Cursor c) {
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }

    public static interface CursorLoaderWorker {
        public Cursor loadCursor(Context context, Bundle arguments);
    }
}
