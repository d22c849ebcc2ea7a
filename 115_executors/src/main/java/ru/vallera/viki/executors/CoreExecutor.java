/*
 * Runs callbacks on one shared static thread pool, names each task from a caller label plus a
 * hash, and sends any Throwable to the log and to an optional global error hook. The runAsync and
 * acceptAsync overloads all lead to executeInNamedThread. The UI variants go through
 * executeInNamedThreadUI, which wraps the task in a per-key UIEventLock kept in a shared map.
 * acceptSyncUI builds on the UI path and blocks its caller until the worker hands back a value.
 */
package ru.vallera.viki.executors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.utils.concurrent.executors.IdentifyRunnable;

public class CoreExecutor {

    private static final Logger log = LoggerFactory.getLogger(CoreExecutor.class);

    /**
     * With a core size of 10, an unbounded maximum and a SynchronousQueue, a submitted task goes
     * straight to an idle thread or a new thread is started for it. Threads above the first ten
     * are retired after 60 seconds idle, so bursts never queue but can grow the thread count
     * without limit.
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(10, Integer.MAX_VALUE,
            60L, TimeUnit.SECONDS, new SynchronousQueue<>(), new CoreExecutorThreadFactory("CORE"));

    /**
     * Process-wide error hook; while it is null, failures inside tasks are only logged.
     */
    private static Consumer<Throwable> onErrorInThread;

    public static void setOnErrorInThread(Consumer<Throwable> onErrorInThread) {
        CoreExecutor.onErrorInThread = onErrorInThread;
    }

    public static void runAsync(Runnable r, Class<?> sourceClass) {
        runAsync(r, ClassUtils.getShortClassName(sourceClass));
    }

    public static void runAsync(Runnable r, Class<?> sourceClass, String method) {
        runAsync(r, ClassUtils.getShortClassName(sourceClass) + '#' + method);
    }

    public static void runAsync(Runnable r, String name) {
        // A null runnable is dropped silently here, whereas acceptAsync does no such check.
        if (r != null) {
            executeInNamedThread(r, name);
        }
    }

    public static <R> void acceptAsync(Consumer<R> consumer, R result, Class<?> sourceClass) {
        executeInNamedThread(() -> consumer.accept(result), ClassUtils.getShortClassName(sourceClass));
    }

    public static <R> void acceptAsync(Consumer<R> consumer, Supplier<R> result, Class<?> sourceClass, String method) {
        // The supplier is evaluated on the worker thread, not the caller's, so its work and any
        // exception it throws belong to the task.
        executeInNamedThread(() -> consumer.accept(result.get()), ClassUtils.getShortClassName(sourceClass) + '#' + method);
    }

    public static void runAsyncUI(Runnable r, IdentifyRunnable idExec, String name) {
        if (r != null) {
            executeInNamedThreadUI(r, idExec, name);
        }
    }

    private static void executeInNamedThread(final Runnable r, final String name) {
        final Thread currentThread = Thread.currentThread();
        executor.execute(() -> {
            // For example, name "Foo#bar" and a runnable whose hashCode is 255 give "Foo#bar@ff".
            final String newThreadName = name + '@' + Integer.toHexString(r.hashCode());
            // updateName receives the thread captured at submission, not the worker's own
            // Thread.currentThread().
            CoreExecutorThreadFactory.CoreExecutorThread.updateName(currentThread, newThreadName);
            try {
                r.run();
            } catch (Throwable e) {
                log.error("Error in thread {}", Thread.currentThread().getName(), e);
                if (onErrorInThread != null) {
                    onErrorInThread.accept(e);
                }
            }
        });
    }

    /**
     * One UIEventLock per key, created on demand and removed again when a task for that key
     * finishes.
     */
    private static final Map<IdentifyRunnable, UIEventLock> locks = new ConcurrentHashMap<>();

    private static void executeInNamedThreadUI(final Runnable r, IdentifyRunnable idExec, final String name) {
        final Thread currentThread = Thread.currentThread();
        executor.execute(() -> {
            final String newThreadName = name + "@UI" + Integer.toHexString(idExec.hashCode());
            final UIEventLock lock = locks.computeIfAbsent(idExec, k -> new UIEventLock());
            lock.tryExecuteWithLock(newThreadName, () -> {
                CoreExecutorThreadFactory.CoreExecutorThread.updateName(currentThread, newThreadName);
                try {
                    log.trace("Before execute lock {}, thread {}", idExec, newThreadName);
                    r.run();
                } catch (Throwable e) {
                    log.error("Error in thread {}", Thread.currentThread().getName(), e);
                    if (onErrorInThread != null) {
                        onErrorInThread.accept(e);
                    }
                } finally {
                    // Unlocking comes before removal, and removing the entry means the next task
                    // for the same key gets a fresh lock from computeIfAbsent.
                    lock.unlockIfLocked();
                    final UIEventLock resLock = locks.remove(idExec);
                    log.trace("After execute lock {}, resLock = {}, check = {}, thread {}", idExec, resLock, locks.get(idExec), newThreadName);
                }
            });
        });
    }

    public static <R> R acceptSyncUI(final Supplier<R> supplier, IdentifyRunnable idExec, final String name) {
        final VikiValueAwaiter<R> locker = new VikiValueAwaiter<>("acceptSyncUI: " + name);
        executeInNamedThreadUI(() -> {
            try {
                locker.set(supplier.get());
            } finally {
                // countDown sits in finally so the waiting caller is released even when the
                // supplier throws.
                locker.countDown();
            }
        }, idExec, name);
        return locker.waitFor();
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

}
