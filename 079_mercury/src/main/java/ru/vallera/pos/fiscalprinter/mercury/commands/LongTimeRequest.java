/*
 * Gives long-running device commands a fixed one-minute reply wait; the response type and command
 * name pass unchanged to Request.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Duration;

public class LongTimeRequest<T extends Response> extends Request<T> {
    private static final Duration TIMEOUT = Duration.ofMinutes(1);

    public LongTimeRequest(Class<T> responseType, String command) {
        super(responseType, command);
    }

    /**
     * JsonIgnore keeps this timeout getter out of the request's serialized form.
     */
    @Override
    @JsonIgnore
    public Duration getWaitTimeout() {
        return TIMEOUT;
    }
}
