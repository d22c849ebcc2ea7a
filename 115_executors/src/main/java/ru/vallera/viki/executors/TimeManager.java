/*
 * Polls registered TimeWorker objects on fixed-rate background schedules. Two singleton instances
 * live in a lazily loaded holder class. On construction, each instance starts one single-thread
 * scheduler that calls onSchedule on every listener once a second, and another that calls
 * onSchedule on the single scales worker every 10 milliseconds. Workers can be added or removed at
 * any time through the list and the atomic reference, which the schedulers read on each tick.
 */
package ru.vallera.viki.executors;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.utils.concurrent.executors.ExecutorUtils;

public class TimeManager {

    private static final Logger log = LoggerFactory.getLogger(TimeManager.class);

    /**
     * Copy-on-write list, so timeInspect iterates a snapshot and a concurrent add or remove never
     * throws ConcurrentModificationException.
     */
    private final List<TimeWorker> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null means the 10 ms tick does nothing.
     */
    private final AtomicReference<TimeWorker> scales = new AtomicReference<>();

    private static class Holder {

        public static final TimeManager baseManager = new TimeManager();

        public static final TimeManager scalesManager = new TimeManager();
    }

    private TimeManager() {
        ((ScheduledExecutorService) ExecutorUtils.namedExecutor("TimeManager", Executors::newSingleThreadScheduledExecutor))
                .scheduleAtFixedRate(this::timeInspect, 0, 1, TimeUnit.SECONDS);
        ((ScheduledExecutorService) ExecutorUtils.namedExecutor("ScalesManager", Executors::newSingleThreadScheduledExecutor))
                .scheduleAtFixedRate(this::scalesInspect, 0, 10, TimeUnit.MILLISECONDS);
    }

    private void scalesInspect() {
        // The catch matters: an exception escaping a scheduleAtFixedRate task would suppress all
        // later ticks.
        try {
            Optional.ofNullable(scales.get()).ifPresent(TimeWorker::onSchedule);
        } catch (Exception e) {
            log.error("Error on iteration", e);
        }
    }

    private void timeInspect() {
        try {
            // A throwing listener ends this tick for the listeners after it, but they run again
            // the next second.
            listeners.forEach(TimeWorker::onSchedule);
        } catch (Exception e) {
            log.error("Error on iteration", e);
        }
    }

    public static void sleep(Duration taskRepeatInterval) {
        try {
            // Interruption is swallowed, and since Thread.sleep clears the flag when it throws,
            // the caller cannot see it.
            Thread.sleep(taskRepeatInterval.toMillis());
        } catch (InterruptedException e) {
            //ignored
        }
    }

    public static TimeManager getBaseManager() {
        return Holder.baseManager;
    }

    public static TimeManager getScalesManager() {
        return Holder.scalesManager;
    }

    public synchronized void setScalesWorker(TimeWorker worker) {
        scales.set(worker);
    }

    public synchronized void addTimeWorker(TimeWorker worker) {
        if (listeners.contains(worker)) {
            log.info("Already added {}", worker);
            return;
        }

        listeners.add(worker);
        log.info("Add time worker {}", worker);
    }

    /**
     * Unlike the synchronized overload, this one adds without a duplicate check and also runs the
     * action once right away on CoreExecutor.
     */
    public void addTimeWorker(Duration period, Class<?> invokeClass, Runnable action) {
        TimeWorker worker = new TimeWorker(period, invokeClass, action);
        listeners.add(worker);
        log.info("Add time worker (inner created) {}", worker);
        CoreExecutor.runAsync(worker.getAction(), TimeManager.class);
    }

    public void removeTimeWorker(TimeWorker worker) {
        boolean remove = listeners.remove(worker);
        log.info("Try to remove time worker {} with result {}", worker, remove);
    }

}
