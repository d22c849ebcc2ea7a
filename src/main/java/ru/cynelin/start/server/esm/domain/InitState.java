/*
 * Immutable report of one initialisation step, built only through the static factories because the
 * constructor is private.
 */
package ru.cynelin.start.server.esm.domain;

/**
 * State of one initialisation step reported to the listener.
 */
public class InitState {
    private final Step step;
    private final EsmInitState state;
    private final String message;
    private final Integer errorCode;

    private InitState(Step step, EsmInitState state, String message, Integer errorCode) {
        this.step = step;
        this.state = state;
        this.message = message;
        this.errorCode = errorCode;
    }

    public static InitState executing(Step step, String message) {
        return new InitState(step, EsmInitState.EXECUTING, message, null);
    }

    public static InitState complete(Step step) {
        // A completed step always carries the fixed message "Выполнено" and no error code.
        return new InitState(step, EsmInitState.COMPLETE, "Выполнено", null);
    }

    public static InitState fail(Step step, String message) {
        return new InitState(step, EsmInitState.FAIL, message, null);
    }

    public static InitState fail(Step step, String message, int errorCode) {
        // The code is both appended to the text and kept apart: message "X" with code 5 gives "X
        // (код 5)" and getErrorCode 5. The other factories leave the code null.
        return new InitState(step, EsmInitState.FAIL, message + " (код " + errorCode + ")", errorCode);
    }

    public Step getStep() {
        return step;
    }

    public EsmInitState getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // For example, "CREATE_SERVICE FAIL: X (код 5)".
        return step + " " + state + ": " + message;
    }
}
