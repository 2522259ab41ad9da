package be.torlenix.congres.scanner;

import java.lang.ref.WeakReference;

/**
 * Base of a presenter that drives one view. It holds the view weakly, and after release it gives
 * no view at all.
 */
public abstract class BasePresentor<V> {
    private WeakReference<V> view;
    private boolean released;

    public BasePresentor(V view) {
        this.view = new WeakReference<V>(view);
    }

    public abstract void initializeView();

    public V getView() {
        return view.get();
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        released = true;
        view.clear();
    }
}
