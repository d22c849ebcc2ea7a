/*
 * Performs the HTTP exchange for the market connector on top of AbstractServerHelper. It builds
 * JSON GET and POST requests to the host from the settings, waits for the asynchronous reply no
 * longer than the configured timeout, and retries once on a 408. Each time the host URL is
 * fetched, it rebuilds the mapper if the naming strategy in the settings has changed. Replies
 * outside 200–207 become BaseServerException, with text and status taken from the reply body where
 * possible.
 */
package ru.cynelin.start.server.kontur_market;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.BaseRequest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.server.AbstractServerHelper;
import ru.cynelin.start.server.MediaType;
import ru.cynelin.start.server.exception.HttpStatus;
import ru.cynelin.start.server.kontur_market.domain.BaseResponse;

public class KonturMarketHelper extends AbstractServerHelper {

    private final KonturMarketSettings settings = SettingsManager.getSettings(KonturMarketSettings.class);

    public KonturMarketHelper(KonturMarketMapper mapper) {
        super(mapper);
    }

    @Override
    protected HttpResponse<String> getResponse(BaseRequest request) throws UnirestException {
        try {
            // Timeout is in milliseconds; a timeout, interruption or request failure is wrapped in
            // UnirestException.
            return request.asStringAsync().get(settings.getTimeout(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new UnirestException(e);
        }
    }

    @Override
    protected String getUrlToHost() {
        // Rebuilding the mapper here lets a changed naming-strategy setting apply without
        // recreating the helper.
        invalidateNamingStrategy();
        return settings.getServicesHost();
    }

    private void invalidateNamingStrategy() {
        PropertyNamingStrategy requiredNamingStrategy = settings.getNamingStrategy();
        PropertyNamingStrategy currentNamingStrategy = getServerMapper().getMapper().getPropertyNamingStrategy();
        // notEqual also treats null and non-null as different, so a missing current strategy is
        // replaced.
        if (ObjectUtils.notEqual(currentNamingStrategy, requiredNamingStrategy)) {
            setServerMapper(new KonturMarketMapper(requiredNamingStrategy));
        }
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
    protected String getResponseAsString(BaseRequest request, String requestName) {
        try {
            // The third argument false is fixed for both the first call and the retry.
            return super.getResponseAsString(request, requestName, false);
        } catch (BaseServerException e) {
            // retry once on request timeout
            if (e.getHttpStatus() == 408) {
                // Only one retry: a second 408 or any other error from it propagates to the
                // caller.
                return super.getResponseAsString(request, requestName, false);
            }
            throw e;
        }
    }

    @Override
    protected void checkHttpStatus(HttpResponse<String> response) {
        try {
            // Statuses 200–207 inclusive count as success; any other status throws.
            if (response.getStatus() < 200 || response.getStatus() > 207) {
                if (response.getStatus() == 401) {
                    // Thrown without a status code, unlike the other branches.
                    throw new BaseServerException("Ошибка авторизации\nОбратитесь в службу поддержки Вектор");
                } else if (response.getStatus() == 403) {
                    throw new BaseServerException(StringUtils.defaultIfBlank(HttpStatus.getStatusText(response.getStatus()), response.getStatusText()), response.getStatus());
                } else if (response.getStatus() == 503 || response.getStatus() == 502) {
                    throw new BaseServerException("Сервис недоступен\nПопробуйте позднее", response.getStatus());
                }
                // For other statuses the body is parsed as BaseResponse; a body that cannot be
                // parsed lands in the IOException branch.
                BaseResponse baseResponse = getServerMapper().getMapper().readValue(response.getBody(), BaseResponse.class);
                // Prefers message over error when message is not blank.
                throw new BaseServerException(StringUtils.defaultIfBlank(baseResponse.getMessage(), baseResponse.getError()), detectHttpStatus(baseResponse.getStatus(), response.getStatus()));
            }
        } catch (IOException e) {
            // Falls back to the standard text for the status code, or the reply's own status text
            // when that is blank.
            throw new BaseServerException(StringUtils.defaultIfBlank(HttpStatus.getStatusText(response.getStatus()), response.getStatusText()), response.getStatus());
        }
    }

    private int detectHttpStatus(Integer errorCode, int httpStatus) {
        try {
            // The body status wins unless it is 0; e.g. a body status of 0 with HTTP 500 gives
            // 500. A null body status fails on unboxing and also yields the HTTP status.
            return errorCode == 0 ? httpStatus : errorCode;
        } catch (Exception e) {
            return httpStatus;
        }
    }
}
