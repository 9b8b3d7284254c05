/*
 * Holds the ExecutorFactory in use, starting with DefaultExecutorFactory; provider is volatile so
 * that a replacement is seen by every thread.
 */
package executor;

public final class ExecutorProvider {
    public static final ExecutorFactory DEFAULT = new DefaultExecutorFactory();
    public static volatile ExecutorFactory provider = DEFAULT;

    public static ExecutorFactory getProvider() {
        return provider;
    }
}
