/*
 * Supplies the national catalog transport pieces that AbstractServerHelper calls: a response fetch
 * with a time limit, the host URL, JSON request builders and status checking. Only 200 and 201
 * pass the status check. Other statuses become a RefreshTokenException or a BaseServerException,
 * whose text comes from the status or the parsed response body. A request that fails with a 408
 * status is sent once more. The settings object is fetched once, when the helper is built.
 */
package ru.cynelin.start.server.national_catalog;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.BaseRequest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.server.exceptions.RefreshTokenException;
import ru.cynelin.start.server.AbstractServerHelper;
import ru.cynelin.start.server.crpt.domain.BaseResponse;
import ru.cynelin.start.server.exception.HttpStatus;

import static java.lang.String.format;
import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;
import static java.net.HttpURLConnection.HTTP_UNAVAILABLE;
import static org.apache.commons.lang3.StringUtils.defaultIfBlank;
import static ru.cynelin.start.server.MediaType.JSON_UTF_8;

public class NationalCatalogHelper extends AbstractServerHelper {

    private final NationalCatalogSettings settings = SettingsManager.getSettings(NationalCatalogSettings.class);

    public NationalCatalogHelper(NationalCatalogMapper mapper) {
        super(mapper);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected HttpResponse<String> getResponse(BaseRequest request) throws UnirestException {
        try {
            // Waits for the asynchronous string response for at most the configured timeout in
            // milliseconds. A timeout, interruption or request failure is rethrown wrapped in a
            // UnirestException.
            return (HttpResponse<String>) request
                    .asStringAsync().get(settings.getTimeout(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new UnirestException(e);
        }
    }

    @Override
    protected String getUrlToHost() {
        String url = settings.getBaseURL();
        String protocol = StringUtils.substringBefore(url, "://");
        // IDN.toASCII turns a Unicode host, such as the Cyrillic default URL, into the ASCII form
        // that HTTP needs. Only the text after "://" is converted. If the URL has no "://", the
        // host part comes out empty.
        String hostname = IDN.toASCII(StringUtils.substringAfter(url, "://"));

        return format("%s://%s", protocol, hostname);
    }

    /**
     * Both builders set Accept and Content-Type to JSON in UTF-8.
     */
    protected HttpRequestWithBody httpPostRequest(String url) {
        return Unirest.post(url)
                .header("Accept", JSON_UTF_8.toString())
                .header("Content-Type", JSON_UTF_8.toString());
    }

    protected HttpRequest httpGetRequest(String url) {
        return Unirest.get(url)
            .header("Accept", JSON_UTF_8.toString())
            .header("Content-Type", JSON_UTF_8.toString());
    }

    @Override
    protected String getResponseAsString(BaseRequest request, String requestName) {
         // Retries exactly once when the first attempt fails with HTTP 408. If the second attempt
         // fails, its exception propagates unchanged, as does any first failure with another
         // status.
         try {
            return super.getResponseAsString(request, requestName, false);
        } catch (BaseServerException e) {
            if (e.getHttpStatus() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                return super.getResponseAsString(request, requestName, false);
            }
            throw e;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void checkHttpStatus(HttpResponse<String> response) {

        try {
            if (response.getStatus() == HTTP_OK || response.getStatus() == HTTP_CREATED) {
                return;
            }

            else if (response.getStatus() == HTTP_UNAUTHORIZED) {
                // A 401 is reported as a RefreshTokenException rather than a BaseServerException,
                // with a fixed message that points the user to support.
                throw new RefreshTokenException("Ошибка авторизации в Национальном каталоге\n" +
                        "Обратитесь в службу поддержки Примеркасс");
            }
            else if (response.getStatus() == HTTP_FORBIDDEN) {
                // For a 403, the message is the text that HttpStatus knows for the code, or the
                // server's own status text if that is blank.
                throw new BaseServerException(defaultIfBlank(HttpStatus.getStatusText(response.getStatus()), response.getStatusText()), response.getStatus());
            }
            else if (response.getStatus() == HTTP_UNAVAILABLE) {
                throw new BaseServerException("Национальный каталог недоступен\n" +
                    "Попробуйте позднее", response.getStatus());
            }
            else {
                // For any other status, the body is parsed as a BaseResponse. Its error message,
                // or its description when the message is blank, becomes the exception text, and
                // its code replaces the HTTP status unless that code is 0.
                BaseResponse baseResponse = getServerMapper().getMapper().readValue(response.getBody(), BaseResponse.class);
                throw new BaseServerException(defaultIfBlank(baseResponse.getErrorMessage(), baseResponse.getDescription()),
                        detectHttpStatus(baseResponse.getCode(), response.getStatus()));
            }
        } catch (IOException e) {
            // A body that cannot be parsed falls back to the same status text used for a 403 and
            // keeps the HTTP status.
            throw new BaseServerException(defaultIfBlank(HttpStatus.getStatusText(response.getStatus()), response.getStatusText()),
                response.getStatus());
        }
    }

    /**
     * Keeps the HTTP status when the body's code is 0 and otherwise uses the code. For example,
     * code 0 with status 404 gives 404, while code 2 gives 2. A null code makes the unboxing
     * throw, and the catch then returns the HTTP status.
     */
    private int detectHttpStatus(Integer errorCode, int httpStatus) {
        try {
            return errorCode == 0 ? httpStatus : errorCode;
        } catch (Exception e) {
            return httpStatus;
        }
    }
}
