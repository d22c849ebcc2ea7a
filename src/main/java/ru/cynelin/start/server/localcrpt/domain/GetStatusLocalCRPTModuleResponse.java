package ru.cynelin.start.server.localcrpt.domain;

import ru.cynelin.start.server.localcrpt.CRPTLocalStatuses;

/**
 * The state of the local module: its status, its version and whether it needs a database
 * download.
 */
public class GetStatusLocalCRPTModuleResponse extends BaseResponse {
    private CRPTLocalStatuses status;
    private String version;
    private boolean requiresDownload;

    public CRPTLocalStatuses getStatus() {
        return status;
    }

    public String getVersion() {
        return version;
    }

    public boolean isRequiresDownload() {
        return requiresDownload;
    }
}
