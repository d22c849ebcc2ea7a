/*
 * Serialises event handling per scenario: a caller waits up to 100 ms for the flag, runs its task,
 * then clears the flag. A flag held for more than one second counts as expired and may be taken
 * over, so a stuck handler blocks other events of its scenario for about a second at most.
 */
package ru.vallera.viki.core;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.core.base.Scenario;
import ru.cynelin.utils.time.Timer;

/**
 * Локер для блокировки вызова событий на время выполнения предыдущего
 * на каждый сценарий блокировка своя
 */
class EventLock {

    private static final Logger log = LoggerFactory.getLogger(EventLock.class);

    private static final long LOCK_EXPIRATION_TIME_NANOS = TimeUnit.SECONDS.toNanos(1);
    private static final Duration TRY_LOCK_TIME = Duration.ofMillis(100);

    private final String scenarioClass;
    private AtomicBoolean locked = new AtomicBoolean(false);

    /**
     * Время последнего захвата блокировки
     */
    private AtomicLong lockedOn = new AtomicLong(System.nanoTime());

    EventLock(Class<? extends Scenario> scenarioClass) {
        this.scenarioClass = scenarioClass.getSimpleName();
    }

    void unlockIfLocked() {
        locked.set(false);
    }

    /**
     * An event that cannot get the lock within the wait is dropped with a warning, not queued.
     */
    void tryExecuteWithLock(String eventClass, Runnable executeWithLock) {
        final long startTime = System.nanoTime();
        if (!tryLockWithTimer()) {
            log.warn("{}#{} event skipped (scenario locked)", scenarioClass, eventClass);
            return;
        }
        // Taken after acquisition, so it is never earlier than the lockedOn value this thread set;
        // the finally block compares the two to tell whether the lock was taken over meanwhile.
        long currentThreadLockTime = System.nanoTime();
        try {
            long acquiredTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
            if (acquiredTime > 0) {
                log.debug("Lock for {}#{} event acquired in {} ms", scenarioClass, eventClass, acquiredTime);
            }
            executeWithLock.run();
        } finally {
            // Не снимаем блокировку, если после истечения ее срока ее уже захватил другой поток.
            if (currentThreadLockTime >= lockedOn.get()) {
                // Example: this thread locks at 0 s and runs for 1.5 s; another thread takes the
                // expired lock at 1.2 s, moving lockedOn past this thread's time, so this thread
                // leaves the flag set.
                unlockIfLocked();
            }
        }
    }

    private boolean tryLock() {
        if (!locked.getAndSet(true) || isExpired()) {
            lockedOn.set(System.nanoTime());
            return true;
        }
        return false;
    }

    private boolean tryLockWithTimer() {
        if (tryLock()) {
            return true;
        }
        Timer timer = Timer.of(TRY_LOCK_TIME);
        while (timer.isNotExpired()) {
            if (tryLock()) {
                return true;
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                log.error("Error while try lock with timer", e);
            }
        }
        return false;
    }

    private boolean isExpired() {
        return Math.abs(System.nanoTime() - lockedOn.get()) > LOCK_EXPIRATION_TIME_NANOS;
    }
}
