package ru.cynelin.start.server.erp.domain;

import java.util.UUID;

/**
 * One message of the WebSocket exchange with the ERP (1C): the sender's UUID, the addressee's UUID
 * and the payload (tasks, task results or an error).
 */
public class Request<T> {

    private UUID uuid;
    private UUID destination;
    private T data;

    public UUID getUUID() {
        return uuid;
    }

    public Request<T> setUuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    public UUID getDestination() {
        return destination;
    }

    public Request<T> setDestination(UUID destination) {
        this.destination = destination;
        return this;
    }

    public T getData() {
        return data;
    }

    public Request<T> setData(T data) {
        this.data = data;
        return this;
    }
}
