package ru.cynelin.start.server.esm.domain;

/**
 * The cash that asks the ESM: its device model and program version.
 */
public class ClientInfo {
    private final String name;
    private final String version;

    public ClientInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
