/*
 * Builds a basic-auth request to the fixed v1 load path carrying a token. The reply is read as a
 * plain String.
 */
package ru.cynelin.start.server.localcrpt.domain;

import ru.cynelin.start.server.kabinet.domain.BasicAuthRequest;
import ru.cynelin.start.server.localcrpt.CRPTLocalConst;

public class LoadTokenRequest extends BasicAuthRequest<String> {

    private final String token;

    public LoadTokenRequest(String login, String password,String token) {
        super(String.class, CRPTLocalConst.LOAD_TOKEN);
        setLogin(login);
        setPassword(password);
        this.token = token;
    }

}
