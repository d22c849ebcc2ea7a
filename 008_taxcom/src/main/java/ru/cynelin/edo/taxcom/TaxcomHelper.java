/*
 * Sends GET and POST requests to the Taxcom host through Unirest and returns raw response bodies
 * as bytes. Both request methods attach the integrator id header from the settings and add the
 * access token header only when one is given. They then send the request, log it through
 * requestToString, and check the status with checkHttpStatusInner before reading the body.
 * Transport failures become ServerUnavailableException. Non-200 replies are parsed into
 * EdoBadResponse and raised as EDO exceptions, and body read failures become
 * EdoUnsuccessfulResponseException.
 */
package ru.cynelin.edo.taxcom;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.utils.BytesUtils;
import ru.cynelin.start.server.AbstractServerHelper;
import ru.cynelin.start.server.exception.ServerUnavailableException;
import ru.cynelin.start.server.hub.domain.edo.EdoBadResponse;
import ru.cynelin.start.server.hub.domain.edo.EdoNeedRegisterException;
import ru.cynelin.start.server.hub.domain.edo.EdoUnsuccessfulResponseException;
import ru.cynelin.utils.time.StopTimer;

public class TaxcomHelper extends AbstractServerHelper {

    private final static Logger log = LoggerFactory.getLogger(TaxcomHelper.class);

    /**
     * Read once per helper instance; every request and getUrlToHost take the integrator id and
     * host from it.
     */
    private final EdoSettings edoSettings = SettingsManager.getSettings(EdoSettings.class);

    public TaxcomHelper() {
        super(new TaxcomMapper());
    }

    @Override
    protected HttpRequestWithBody httpPostRequest(String url) {
        return Unirest.post(url)
                .header("Integrator-Id", edoSettings.getIntegratorId());
    }

    @Override
    protected HttpRequest httpGetRequest(String url) {
        return Unirest.get(url)
                .header("Integrator-Id", edoSettings.getIntegratorId());
    }

    @Override
    protected String getUrlToHost() {
        return edoSettings.getTaxcomType().getHost();
    }

    /**
     * @param path полный адрес запроса
     * @param body тело запроса
     * @return ответ от сервера
     */
    public byte[] rawRequestWithBody(String path, String token, byte[] body) {
        // Started before the request is built, so the logged time covers sending and receiving.
        StopTimer timer = new StopTimer();
        HttpResponse<InputStream> res;
        try {
            HttpRequestWithBody requestBase = httpPostRequest(path);
            // A null token skips the header, as TaxcomServer.getToken does for certificate login.
            if (token != null) {
                requestBase.header("Assistant-key", token);
            }
            res = requestBase
                    .body(body)
                    .asBinary();
            log.debug("Request ({}) processed in {}: http status = {}", requestToString(requestBase, path),
                    timer.getElapsedTimeAsString(), res.getStatus());
        } catch (Exception e) {
            // Any failure in this block, including connection errors, is reported with the
            // requested path.
            throw new ServerUnavailableException(String.format("Нет связи с сервером:\n%s", path), e);
        }
        // Status is checked before the body is read, because on error the check consumes the body
        // as text.
        checkHttpStatusInner(res);
        byte[] bytesResult;
        try {
            bytesResult = IOUtils.toByteArray(res.getBody());
            log.debug("Response bytes is {}", BytesUtils.toString(bytesResult));
        } catch (IOException e) {
            // An unreadable success body is reported as an EDO server error, not as a connection
            // error.
            throw new EdoUnsuccessfulResponseException("Ошибка работы с сервером товарооборота");
        }
        return bytesResult;
    }

    /**
     * Only status 200 passes; any other, e.g. 201 or 404, is an error whose body is decoded as
     * UTF-8 JSON into EdoBadResponse.
     */
    private void checkHttpStatusInner(HttpResponse<InputStream> httpResponse) {
        if (httpResponse.getStatus() == 200) {
            return;
        }
        try {
            EdoBadResponse edoBadResponse = getServerMapper()
                    .createAnyData(
                            IOUtils.toString(httpResponse.getBody(), StandardCharsets.UTF_8),
                            EdoBadResponse.class);
            log.error("Error on exchange with tobacco server: {}", edoBadResponse);
            // API error code 3103 is raised as EdoNeedRegisterException; every other parsed code
            // becomes EdoUnsuccessfulResponseException carrying the response and parsed details.
            if (edoBadResponse.getApiErrorCode() == 3103) {
                throw new EdoNeedRegisterException(httpResponse, edoBadResponse);
            }
            throw new EdoUnsuccessfulResponseException(httpResponse, edoBadResponse);
        } catch (EdoUnsuccessfulResponseException e) {
            throw e;
        } catch (Exception e) {
            log.error("Error on parse error description", e);
            throw new EdoUnsuccessfulResponseException(httpResponse);
        }
    }

    /**
     * Same flow as rawRequestWithBody but as a GET with no body and no debug dump of the response
     * bytes; each pair becomes a query parameter, and no pairs means none.
     */
    public byte[] rawRequest(String path, String token, ImmutablePair<String, String>... params) {
        StopTimer timer = new StopTimer();
        HttpResponse<InputStream> res;
        try {
            HttpRequest request = httpGetRequest(path);
            if (token != null) {
                request.header("Assistant-key", token);
            }
            for (ImmutablePair<String, String> param : params) {
                request.queryString(param.getKey(), param.getValue());
            }

            res = request.asBinary();
            log.debug("Request ({}) processed in {}: http status = {}", requestToString(request, path),
                    timer.getElapsedTimeAsString(), res.getStatus());
        } catch (Exception e) {
            throw new ServerUnavailableException(String.format("Нет связи с сервером:\n%s", path), e);
        }
        checkHttpStatusInner(res);
        try {
            return IOUtils.toByteArray(res.getBody());
        } catch (IOException e) {
            throw new EdoUnsuccessfulResponseException("Ошибка работы с сервером товарооборота");
        }
    }

    /**
     * Builds multi-line log text with class name, URL, headers and body; any failure, even an
     * Error, falls back to defaultValue, which callers pass as the path, so logging never breaks a
     * request.
     */
    private String requestToString(HttpRequest request, String defaultValue) {
        try {
            StringBuilder sb = new StringBuilder(request.getClass().getSimpleName())
                    .append("{");
            sb.append("\n").append("url: ").append('\"').append(request.getUrl()).append('\"');
            // Header names are matched case-insensitively; every other header lists all its values
            // quoted and comma-separated.
            if (!request.getHeaders().isEmpty()) {
                // значение ключа доступа в лог не выводится
                sb.append("\n").append("headers: ")
                        .append('{')
                        .append(request.getHeaders().entrySet().stream()
                                .map(entry -> entry.getKey() + " = {"
                                        + ("Assistant-key".equalsIgnoreCase(entry.getKey()) ? "\"***\""
                                        : entry.getValue().stream()
                                        .map(value -> '\"' + value + '\"')
                                        .collect(Collectors.joining(", "))) + "}")
                                .collect(Collectors.joining(", ")))
                        .append('}');
            }
            // Body is appended only when the request has entity content, and that content stream
            // is read in full into the log text.
            if (request.getBody() != null
                    && request.getBody().getEntity() != null
                    && request.getBody().getEntity().getContent() != null) {
                InputStream inputStream = request.getBody().getEntity().getContent();
                sb.append("\n").append("body: ")
                        .append(BytesUtils.toString(IOUtils.toByteArray(inputStream)));
            }
            return sb.toString();
        } catch (Throwable e) {
            return defaultValue;
        }
    }
}
