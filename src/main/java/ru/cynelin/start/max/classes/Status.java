package ru.cynelin.start.max.classes;

/**
 * State of a Max answer.
 */
public enum Status {
    success,
    error
}
