/*
 * One entry of ActiveLoyaltyProgramResponse.data; id has no setter or constructor argument, so it
 * is only read once filled from outside.
 */
package ru.cynelin.loyalty.domain.welcome.classes;

import java.io.Serializable;

/**
 * One loyalty program of the shop: its id, kind and settings.
 */
public class LoyaltyProgramData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private LoyaltyProgramType type;
    private LoyaltyProgramMeta meta;

    public LoyaltyProgramData() {
    }

    /**
     * Copies the type from meta so both agree; a null meta leaves type null, and the id stays null
     * here.
     */
    public LoyaltyProgramData(LoyaltyProgramMeta meta) {
        this.meta = meta;
        this.type = meta == null ? null : meta.getType();
    }

    public String getId() {
        return id;
    }

    public LoyaltyProgramType getType() {
        return type;
    }

    public LoyaltyProgramMeta getMeta() {
        return meta;
    }
}
