/*
 * The state of one initialisation step, carried inside each InitState.
 */
package ru.cynelin.start.server.esm.domain;

public enum EsmInitState {
    WAITING,
    EXECUTING,
    COMPLETE,
    FAIL
}
