/*
 * Builds Unirest requests to the local ESM HTTP API and turns its replies into results or
 * exceptions. getResponse sends a built request with a timeout taken from the request's own
 * header. checkHttpStatus turns a non-success status into an exception built from the JSON error
 * body. createResponseObject hands back String bodies without parsing.
 */
package ru.cynelin.start.server.esm.service;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.BaseRequest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.server.exceptions.EsmServiceException;
import ru.cynelin.start.server.AbstractServerHelper;
import ru.cynelin.start.server.MediaType;
import ru.cynelin.start.server.esm.domain.EsmErrorResponse;
import ru.cynelin.start.server.exception.HttpStatus;
import ru.cynelin.start.server.exception.ServerUnsuccessfulResponseException;

public class ESMServiceHelper extends AbstractServerHelper {

    public ESMServiceHelper(ESMServiceMapper esmServiceMapper) {
        super(esmServiceMapper);
    }

    protected final HttpRequestWithBody httpPostRequest(String url) {
        // Accept-Language is the JVM default locale's language, for example ru under a Russian
        // locale.
        return Unirest.post(url)
                .header("Content-Type", MediaType.JSON_UTF_8.toString())
                .header("Accept-Language", Locale.getDefault().getLanguage());
    }

    protected HttpRequest httpGetRequest(String url) {
        return Unirest.get(url)
                .header("Accept-Language", Locale.getDefault().getLanguage());
    }

    /**
     * Unlike the POST builder, PUT also sets Accept to JSON and sends no Accept-Language.
     */
    protected HttpRequestWithBody httpPutRequest(String url) {
        return Unirest.put(url)
                .header("Accept", MediaType.JSON_UTF_8.toString())
                .header("Content-Type", MediaType.JSON_UTF_8.toString());
    }

    protected HttpResponse<String> getResponse(BaseRequest request) throws UnirestException {
        long timeout = 0L;
        try {
            // Таймаут берётся из заголовка запроса, по умолчанию 30 секунд
            timeout = Long.parseLong(
                    request.getHttpRequest().getHeaders().
                            getOrDefault("X-REQUEST-TIMEOUT-MS", Collections.singletonList(String.valueOf(30_000L))).get(0));
            return request.asStringAsync().get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            log.debug("Request timeout={}ms url={}", timeout, request.getHttpRequest().getUrl());
            // Timeouts, interruptions, failed executions and bad header values all surface as one
            // UnirestException wrapping the cause.
            throw new UnirestException(e);
        }
    }

    protected void checkHttpStatus(HttpResponse<String> response) {
        try {
            if (!HttpStatus.isSuccess(response.getStatus())) {
                // errorText is used when it is not blank, otherwise errorDescription, together
                // with the ESM error code and the HTTP status.
                EsmErrorResponse baseResponse = getServerMapper().getMapper().readValue(response.getBody(), EsmErrorResponse.class);
                throw new EsmServiceException(
                        StringUtils.defaultIfBlank(baseResponse.getErrorText(), baseResponse.getErrorDescription()),
                        baseResponse.getErrorCode(), response.getStatus());
            }
        } catch (IOException e) {
            // Reached when the error body cannot be read as JSON; the message falls back from the
            // known status text to the one the server sent.
            throw new ServerUnsuccessfulResponseException(
                    StringUtils.defaultIfBlank(HttpStatus.getStatusText(response.getStatus()), response.getStatusText()),
                    response.getStatus());
        }
    }

    @Override
    protected <T> T createResponseObject(String response, Class<T> responseClass) throws IOException, InstantiationException, IllegalAccessException {
        // isAssignableFrom also holds for Object and CharSequence, so the raw body is returned for
        // those types as well.
        if (responseClass.isAssignableFrom(String.class)) return (T) response;

        return super.createResponseObject(response, responseClass);
    }

    protected String getUrlToHost() {
        // Fixed loopback address and port, so requests built on this base go to a service on the
        // same machine.
        return "http://127.0.0.1:51077/api/v1";
    }
}
