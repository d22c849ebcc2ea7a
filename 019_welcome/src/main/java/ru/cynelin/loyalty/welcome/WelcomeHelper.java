/*
 * Sends the loyalty service's HTTP calls through the shared AbstractServerHelper flow, and changes
 * how requests are built, run and judged. GET and POST requests carry JSON Accept and Content-Type
 * headers, and the target URL is taken whole from each request object. Each call waits no longer
 * than the timeout from WelcomeSettings. Responses are then screened by status: 200 and 201 pass,
 * 401 becomes a RefreshTokenException that the plugin's token logic catches, and other errors are
 * rebuilt from the JSON error body when it can be read.
 */
package ru.cynelin.loyalty.welcome;

import com.fasterxml.jackson.core.JacksonException;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.loyalty.WelcomeSettings;
import ru.cynelin.domain.BaseRequest;
import ru.cynelin.loyalty.domain.welcome.BaseResponse;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.server.exceptions.RefreshTokenException;
import ru.cynelin.start.server.AbstractServerHelper;
import ru.cynelin.start.server.MediaType;
import ru.cynelin.start.server.exception.HttpStatus;

/**
 * Хелпер для управления запросами на сервере
 */
public class WelcomeHelper extends AbstractServerHelper {

    private final WelcomeSettings settings;

    public WelcomeHelper() {
        super(new WelcomeServerMapper());
        // Settings are read once here, and getResponse takes its timeout from this object.
        settings = SettingsManager.getSettings(WelcomeSettings.class);
    }

    @Override
    protected HttpRequestWithBody httpPostRequest(String url) {
        return Unirest.post(url)
                .header("Accept", MediaType.JSON_UTF_8.toString())
                .header("Content-Type", MediaType.JSON_UTF_8.toString());
    }

    @Override
    protected HttpRequest httpGetRequest(String url) {
        return Unirest.get(url)
                .header("Accept", MediaType.JSON_UTF_8.toString())
                .header("Content-Type", MediaType.JSON_UTF_8.toString());
    }

    @Override
    protected String getUrlToHost() {
        // The host is returned empty because makeUrl ignores its host argument, so hosts travel
        // inside each request object (the plugin builds them with hosts from its settings).
        return "";
    }

    @Override
    protected <T, R extends BaseRequest<T>> String makeUrl(String host, R dto) {
        // The host parameter is not used; the full URL comes from dto.getUrl().
        return dto.getUrl();
    }

    @Override
    protected String getResponseAsString(com.mashape.unirest.request.BaseRequest request, String operationName) {
        return super.getResponseAsString(request, operationName, false);
    }

    @Override
    protected HttpResponse<String> getResponse(com.mashape.unirest.request.BaseRequest request) throws UnirestException {
        try {
            // Runs the request asynchronously and blocks for at most settings.getTimeout()
            // milliseconds. A timeout, an interruption or an execution failure is rethrown as
            // UnirestException, so callers see a single exception type.
            return request.asStringAsync().get(settings.getTimeout(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new UnirestException(e);
        }
    }

    /**
     * Отдельно обрабатываем 401 отклик в ходе подключения к welcome
     */
    @Override
    protected void checkHttpStatus(HttpResponse<String> response) {
        // Only 200 and 201 count as success; any other status, other 2xx codes included, falls
        // through to the error handling below.
        if (response.getStatus() == HttpURLConnection.HTTP_OK || response.getStatus() == HttpURLConnection.HTTP_CREATED) {
            return;
        }
        if (response.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // 401 is mapped to RefreshTokenException, the type WelcomePlugin.refreshToken catches
            // to drop a stale refresh token.
            throw new RefreshTokenException(
                    "Ошибка авторизации - Необходимо перезапросить токен"
            );
        }
        try {
            // The body is read as a BaseResponse. Its message, status and code are used, and the
            // HTTP status text and code fill in a blank message or a null status. Example: a 404
            // body with code E_CLIENT_NOT_FOUND and no message gives the 404 status text, status
            // 404 and that code, which getClientInfo tests for.
            BaseResponse baseResponse = getServerMapper().getMapper().readValue(response.getBody(), BaseResponse.class);
            throw new BaseServerException(
                    StringUtils.defaultIfBlank(baseResponse.getMessage(), HttpStatus.getStatusText(response.getStatus())),
                    ObjectUtils.defaultIfNull(baseResponse.getStatus(), response.getStatus())
            ).setCode(baseResponse.getCode());
        } catch (JacksonException e) {
            // If the body is not readable JSON, the parent's generic status handling decides.
            super.checkHttpStatus(response);
        }
    }
}
