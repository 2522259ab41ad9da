package be.torlenix.congres.scanner;

import android.support.annotation.Nullable;

/**
 * Represents an abstract error that could occur during the execution of a certain
 * task.
 *
 */
public interface AppError {

    @Nullable
    String userMessage();

    @Nullable
    String internalMessage();

   @Nullable
    Exception exception();
}
