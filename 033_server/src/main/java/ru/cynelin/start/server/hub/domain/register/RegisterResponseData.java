package ru.cynelin.start.server.hub.domain.register;

import java.util.UUID;

public class RegisterResponseData {

    private String owner;
    /**
     * The UUID of the ERP that registered the register (ERP exchange).
     */
    private UUID erpUUID;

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

    public UUID getErpUUID() {
        return erpUUID;
    }

    public RegisterResponseData setErpUUID(UUID erpUUID) {
        this.erpUUID = erpUUID;
        return this;
    }
}
