/*
 * Sends raw HTTP requests to the Taxcom exchange server and returns response bodies as bytes.
 * rawRequestWithBody (POST) and rawRequest (GET) both attach the integrator header and an optional
 * session token. Each logs the exchange, then hands the response to checkHttpStatusInner, then
 * reads the body. The response body stream is read more than once: for the debug log, for error
 * parsing and for the result. Each reader resets it afterwards so the next one starts at the
 * beginning. Connection failures become ServerUnavailableException, and non-200 answers become EDO
 * response exceptions.
 */
package ru.cynelin.edo.taxcom;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoProvider;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.utils.BytesUtils;
import ru.vallera.utils.CSStringUtils;
import ru.cynelin.start.server.AbstractServerHelper;
import ru.cynelin.start.server.exception.ServerUnavailableException;
import ru.cynelin.start.server.hub.domain.edo.EdoBadResponse;
import ru.cynelin.start.server.hub.domain.edo.EdoNeedRegisterException;
import ru.cynelin.start.server.hub.domain.edo.EdoUnsuccessfulResponseException;
import ru.cynelin.utils.time.StopTimer;

/**
 * Taxcom-specific transport on top of AbstractServerHelper, which supplies the mapper and the
 * request hooks overridden here.
 */
public class TaxcomHelper extends AbstractServerHelper {
    private static final Logger log = LoggerFactory.getLogger(TaxcomHelper.class);
    private final EdoSettings edoSettings = SettingsManager.getSettings(EdoSettings.class);


    /**
     * The TaxcomMapper given here is the one getServerMapper() returns when error bodies are
     * parsed.
     */
    public TaxcomHelper() {
        super(new TaxcomMapper());
    }

    /**
     * Every POST carries the Taxcom integrator id; the session token is added per call by the raw
     * request methods.
     */
    @Override
    protected HttpRequestWithBody httpPostRequest(String url) {
        return Unirest.post(url)
                .header("Integrator-Id", EdoProvider.TAXCOM.getIntegratorId())
                ;
    }

    @Override
    protected HttpRequest httpGetRequest(String url) {
        return Unirest.get(url)
                .header("Integrator-Id", EdoProvider.TAXCOM.getIntegratorId())
                ;
    }

    /**
     * Same host rule as Methods.getUrl: the configured URL if not blank, else the host for the
     * configured contour.
     */
    @Override
    protected String getUrlToHost() {
        return StringUtils.defaultIfBlank(edoSettings.getUrl(), EdoProvider.TAXCOM.getHostByContour(edoSettings.getContourType()));
    }

    /**
     * A null token sends no Assistant-key header, as in the certificate login that obtains the
     * token.
     */
    public byte[] rawRequestWithBody(String url, String token, byte[] body) {
        StopTimer timer = new StopTimer();
        HttpResponse<InputStream> response;

        try {
            HttpRequestWithBody request = httpPostRequest(url);
            if (token != null) {
                request.header("Assistant-key", token);
            }

            response = request.body(body)
                    .asBinary()
            ;

            // The log message arguments are built before debug level is checked, so
            // requestToString always reads and resets the response body here.
            log.debug("{} processed in {}", requestToString(request, response, url), timer.getElapsedTimeAsString());
        } catch (Exception e) {
            // Only failures while sending or receiving land here; HTTP error statuses are handled
            // afterwards by checkHttpStatusInner.
            throw new ServerUnavailableException(String.format("Нет связи с сервером:" + "\n%s\n\n" +
                    "Проверьте подключение к интернету\n" +
                    "и повторите позднее", url), e);
        }

        checkHttpStatusInner(response);

        try {
            // Reads the body from the start because logBody reset the stream after logging it.
            byte[] result = IOUtils.toByteArray(response.getBody());
            log.debug("Response bytes is {}", BytesUtils.toString(result));
            return result;
        } catch (IOException e) {
            throw new EdoUnsuccessfulResponseException("Ошибка работы с сервером товарооборота");
        }
    }

    /**
     * Any status other than 200 always ends in an exception, so callers past this point can treat
     * the response as successful.
     */
    private void checkHttpStatusInner(HttpResponse<InputStream> response) {
        if (response.getStatus() == 200) return;

        try {
            String body = IOUtils.toString(response.getBody(), StandardCharsets.UTF_8);
            // Rewinds the stream so later readers of response.getBody() see the full body again.
            response.getBody().reset();

            EdoBadResponse badResponse = getServerMapper().createAnyData(body, EdoBadResponse.class);

            log.error("Error on exchange with taxcom server: {}", badResponse);
            // API error code 3103 is singled out as EdoNeedRegisterException; every other parsed
            // error code gives EdoUnsuccessfulResponseException.
            if (badResponse.getApiErrorCode() == 3103) {
                throw new EdoNeedRegisterException(response, badResponse);
            } else {
                throw new EdoUnsuccessfulResponseException(response, badResponse);
            }
        } catch (EdoUnsuccessfulResponseException e) {
            throw e;
        } catch (JsonProcessingException e) {
            log.error("Error on parse error description", e);
            throw new EdoUnsuccessfulResponseException("Ошибка обработки ответа сервера");
        } catch (Exception e) {
            log.error("Error on parse error description", e);
            throw new EdoUnsuccessfulResponseException(response);
        }
    }

    @SafeVarargs
    public final byte[] rawRequest(String url, String token, ImmutablePair<String, Object>... queryParams) {
        StopTimer timer = new StopTimer();
        HttpResponse<InputStream> response;

        try {
            HttpRequest request = httpGetRequest(url);
            if (token != null) {
                request.header("Assistant-key", token);
            }
            // Each pair becomes one query parameter, e.g. ("id", "42") adds id=42.
            for (ImmutablePair<String, Object> pair : queryParams) {
                request.queryString(pair.getKey(), pair.getValue());
            }

            response = request.asBinary();

            log.debug("{} processed in {}", requestToString(request, response, url), timer.getElapsedTimeAsString());
        } catch (Exception e) {
            throw new ServerUnavailableException(String.format("Нет связи с сервером:" + "\n%s\n\n" + "Проверьте подключение к интернету\n" + "и повторите позднее", url), e);
        }

        checkHttpStatusInner(response);

        try {
            return IOUtils.toByteArray(response.getBody());
        } catch (IOException e) {
            throw new EdoUnsuccessfulResponseException("Ошибка работы с сервером товарооборота");
        }
    }

    /**
     * Builds a multi-line dump of request and response; any Throwable while building it yields
     * defaultValue, which callers pass as the URL.
     */
    private String requestToString(HttpRequest request, HttpResponse<InputStream> response, String defaultValue) {
        try {
            StringBuilder sb = new StringBuilder(request.getClass().getSimpleName())
                    .append("{")
                    .append("\n\t")
                    .append("url: ").append('"').append(request.getUrl()).append('"')
                    ;
            logHeaders(request.getHeaders(), sb);

            // Only requests with a body entity, such as the POST from rawRequestWithBody, get a
            // body section.
            if (request.getBody() != null) {
                if (request.getBody().getEntity() != null) {
                    logBody(request.getBody().getEntity().getContent(), sb);
                }
            }
            sb.append('\n').append('}')
                    .append('\n')
                    .append(response.getClass().getSimpleName())
                    .append("{")
                    .append("\n\t")
                    .append("Status: ").append(response.getStatus())
                    ;
            logHeaders(response.getHeaders(), sb);
            logBody(response.getBody(), sb);
            sb.append('\n').append('}');
            return sb.toString();
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    /**
     * The reported length counts characters of the UTF-8 decoded text, not raw bytes, and text
     * that fails CSStringUtils.isPrintable is shown as [binary data].
     */
    private void logBody(InputStream body, StringBuilder stringBuilder) throws IOException {
        if (body != null) {
            String bodyText = IOUtils.toString(body, StandardCharsets.UTF_8);

            stringBuilder.append('\n').append('\t')
                    .append("body: ").append(CSStringUtils.isPrintable(bodyText) ? bodyText : "[binary data]")
                    .append('\n').append('\t')
                    .append("body length: ").append(bodyText.length())
            ;
            // Rewinds the stream consumed above so the caller can still read the body.
            body.reset();
        }
    }

    private void logHeaders(Map<String, List<String>> headers, StringBuilder stringBuilder) {
        // An empty header map adds nothing; otherwise each entry is written as name = {"v1",
        // "v2"}.
        if (!headers.isEmpty()) {
            stringBuilder.append("\n\t").append("headers: ")
                    .append('{').append("\n\t\t")
                    .append(
                            headers.entrySet().stream()
                                    // the session token is not written to the log
                                    .map(e -> e.getKey() + " = {" + ("Assistant-key".equalsIgnoreCase(e.getKey())
                                            ? "\"***\""
                                            : e.getValue().stream().map(s -> '"' + s + '"').collect(Collectors.joining(", "))) + "}")
                                    .collect(Collectors.joining(",\n\t\t"))
                    )
                    .append("\n\t").append('}')
            ;
        }
    }
}
