/*
 * Service states paired with their display text, which is the text that wmic State values are
 * matched against.
 */
package ru.cynelin.start.services.comproxy;

import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public enum ServiceState {
    STOPPED("Stopped"),
    START_PENDING("Start Pending"),
    STOP_PENDING("Stop Pending"),
    RUNNING("Running"),
    CONTINUE_PENDING("Continue Pending"),
    PAUSE_PENDING("Pause Pending"),
    PAUSED("Paused"),
    UNKNOWN("Unknown"),
    NOT_INSTALLED("Not installed");

    private String value;

    ServiceState(String value) {
        this.value = value;
    }

    public String getDescription() {
        return value;
    }


    /**
     * Matching is case-insensitive, so "running" gives RUNNING and "stop pending" gives
     * STOP_PENDING; unmatched or null input gives NOT_INSTALLED.
     */
    public static ServiceState ofString(String value) {
        return Stream.of(ServiceState.values())
                .filter(v -> StringUtils.equalsIgnoreCase(v.value, value))
                .findFirst()
                .orElse(NOT_INSTALLED);
    }
}
