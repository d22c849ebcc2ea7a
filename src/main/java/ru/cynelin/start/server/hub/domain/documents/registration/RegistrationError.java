/*
 * Copies the error code and message out of a failed RegistrationEntity so they can be sent on
 * their own.
 */
package ru.cynelin.start.server.hub.domain.documents.registration;

import ru.vallera.pos.registration.RegistrationEntity;
import ru.vallera.pos.registration.RegistrationErrorCode;

/**
 * The error of a failed registration: its code and message.
 */
public class RegistrationError {
    private RegistrationErrorCode code;
    private String message;

    public RegistrationError() {
    }

    /**
     * Reads both values once at construction, so later changes to the entity are not seen; a null
     * entity throws NullPointerException.
     */
    public RegistrationError(RegistrationEntity entity) {
        this.code = entity.getErrorCode();
        this.message = entity.getErrorMessage();
    }

    public RegistrationErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
