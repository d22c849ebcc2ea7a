package ru.cynelin.domain;

/**
 * The server method a request calls (its URL without the version), e.g. "register" for
 * "register/v1"; the ERP gets it as the task type.
 */
public interface MethodMapping {

    String getMethod();
}
