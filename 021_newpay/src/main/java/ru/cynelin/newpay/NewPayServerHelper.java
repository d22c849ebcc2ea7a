/*
 * Specializes the shared server helper for the NewPay service. It builds GET and POST requests
 * that carry the api key and user token from NewPaySettings, points them at the configured host,
 * and sends each one asynchronously with a per-request timeout. Replies are checked twice.
 * checkHttpStatus rejects any status but 200 and turns the body's error text into
 * ServerUnsuccessfulResponseException. createResponseObject turns a parsed BaseResponse with a
 * non-zero error code into BankAuthorizationException.
 */
package ru.cynelin.newpay;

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
import ru.cynelin.newpay.domain.BaseResponse;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.server.AbstractServerHelper;
import ru.cynelin.start.server.MediaType;
import ru.cynelin.start.server.exception.ServerUnsuccessfulResponseException;

public class NewPayServerHelper extends AbstractServerHelper {

    /**
     * Taken once when the helper is built, then read for the key, token and host on every request,
     * so a changed user token applies to the next request.
     */
    private final NewPaySettings settings = SettingsManager.getSettings(NewPaySettings.class);

    @Override
    protected HttpResponse<String> getResponse(BaseRequest request) throws UnirestException {
        try {
            // The wait time comes from a Request-Timeout header, in seconds. If the header is
            // absent or has no value it is 30; a value of 5 makes the future below wait 5 seconds.
            long timeout = request.getHttpRequest().getHeaders()
                    .getOrDefault("Request-Timeout", Collections.singletonList("30"))
                    .stream().findFirst().map(Long::parseLong).orElse(30L);
            // The header is removed before the request is started, so it is not sent to the
            // server. A non-numeric value, a timeout, an interrupt or a failure inside the request
            // all reach the catch and are rethrown as UnirestException.
            request.getHttpRequest().getHeaders().remove("Request-Timeout");
            return (HttpResponse<String>) request.asStringAsync().get(timeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new UnirestException(e);
        }

    }

    @Override
    protected boolean filterHeader(Map.Entry<String, List<String>> entry) {
        // Returns false for the six listed names, compared without regard to case, and true for
        // every other name; for example, api-key and user-token pass.
        return Stream.of("Accept-Encoding", "Accept-Language", "Authorization", "Content-Type", "User-Agent",
                        "Request-Timeout")
                .noneMatch(s -> StringUtils.equalsAnyIgnoreCase(s, entry.getKey()));
    }

    @Override
    protected <T> T createResponseObject(String response, Class<T> responseClass)
            throws BaseServerException {
        try {
            T result = super.createResponseObject(response, responseClass);
            if (result instanceof BaseResponse) {
                BaseResponse baseResponse = (BaseResponse) result;
                // A parsed BaseResponse whose error code is neither null nor 0 counts as a
                // failure. For example, code 0 passes, while code 3 throws with the server's error
                // text.
                if (baseResponse.getCodeError() != null && baseResponse.getCodeError() != 0) {
                    throw new BankAuthorizationException(baseResponse.getError());
                }
            }
            return result;
        } catch (IllegalAccessException | InstantiationException | IOException e) {
            try {
                // When the body does not fit the expected class, it is read again as a plain
                // BaseResponse to surface the server's error text. If even that fails, the
                // original parse message is used.
                BaseResponse re = getServerMapper().createAnyData(response, BaseResponse.class);
                throw new BankAuthorizationException(re.getError());
            } catch (IOException ex) {
                throw new BaseServerException(e.getMessage());
            }
        }
    }

    @Override
    protected String getResponseAsString(BaseRequest request, String requestName) {
        return super.getResponseAsString(request, requestName, false);
    }

    @Override
    protected void checkHttpStatus(HttpResponse<String> response) {
        // Only exactly 200 passes, so 201 or 204 also count as failures. The body is first read as
        // BaseResponse for the server's error text. Only an unreadable body falls back to a
        // localized message, chosen by whether the status is 404.
        if (response.getStatus() != 200) {
            try {
                BaseResponse re = getServerMapper().createAnyData(response.getBody(), BaseResponse.class);
                throw new ServerUnsuccessfulResponseException(re.getError(), response.getStatus());
            } catch (IOException e) {
                throw new ServerUnsuccessfulResponseException(response.getStatus() == 404 ?
                        V.L("Settings.Network.CheckConnectionError") : V.L("Settings.Network.WrongHTTPStatus"), response.getStatus());
            }

        }
    }

    @Override
    protected HttpRequestWithBody httpPostRequest(String url) {
        // POST bodies are sent as UTF-8 JSON, tagged with the language of the default locale (for
        // example ru), and carry the same two credentials as GET.
        return Unirest.post(url)
                .header("Content-Type", MediaType.JSON_UTF_8.toString())
                .header("Accept-Language", Locale.getDefault().getLanguage())
                .header("api-key", settings.getApiKey())
                .header("user-token", settings.getUserToken());
    }

    @Override
    protected HttpRequest httpGetRequest(String url) {
        return Unirest.get(url)
                .header("api-key", settings.getApiKey())
                .header("user-token", settings.getUserToken());
    }

    @Override
    protected String getUrlToHost() {
        return settings.getAgentHost();
    }

}
