/*
 * Wraps a StatusItem with format arguments and an optional expiry timer, so a status line can be
 * shown and, if it is temporary, dropped once its time runs out. Equality, hashing and ordering
 * all use the StatusItem alone. Two messages for the same item with different parameters therefore
 * count as equal and sort together.
 */
package ru.vallera.viki.gwt.entities.status;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.cynelin.header.status.StatusItem;
import ru.cynelin.utils.time.Timer;

public class StatusMessage implements Comparable<StatusMessage> {
    private final StatusItem status;
    private final Object[] parameters;
    @Nullable
    private final Timer expiredTimer;

    public StatusMessage(final StatusItem status, final String... parameters) {
        this.status = status;
        this.parameters = parameters;
        this.expiredTimer = null;
    }

    /**
     * expiredIn is read as milliseconds through Duration.ofMillis, so 3000 gives a three-second
     * timer; without this constructor the message is never temporary.
     */
    public StatusMessage(final StatusItem status, final long expiredIn, final String... parameters) {
        this.status = status;
        this.expiredTimer = Timer.of(Duration.ofMillis(expiredIn));
        this.parameters = parameters;
    }

    public String getText() {
        // With no parameters the raw item text is returned, so String.format never runs on it.
        if ((parameters != null) && (parameters.length > 0)) {
            return String.format(status.getText(), parameters);
        }
        return status.getText();
    }

    public boolean isTemporary() {
        return expiredTimer != null;
    }

    public boolean isExpired() {
        return isTemporary() && expiredTimer != null && expiredTimer.isExpired();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final StatusMessage that = (StatusMessage) o;

        // Items are compared by identity, and the parameters and timer are ignored.
        return status == that.status;

    }

    @Override
    public int hashCode() {
        return status.hashCode();
    }

    public StatusItem getStatus() {
        return status;
    }

    @Override
    public int compareTo(@NotNull final StatusMessage o) {
        return status.compareTo(o.getStatus());
    }
}
