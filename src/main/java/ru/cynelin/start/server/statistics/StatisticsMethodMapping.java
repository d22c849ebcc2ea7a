/*
 * Single constant that maps the statistics call to the path segment statistics.
 */
package ru.cynelin.start.server.statistics;

/**
 * Methods of the statistics server.
 */
public enum StatisticsMethodMapping {
    STATISTICS("statistics");

    private final String method;

    StatisticsMethodMapping(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
