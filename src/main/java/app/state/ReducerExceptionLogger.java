package app.state;

import coroutines.CoroutineContext;
import logging.Logger2;
import app.mvi.MviExceptionHandler;
import runtime.Intrinsics;

/**
 * Logger for reducer exceptions
 */
public final class ReducerExceptionLogger implements MviExceptionHandler {

  @Override
  public void handleException(String reducer, CoroutineContext coroutineContext,
    Throwable exception) {
    // All three arguments must be non-null. The handler only logs and rethrows nothing.
    Intrinsics.checkNotNullParameter(reducer, "reducer");
    Intrinsics.checkNotNullParameter(coroutineContext, "coroutineContext");
    Intrinsics.checkNotNullParameter(exception, "exception");
    Logger2.e(exception, "Reducer \"" + reducer + "\" threw exception: " + exception);
  }
}
