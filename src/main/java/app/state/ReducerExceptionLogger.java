/*
 * Handles exceptions thrown by a named reducer by writing them to Timber at error level, with the
 * throwable attached so its stack trace is logged.
 */
package app.state;

import kotlin.coroutines.CoroutineContext;
import timber.log.Timber;
import app.mvi.MviExceptionHandler;
import kotlin.jvm.internal.Intrinsics;

/**
 * Logger for reducer exceptions
 */
public final class ReducerExceptionLogger implements MviExceptionHandler {

  @Override
  public void handleException(String reducer, CoroutineContext coroutineContext,
    Throwable exception) {
    Intrinsics.checkNotNullParameter(reducer, "reducer");
    Intrinsics.checkNotNullParameter(coroutineContext, "coroutineContext");
    Intrinsics.checkNotNullParameter(exception, "exception");
    // The exception is passed both as the throwable and through its toString in the message, so
    // the message line alone shows its type and text.
    Timber.e(exception, "Reducer \"" + reducer + "\" threw exception: " + exception);
  }
}
