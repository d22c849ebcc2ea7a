/*
 * Turns a module status response into a version and status, substituting "Не определено" for a
 * missing response or version and not_configured for a missing response or status.
 */
package ru.cynelin.localcrpt;

import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;
import static ru.cynelin.start.server.localcrpt.CRPTLocalStatuses.not_configured;

import ru.cynelin.start.server.localcrpt.CRPTLocalStatuses;
import ru.cynelin.start.server.localcrpt.domain.GetStatusLocalCRPTModuleResponse;

public class CRPTLocalModuleInfo {
    private final String version;
    private final CRPTLocalStatuses status;

    public CRPTLocalModuleInfo() {
        this(null);
    }

    /**
     * The no-argument constructor passes null here, so it always yields the placeholder version
     * and not_configured.
     */
    public CRPTLocalModuleInfo(GetStatusLocalCRPTModuleResponse response) {
        if (response == null) {
            this.version = "Не определено";
            this.status = not_configured;
        } else {
            this.version = response.getVersion();
            this.status = defaultIfNull(response.getStatus(), not_configured);
        }
    }

    public String getVersion() {
        return version != null ? version : "Не определено";
    }

    public CRPTLocalStatuses getStatus() {
        return status;
    }

    public boolean getAvailable() {
        return getVersion().equals("Не определено");
    }
}
