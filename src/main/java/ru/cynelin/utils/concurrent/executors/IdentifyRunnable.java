package ru.cynelin.utils.concurrent.executors;

/**
 * A task whose identity (equals/hashCode) groups the runs that must not overlap.
 */
public interface IdentifyRunnable extends Runnable {
}
