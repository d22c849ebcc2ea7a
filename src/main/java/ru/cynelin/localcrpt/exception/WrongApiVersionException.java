package ru.cynelin.localcrpt.exception;

import ru.cynelin.server.exceptions.CRPTException;

/**
 * The local module does not know the requested API path (HTTP 404): it speaks another API version.
 */
public class WrongApiVersionException extends CRPTException {

    public WrongApiVersionException() {
        super("Wrong API version of the local CRPT module", 404);
    }
}
