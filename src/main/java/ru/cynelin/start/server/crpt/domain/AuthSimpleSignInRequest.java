package ru.cynelin.start.server.crpt.domain;

import ru.cynelin.domain.BaseRequest;

/**
 * Sends the signed challenge for a long token; inn is sent only for a certificate by proxy.
 */
public class AuthSimpleSignInRequest extends BaseRequest<AuthSimpleSignInResponse> {
    private final String crptUuid;
    private final String crptData;
    private final String inn;

    public AuthSimpleSignInRequest(String uuid, String data, String inn) {
        super(AuthSimpleSignInResponse.class, String.format("%s/true-api/auth/simpleSignIn", "v3"));
        this.crptUuid = uuid;
        this.crptData = data;
        this.inn = inn;
    }
}
