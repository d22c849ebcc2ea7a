/*
 * Two constants, ACTUAL and DEPRECATED, with no fields or behavior attached.
 */
package ru.cynelin.start.remote.utm;

public enum DistributiveType {
    ACTUAL,
    DEPRECATED
}
