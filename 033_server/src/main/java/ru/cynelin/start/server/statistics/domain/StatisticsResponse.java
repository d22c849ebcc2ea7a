/*
 * Holds the version string and notification text of a statistics reply; with no setters or
 * constructor, both stay null unless filled from outside.
 */
package ru.cynelin.start.server.statistics.domain;

public class StatisticsResponse {
    private String version;
    private String notificationText;

    public String getVersion() {
        return version;
    }

    public String getNotificationText() {
        return notificationText;
    }

    @Override
    public String toString() {
        // Prints both fields, showing the word null for any that is unset.
        return "UpdateResponse{" +
                ", version='" + version + '\'' +
                ", notificationText='" + notificationText + '\'' +
                '}';
    }
}
