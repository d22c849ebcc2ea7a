/*
 * Wraps the active licences for the statistics report; the list is kept and returned as passed,
 * not copied.
 */
package ru.cynelin.start.server.statistics.domain;

import java.util.List;

public class StatisticsLicense {
    private final List<StatisticsActivationInfo> activations;

    public StatisticsLicense(List<StatisticsActivationInfo> activations) {
        this.activations = activations;
    }

    public List<StatisticsActivationInfo> getActivations() {
        return activations;
    }
}
