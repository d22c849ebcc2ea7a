/*
 * Maps one place of business from JSON: FIAS id, address, KPP and the EGAIS block flag. It is
 * read-only through getters.
 */
package ru.cynelin.start.server.crpt.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A place of business (МОД) of the participant with its FIAS id.
 */
public class MOD {
    @JsonProperty("fiasId")
    private String fiasId;
    @JsonProperty("address")
    private String address;
    @JsonProperty("kpp")
    private String kpp;
    /**
     * The JSON key "isBlockedEgais" fills this field, and an absent key leaves it false.
     */
    @JsonProperty("isBlockedEgais")
    private boolean blockedEgais;

    public String getFiasId() {
        return fiasId;
    }

    public String getAddress() {
        return address;
    }

    public String getKpp() {
        return kpp;
    }

    public boolean isBlockedEgais() {
        return blockedEgais;
    }
}
