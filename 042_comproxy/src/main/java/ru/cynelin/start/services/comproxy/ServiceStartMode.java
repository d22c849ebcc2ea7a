/*
 * Start modes parsed from wmic StartMode text. ofString upper-cases its input and maps anything
 * unmatched, null included, to UNKNOWN.
 */
package ru.cynelin.start.services.comproxy;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public enum ServiceStartMode {
    UNKNOWN,
    AUTO,
    MANUAL,
    DISABLED;

    public static ServiceStartMode ofString(String value) {
        try {
            return ServiceStartMode.valueOf(StringUtils.upperCase(value));
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    /**
     * UNKNOWN is what a service that is not installed reports.
     */
    public boolean isInstalled() {
        return this != UNKNOWN;
    }
}
