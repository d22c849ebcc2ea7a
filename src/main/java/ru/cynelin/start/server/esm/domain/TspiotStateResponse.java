package ru.cynelin.start.server.esm.domain;

/**
 * The TS PIoT service of a KKT: its id and state text ("Работает" when running).
 */
public class TspiotStateResponse {
    private String id;
    private String serviceState;

    public String getId() {
        return id;
    }

    public String getServiceState() {
        return serviceState;
    }
}
