package ru.cynelin.start.server.hub.domain.edo;

import com.mashape.unirest.http.HttpResponse;

/**
 * The EDO operator answered that the certificate's owner is not registered with it yet (API error 3103).
 */
public class EdoNeedRegisterException extends EdoUnsuccessfulResponseException {

    private static final long serialVersionUID = 4675520134853204431L;

    public EdoNeedRegisterException(HttpResponse<?> response, EdoBadResponse badResponse) {
        super(response, badResponse);
    }
}
