/*
 * Sends suggestion queries as JSON POSTs to a fixed host, authorizing each one with a token read
 * from the server settings when the helper is built. requestWrapper is the package entry point: it
 * restricts results to HubBaseResponse types, and any BaseServerException from the base class
 * becomes a HubServerException that carries only the message. checkHttpStatus replaces the base
 * rule with per-status errors.
 */
package ru.cynelin.start.server.dadata;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.io.IOException;

import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.AbstractServerHelper;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.server.MediaType;
import ru.cynelin.start.server.exception.ServerUnsuccessfulResponseException;
import ru.cynelin.start.server.dadata.domain.DaDataErrorResponse;
import ru.cynelin.start.server.hub.HubServerException;
import ru.cynelin.start.server.hub.domain.HubBaseResponse;

public class DaDataHelper extends AbstractServerHelper {
    private static final String DADATA_URL = "https://suggestions.dadata.ru/suggestions/api/4_1/rs";

    /**
     * Read once when the helper is created, so a token changed later in the settings is not used
     * by this helper.
     */
    private final ServerSettings settings = SettingsManager.getSettings(ServerSettings.class);

    @Override
    protected HttpRequestWithBody httpPostRequest(String url) {
        return Unirest.post(url)
            .header("Content-Type", MediaType.JSON_UTF_8.toString())
            .header("Authorization", "Token " + settings.getDaDataToken());
    }

    @Override
    protected HttpRequest httpGetRequest(String url) {
        return Unirest.get(url);
    }

    @Override
    protected String getUrlToHost() {
        return DADATA_URL;
    }

    final <T extends HubBaseResponse, R extends BaseRequest<T>>
    T requestWrapper(R request) throws HubServerException {
        return requestForObject(request);
    }

    private <T, R extends BaseRequest<T>> T requestForObject(R request) throws HubServerException {
        try {
            return postRequestForObject(request);
        } catch (BaseServerException e) {
            // Logs the full exception with its stack, because only the message is passed on to the
            // caller.
            log.error("", e);
            throw new HubServerException(e.getMessage());
        }
    }

    @Override
    protected void checkHttpStatus(HttpResponse<String> response) {
        switch (response.getStatus()) {
            case 200:
                return;
            case 403:
                // Reads the service's error message from a 403 body. This override declares no
                // checked exceptions, so HubServerException is unchecked and cannot be caught by
                // the IOException clause; only a body that fails to parse falls back to the status
                // exception.
                try {
                    String message = getServerMapper().getMapper().readValue(response.getBody(), DaDataErrorResponse.class).getMessage();
                    throw new HubServerException(message);
                } catch (IOException e) {
                    throw new ServerUnsuccessfulResponseException(response.getStatus());
                }
            case 404:
                // The fixed message makes a 404 look like a lost connection rather than a rejected
                // request.
                throw new HubServerException("Нет связи с сервером");
            default:
                throw new ServerUnsuccessfulResponseException(response.getStatus());
        }
    }
}
