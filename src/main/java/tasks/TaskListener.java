/*
 * Single callback that receives a task; ListenerHolder and ContinuationListener implement it.
 */
package tasks;

import com.google.android.gms.tasks.Task;

public interface TaskListener<TResult> {
  void onComplete(Task<TResult> task);
}
