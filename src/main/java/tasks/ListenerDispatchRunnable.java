package tasks;

import com.google.android.gms.tasks.Task;

public final class ListenerDispatchRunnable<TResult> implements Runnable {

  public final ListenerHolder<TResult> owner;
  public final Task<TResult> task;

  public ListenerDispatchRunnable(ListenerHolder<TResult> owner, Task<TResult> task) {
    this.owner = owner;
    this.task = task;
  }

  // Note that this runs on the executor passed into the listener holder.
  @Override
  public final void run() {
    // onSuccess is called while holding the lock, so clearing the listener under the same lock
    // waits for a running callback.
    synchronized (owner.lock) {
      if (owner.listener != null) {
        owner.listener.onSuccess(task.getResult());
      }
    }
  }
}
