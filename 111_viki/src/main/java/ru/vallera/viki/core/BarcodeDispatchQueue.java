/*
 * Keeps a FIFO of pending events, along with bookkeeping for the handlers currently processing
 * them. Handlers are numbered by startHandler and released by finishHandler, and at most one of
 * them is tracked as nested at a time. Each clear bumps a generation counter, so an event taken
 * out before a clear cannot be pushed back afterwards through requeueFirst.
 */
package ru.vallera.viki.core;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

final class BarcodeDispatchQueue<T> {

    private final Deque<T> pendingEvents = new ArrayDeque<>();
    private final Set<Long> activeHandlerIds = new HashSet<>();
    private Long nestedHandlerId;
    private long generation;
    private long nextHandlerId;

    void offer(T event) {
        pendingEvents.offer(event);
    }

    T peek() {
        return pendingEvents.peek();
    }

    T poll() {
        return pendingEvents.poll();
    }

    int size() {
        return pendingEvents.size();
    }

    boolean hasActiveHandlers() {
        return !activeHandlerIds.isEmpty();
    }

    boolean isNestedHandlerActive() {
        return nestedHandlerId != null;
    }

    long startHandler(boolean nested) {
        // Ids start at 1 and only grow, so an id is never reused, even after clear.
        long handlerId = ++nextHandlerId;
        activeHandlerIds.add(handlerId);
        if (nested) {
            // A later nested start overwrites the earlier nested id, and only that latest id can
            // be unmarked by finishHandler.
            nestedHandlerId = handlerId;
        }
        return handlerId;
    }

    void finishHandler(long handlerId, boolean nested) {
        activeHandlerIds.remove(handlerId);
        // The id comparison stops an older nested handler that finishes late from clearing a newer
        // handler's nested mark.
        if (nested && nestedHandlerId != null && nestedHandlerId == handlerId) {
            nestedHandlerId = null;
        }
    }

    long generation() {
        return generation;
    }

    /**
     * Callers pass the generation they read from generation() when they took the event. For
     * example, if they read 3 and clear then runs (making it 4), this returns false and the event
     * is not put back.
     */
    boolean requeueFirst(T event, long eventGeneration) {
        if (generation != eventGeneration) {
            return false;
        }
        pendingEvents.offerFirst(event);
        return true;
    }

    /**
     * Without detaching, running handlers stay counted and still finish normally. The return value
     * is the number of events discarded.
     */
    int clear(boolean detachActiveHandlers) {
        generation++;
        int removedCount = pendingEvents.size();
        pendingEvents.clear();

        if (detachActiveHandlers) {
            activeHandlerIds.clear();
            nestedHandlerId = null;
        }
        return removedCount;
    }
}
