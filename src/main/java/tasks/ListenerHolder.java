/*
 * Delivers a successful task's result to one success listener on a chosen executor. Tasks that did
 * not succeed are skipped, and nothing is dispatched while the listener is null.
 */
package tasks;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public final class ListenerHolder<TResult> implements TaskListener<TResult> {
  public final Executor executor;

  public final Object lock = new Object();

  @GuardedBy("mLock")
  public OnSuccessListener<? super TResult> listener;

  public ListenerHolder(Executor executor, OnSuccessListener<? super TResult> listener) {
    this.executor = executor;
    this.listener = listener;
  }

  @Override
  public final void onComplete(Task<TResult> task) {
    if (!task.isSuccessful()) {
      return;
    }

    // The lock is released before execute, so ListenerDispatchRunnable checks the listener again
    // under the same lock before calling it.
    synchronized (lock) {
      if (listener == null) {
        return;
      }
    }

    executor.execute(new ListenerDispatchRunnable<>(this, task));
  }
}
