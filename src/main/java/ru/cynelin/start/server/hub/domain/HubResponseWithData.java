package ru.cynelin.start.server.hub.domain;

/**
 * A hub answer carrying data of type D; S is the concrete response, returned by the setter.
 */
public class HubResponseWithData<D, S extends HubResponseWithData<D, S>> extends HubBaseResponse {
    private D data;

    public D getData() {
        return data;
    }

    @SuppressWarnings("unchecked")
    public S setData(D data) {
        this.data = data;
        return (S) this;
    }
}
