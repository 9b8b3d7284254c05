package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Default factory behind ExecutorProvider: each method returns a one-thread pool wrapped so
 * callers cannot reconfigure it, and the int arguments go unused.
 */
public final class DefaultExecutorFactory implements ExecutorFactory {
    @Override
    public final ExecutorService newExecutor(ThreadFactory threadFactory, int i) {
        // One thread and an unbounded queue run tasks one at a time in submission order; the
        // thread ends after 60 idle seconds.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return Executors.unconfigurableExecutorService(threadPoolExecutor);
    }

    @Override
    public final ScheduledExecutorService newScheduledExecutor(int i, ThreadFactory threadFactory, int j) {
        // One core thread serves all scheduled tasks, whatever count is passed.
        return Executors.unconfigurableScheduledExecutorService(Executors.newScheduledThreadPool(1, threadFactory));
    }
}
