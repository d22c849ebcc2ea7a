package ru.cynelin.domain;

/**
 * Marks the data object carried by a BaseRequest.
 */
public interface BaseRequestData {
}
