package ru.cynelin.start.license.domain;

/**
 * Every answer of the licence server: a message (set on errors) and the data.
 */
public class BaseResponse<T> {
    private String message;
    private T data;

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
