/*
 * OFD connection part of a registration, with getters and fluent setters that return this for
 * chaining.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.objects;

/**
 * The OFD of the registration: name, INN, host and port.
 */
public class Ofd {
    private String name;
    private String inn;
    private String url;
    /**
     * Primitive, so it is 0 when the answer has no port or the setter was never called.
     */
    private int port;

    public String getName() {
        return name;
    }

    public String getInn() {
        return inn;
    }

    public String getUrl() {
        return url;
    }

    public int getPort() {
        return port;
    }

    public Ofd setName(String name) {
        this.name = name;
        return this;
    }

    public Ofd setInn(String inn) {
        this.inn = inn;
        return this;
    }

    public Ofd setUrl(String url) {
        this.url = url;
        return this;
    }

    public Ofd setPort(int port) {
        this.port = port;
        return this;
    }
}
