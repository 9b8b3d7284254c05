/*
 * Feeds a finished task's result to the continuation and reports the outcome back through the
 * owning listener.
 */
package tasks;

import java.util.concurrent.CancellationException;

public final class ContinuationRunnable<TResult, TContinuationResult> implements Runnable {

  public final ContinuationListener<TResult, TContinuationResult> owner;
  public final Task<TResult> task;

  public ContinuationRunnable(
      ContinuationListener<TResult, TContinuationResult> owner, Task<TResult> task) {
    this.owner = owner;
    this.task = task;
  }

  // Note that this runs on the executor passed into the continuation listener.
  @Override
  public final void run() {
    Task<TContinuationResult> result;
    try {
      // An exception from either getResult or then lands in one of the catch arms below, and each
      // arm reports to owner before returning.
      result = owner.continuation.then(task.getResult());
    } catch (TaskRuntimeException e) {
      // Report the wrapped exception itself where there is one.
      if (e.getCause() instanceof Exception) {
        owner.onFailure(((Exception) e.getCause()));
      } else {
        owner.onFailure(e);
      }
      return;
    } catch (CancellationException e) {
      owner.onCanceled();
      return;
    } catch (Exception e) {
      owner.onFailure(e);
      return;
    }

    // A null continuation result is reported as a failure, so no listener is ever registered on
    // null.
    if (result == null) {
      owner.onFailure(new NullPointerException("Continuation returned null"));
      return;
    }
    // The returned task's outcome reaches owner on the main-thread executor, whichever executor
    // ran the continuation.
    result.addOnSuccessListener(TaskExecutors.MAIN_THREAD, owner);
    result.addOnFailureListener(TaskExecutors.MAIN_THREAD, owner);
    result.addOnCanceledListener(TaskExecutors.MAIN_THREAD, owner);
  }
}
