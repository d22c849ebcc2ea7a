package ru.vallera.viki.core.utils;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.cynelin.utils.concurrent.ThreadUtils;

/**
 * Waiting for a condition with a time limit.
 */
public final class WaitingUtils {

    private static final Duration CHECK_INTERVAL = Duration.ofMillis(100);

    private WaitingUtils() {
    }

    /**
     * Checks the condition every 100 ms until it is true or the timeout has passed.
     *
     * @return whether the condition became true in time
     */
    public static boolean waitForTrue(BooleanSupplier condition, Duration timeout) {
        return ThreadUtils.waitWhile(condition, CHECK_INTERVAL, timeout);
    }
}
