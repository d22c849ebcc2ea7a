/*
 * Builds a basic-auth status request for the local module. It uses either the fixed v1 path or the
 * same path moved to a given API version.
 */
package ru.cynelin.start.server.localcrpt.domain;

import ru.cynelin.start.server.kabinet.domain.BasicAuthRequest;
import ru.cynelin.start.server.localcrpt.CRPTLocalConst;

public class GetStatusLocalCRPTModuleRequest extends BasicAuthRequest<GetStatusLocalCRPTModuleResponse> {

    public GetStatusLocalCRPTModuleRequest(String login, String password) {
        super(GetStatusLocalCRPTModuleResponse.class, CRPTLocalConst.STATUS_DB);
        setLogin(login);
        setPassword(password);
    }

    public GetStatusLocalCRPTModuleRequest(String apiVersion, String login, String password) {
        // The path helper swaps the version prefix, so "v2" gives "api/v2/status".
        super(GetStatusLocalCRPTModuleResponse.class, CRPTLocalConst.path(apiVersion, CRPTLocalConst.STATUS_DB));
        setLogin(login);
        setPassword(password);
    }
}
