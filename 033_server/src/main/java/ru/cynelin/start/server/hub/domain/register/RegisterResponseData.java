package ru.cynelin.start.server.hub.domain.register;

public class RegisterResponseData {

    private String owner;

    public String getOwner() {
        return owner;
    }

    /**
     * Returns this so setters can be chained.
     */
    public RegisterResponseData setOwner(String owner) {
        this.owner = owner;
        return this;
    }
}
