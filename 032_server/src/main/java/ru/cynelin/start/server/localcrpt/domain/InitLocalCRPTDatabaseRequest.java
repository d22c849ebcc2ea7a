/*
 * Builds a basic-auth request to initialize the local module's database with a token. It uses
 * either the v1 init path or that path under another API version.
 */
package ru.cynelin.start.server.localcrpt.domain;

import ru.cynelin.start.server.kabinet.domain.BasicAuthRequest;
import ru.cynelin.start.server.localcrpt.CRPTLocalConst;

/**
 * The reply is read as plain String rather than a typed response object.
 */
public class InitLocalCRPTDatabaseRequest extends BasicAuthRequest<String> {

    /**
     * Final and set in both constructors, so every instance carries the token given at
     * construction, even if null.
     */
    private final String token;

    public InitLocalCRPTDatabaseRequest(String login,
                                        String password,
                                        String token) {
        super(String.class, CRPTLocalConst.INIT_DB);
        setLogin(login);
        setPassword(password);
        this.token = token;
    }

    public InitLocalCRPTDatabaseRequest(String apiVersion, String login, String password, String token) {
        super(String.class, CRPTLocalConst.path(apiVersion, CRPTLocalConst.INIT_DB));
        setLogin(login);
        setPassword(password);
        this.token = token;
    }

}
