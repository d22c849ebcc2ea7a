package ru.cynelin.start.server.hub.domain;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import ru.vallera.viki.lang.V;

public enum HubResponseResult {

    /**
     * OK and NEED_HANDSHAKE carry an empty message.
     */
    OK(""),

    NEED_UPDATE(V.L("Kabinet.Error.NeedUpdate")),
    NEED_HANDSHAKE(""),
    NEED_REGISTERED(V.L("Kabinet.Error.NeedRegister")),
    USER_FAILURE(V.L("Kabinet.Error.Default")),
    REQUEST_FAILURE(V.L("Kabinet.Error.Default")),
    CONNECTION_FAILURE(V.L("Kabinet.Error.Default")),

    UNKNOWN(V.L("Kabinet.Error.Unknown"));

    /**
     * Keyed by lower-case name so toValue ignores case: "need_update" and "NEED_UPDATE" both map
     * to NEED_UPDATE.
     */
    private static Map<String, HubResponseResult> cached = Arrays.stream(values()).collect(Collectors.toMap(k -> k.name().toLowerCase(), k -> k));

    private String message;

    HubResponseResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccessful() {
        return this == OK;
    }

    /**
     * Only NEED_UPDATE counts as unresolvable.
     */
    public boolean isUnresolvableFailure() {
        return this == NEED_UPDATE;
    }

    @JsonCreator
    public static HubResponseResult toValue(String name) {
        return name != null ? cached.getOrDefault(name.toLowerCase(), UNKNOWN) : UNKNOWN;
    }
}
