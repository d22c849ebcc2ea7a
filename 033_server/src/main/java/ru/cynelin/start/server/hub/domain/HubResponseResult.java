package ru.cynelin.start.server.hub.domain;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import ru.vallera.viki.lang.V;
import ru.cynelin.start.server.hub.task.TaskResultType;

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
    ERP_NOT_RESPOND(V.L("Kabinet.Error.ErpNotRespond")),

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

    /**
     * A result the server (hub or ERP) gave, as opposed to a failure on the register's side
     * (no connection, no answer, an unknown error).
     */
    public boolean isServerResult() {
        return this != CONNECTION_FAILURE && this != ERP_NOT_RESPOND && this != UNKNOWN;
    }

    /**
     * The result of a task processed by the ERP: success (with or without warning) is OK, an error
     * is a request failure.
     */
    public static HubResponseResult ofTaskResultType(TaskResultType type) {
        if (type == null) {
            return UNKNOWN;
        }
        return type == TaskResultType.ERROR ? REQUEST_FAILURE : OK;
    }

    @JsonCreator
    public static HubResponseResult toValue(String name) {
        return name != null ? cached.getOrDefault(name.toLowerCase(), UNKNOWN) : UNKNOWN;
    }
}
