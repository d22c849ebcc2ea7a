/*
 * Sends HTTP calls to the payment service through Unirest on top of AbstractServerHelper. POST and
 * GET requests carry the api-key and user-token from YandexPaySettings, and the base address comes
 * from the configured agent host. Responses are awaited on an async future with a per-request
 * timeout. Any status other than 200 becomes ServerUnsuccessfulResponseException. A parsed body
 * that is a BaseResponse with a non-zero codeError becomes BankAuthorizationException.
 */
package ru.cynelin.yandex;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.BaseRequest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.bank.exception.BankAuthorizationException;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.server.AbstractServerHelper;
import ru.cynelin.start.server.MediaType;
import ru.cynelin.start.server.exception.ServerUnsuccessfulResponseException;
import ru.cynelin.yandex.domain.BaseResponse;

public class YandexPayServerHelper extends AbstractServerHelper {
    private final YandexPaySettings settings;

    public YandexPayServerHelper() {
        // Request bodies serialized through this mapper leave out fields whose value is null
        // instead of sending them as JSON null.
        getServerMapper().getMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Settings are fetched once here and read again by each request builder below.
        settings = SettingsManager.getSettings(YandexPaySettings.class);
    }

    // Таймаут (в секундах) берётся из служебного заголовка Request-Timeout, который удаляется перед отправкой
    protected HttpResponse<String> getResponse(BaseRequest request) throws UnirestException {
        try {
            // Example: a header value of 5 waits 5 seconds and an absent header waits 30. A
            // non-numeric value makes parseLong throw, which the catch below wraps.
            final long timeout = request.getHttpRequest().getHeaders()
                    .getOrDefault("Request-Timeout", Collections.singletonList("30"))
                    .stream().findFirst()
                    .map(Long::parseLong).orElse(30L);

            request.getHttpRequest().getHeaders().remove("Request-Timeout");

            // A timeout, an interruption or a failure inside the future all reach the catch and
            // are rethrown as UnirestException with the cause kept.
            return request.asStringAsync().get(timeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new UnirestException(e);
        }
    }

    protected boolean filterHeader(Map.Entry<String, List<String>> e) {
        // Returns true only for header names outside this fixed list, compared case-insensitively.
        // For example, "authorization" is rejected, while "api-key" and "user-token" pass.
        return Stream.of(
                        "Accept-Encoding",
                        "Accept-Language",
                        "Authorization",
                        "Content-Type",
                        "User-Agent",
                        "Request-Timeout")
                .noneMatch(s -> StringUtils.equalsAnyIgnoreCase(s, e.getKey()));
    }

    @Override
    protected <T> T createResponseObject(String response, Class<T> responseClass) throws BaseServerException {
        try {
            T result = super.createResponseObject(response, responseClass);
            if (result instanceof BaseResponse) {
                BaseResponse baseResponse = (BaseResponse) result;
                // A null or zero codeError counts as success. Any other value, e.g. 101, throws
                // with the message from getError().
                if (baseResponse.getCodeError() != null && baseResponse.getCodeError() != 0) {
                    throw new BankAuthorizationException(baseResponse.getError());
                }
            }
            return result;
        } catch (IllegalAccessException | InstantiationException | IOException e) {
            // When the body does not map to the requested class, it is parsed again as a plain
            // BaseResponse so the server's error text is reported; if that parse also fails, the
            // original parsing message is used.
            try {
                BaseResponse baseResponse = getServerMapper().createAnyData(response, BaseResponse.class);
                throw new BankAuthorizationException(baseResponse.getError());
            } catch (IOException exception) {
                throw new BaseServerException(e.getMessage());
            }
        }
    }

    protected String getResponseAsString(BaseRequest request, String description) {
        // Delegates to the base method with its third argument fixed to false.
        return super.getResponseAsString(request, description, false);
    }

    protected void checkHttpStatus(HttpResponse<String> response) {
        // Even other 2xx codes fail here. The body is first read as BaseResponse to surface the
        // server's error. Only if that parse throws IOException is a localized message used: the
        // connection-check one for 404 and the wrong-status one for any other code.
        if (response.getStatus() != 200) {
            try {
                BaseResponse baseResponse = getServerMapper().createAnyData(response.getBody(), BaseResponse.class);
                throw new ServerUnsuccessfulResponseException(baseResponse.getError(), response.getStatus());
            } catch (IOException e) {
                throw new ServerUnsuccessfulResponseException(response.getStatus() == 404
                        ? V.L("Settings.Network.CheckConnectionError")
                        : V.L("Settings.Network.WrongHTTPStatus"), response.getStatus());
            }
        }
    }

    protected HttpRequestWithBody httpPostRequest(String path) {
        // Each POST declares a JSON body and sends the default locale's language code, e.g. "ru",
        // plus both credentials, read from settings at call time.
        return Unirest.post(path)
                .header("Content-Type", MediaType.JSON_UTF_8.toString())
                .header("Accept-Language", Locale.getDefault().getLanguage())
                .header("api-key", settings.getApiKey())
                .header("user-token", settings.getUserToken());
    }

    protected HttpRequest httpGetRequest(String path) {
        // GET requests carry only the two credentials, without Content-Type or Accept-Language.
        return Unirest.get(path)
                .header("api-key", settings.getApiKey())
                .header("user-token", settings.getUserToken());
    }

    protected String getUrlToHost() {
        return settings.getAgentHost();
    }
}
