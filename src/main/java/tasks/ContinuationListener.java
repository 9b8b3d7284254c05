/*
 * Chains a continuation onto a finished task and pipes the continuation's own task into a
 * TaskCompletionSource. onComplete hands the work to ContinuationRunnable on the given executor.
 * That runnable registers this same object as the success, failure and cancel listener on the
 * returned task, and those three callbacks settle source.
 */
package tasks;

import java.util.concurrent.Executor;

public final class ContinuationListener<TResult, TContinuationResult>
    implements OnCanceledListener,
        OnFailureListener,
        OnSuccessListener<TContinuationResult>,
        TaskListener<TResult> {

  public final Executor executor;
  public final Continuation<TResult, TContinuationResult> continuation;
  public final TaskCompletionSource<TContinuationResult> source;

  public ContinuationListener(
      Executor executor,
      Continuation<TResult, TContinuationResult> continuation,
      TaskCompletionSource<TContinuationResult> source) {
    this.executor = executor;
    this.continuation = continuation;
    this.source = source;
  }

  @Override
  public final void onComplete(Task<TResult> task) {
    executor.execute(new ContinuationRunnable<>(this, task));
  }

  @Override
  public final void onCanceled() {
    source.trySetCanceled();
  }

  @Override
  public final void onSuccess(TContinuationResult result) {
    source.trySetResult(result);
  }

  @Override
  public final void onFailure(Exception error) {
    source.trySetException(error);
  }
}
