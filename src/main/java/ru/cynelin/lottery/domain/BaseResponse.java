package ru.cynelin.lottery.domain;

/**
 * Common part of the lottery API answers: the message the server gives with an error status.
 */
public class BaseResponse {

    private String message;

    public String getMessage() {
        return message;
    }
}
