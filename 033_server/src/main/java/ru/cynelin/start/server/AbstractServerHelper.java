/*
 * Sends JSON requests over HTTP through Unirest and turns the replies into typed objects, leaving
 * the host URL and the POST and GET request factories to subclasses. A POST or PUT goes from
 * makeUrl to the subclass factory, picks up the request's headers and query parameters, takes the
 * serialized request as its body, and is sent by getResponseAsString. That method times and logs
 * the call, and checkHttpStatus then rejects the reply unless it passes. Empty replies become a
 * fresh instance of the response type; other replies are mapped by the shared DefaultServerMapper.
 */
package ru.cynelin.start.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;
import com.mashape.unirest.request.body.RequestBodyEntity;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.server.exception.ServerUnavailableException;
import ru.cynelin.start.server.exception.ServerUnsuccessfulResponseException;
import ru.cynelin.utils.time.StopTimer;

public abstract class AbstractServerHelper {
    protected final Logger log;
    private DefaultServerMapper serverMapper;

    /**
     * Uses a new DefaultServerMapper for reading replies and writing request bodies.
     */
    protected AbstractServerHelper() {
        this(new DefaultServerMapper());
    }

    protected AbstractServerHelper(DefaultServerMapper mapper) {
        // The logger is set before createSSLClient runs, because that method's catch block logs
        // through it.
        this.log = LoggerFactory.getLogger(getClass());
        this.createSSLClient();
        this.serverMapper = mapper;
    }

    /**
     * Installs one HTTP client as Unirest's static client, so building any helper replaces the
     * client that every Unirest call in the process uses. Connecting may take 5 s, a socket read
     * 30 s, and leasing a pooled connection 30 s. A failure is only logged, and Unirest keeps
     * whatever client it already had.
     */
    private void createSSLClient() {
        try {
            // default trust managers verify server certificates
            SSLContext context = SSLContext.getInstance("SSL");
            context.init(null, null, new SecureRandom());
            SSLConnectionSocketFactory sslConnectionFactory = new SSLConnectionSocketFactory(context);

            RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(5000)
                .setSocketTimeout(30000)
                .setConnectionRequestTimeout(30000).build();
            CloseableHttpClient httpClient = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .setSSLSocketFactory(sslConnectionFactory).build();
            Unirest.setHttpClient(httpClient);
        } catch (Exception e) {
            log.warn("Create SSLClient Error", e);
        }
    }

    public <T, R extends BaseRequest<T>> T postRequestForObject(R request) throws BaseServerException {
        return requestForObject(request, httpPostRequest(makeUrl(getUrlToHost(), request)));
    }

    public <T, R extends BaseRequest<T>> T putRequestForObject(R request) throws BaseServerException {
        return requestForObject(request, httpPutRequest(makeUrl(getUrlToHost(), request)));
    }

    /**
     * A BaseServerException from parsing is rethrown as it is, so it is not wrapped twice; any
     * other failure is logged and wrapped. Transport and status errors come out of
     * requestForString before the try and are not caught here.
     */
    private <T, R extends BaseRequest<T>> T requestForObject(R request, HttpRequestWithBody httpRequest) throws BaseServerException {
        String response = requestForString(request, httpRequest);

        try {
            return createResponseObject(response, request.getResponseType());
        } catch (BaseServerException e) {
            throw e;
        } catch (Exception e) {
            log.error("Unable to send request", e);
            throw new BaseServerException("Unable to send request", e);
        }
    }

    /**
     * A null or empty reply yields responseClass.newInstance(), so the response type needs an
     * accessible no-argument constructor. Errors from that call or from the mapper reach the
     * caller, which wraps them.
     */
    protected <T> T createResponseObject(String response, Class<T> responseClass) throws InstantiationException, IllegalAccessException, IOException {
        if (StringUtils.isEmpty(response)) {
            return (T) responseClass.newInstance();
        }
        return getServerMapper().createAnyData(response, responseClass);
    }

    public DefaultServerMapper getServerMapper() {
        return serverMapper;
    }

    protected void setServerMapper(DefaultServerMapper serverMapper) {
        this.serverMapper = serverMapper;
    }

    /**
     * Each header goes in as a one-element list through Map.put, replacing any value the subclass
     * factory already set for the same key.
     */
    private <T, R extends BaseRequest<T>> String requestForString(R request, HttpRequestWithBody httpRequestWithBody) throws BaseServerException {
        request.getHeaderParameters().forEach((key, value) -> httpRequestWithBody.getHeaders().put(key, Collections.singletonList(value)));
        request.getQueryParameters().forEach(httpRequestWithBody::queryString);

        return getResponseAsString(createBody(httpRequestWithBody, request), request.getClass().getSimpleName());
    }

    /**
     * The request itself as the JSON body.
     */
    protected <T, R extends BaseRequest<T>> RequestBodyEntity createBody(HttpRequestWithBody httpRequestWithBody, R request) {
        try {
            return httpRequestWithBody.body(getServerMapper().getMapper().writeValueAsString(request));
        } catch (JsonProcessingException e) {
            log.error("Unable to parse request", e);
            throw new BaseServerException("Unable to parse request", e);
        }
    }

    /**
     * GET counterpart of requestForString: query parameters and headers are added, but no body is
     * set.
     */
    private <T, R extends BaseRequest<T>> String getRequestForString(String urlToHost, R request) {
        String url = makeUrl(urlToHost, request);
        HttpRequest httpRequest = httpGetRequest(url);
        request.getQueryParameters().forEach(httpRequest::queryString);
        request.getHeaderParameters().forEach((key, value) -> httpRequest.getHeaders().put(key, Collections.singletonList(value)));

        return getResponseAsString(httpRequest, request.getClass().getSimpleName());
    }

    /**
     * Uses sendLogs = true, which is the flag any ServerUnavailableException thrown from here
     * carries.
     */
    protected String getResponseAsString(com.mashape.unirest.request.BaseRequest request, String requestName) {
        return getResponseAsString(request, requestName, true);
    }

    /**
     * Transport failures become ServerUnavailableException, carrying sendLogs. The status is checked
     * only after the debug log, so rejected responses are still logged with their body.
     */
    protected String getResponseAsString(com.mashape.unirest.request.BaseRequest request, String requestName, boolean sendLogs) {
        // The timer starts before the call, so the logged elapsed time covers the network round
        // trip.
        StopTimer timer = new StopTimer();
        HttpResponse<String> response;

        try {
            response = getResponse(request);
        } catch (UnirestException e) {
            log.error("Unable to send request {} ({}) {}processed in {}",
                requestName, request.getHttpRequest().getUrl(),
                getBodyForLog(request), timer.getElapsedTimeAsString(), e);
            throw new ServerUnavailableException("Unable to send request", e).setSendLogs(sendLogs);
        }

        log.debug("Request {} ({}) {}{}", requestName, request.getHttpRequest().getUrl(), getBodyForLog(request),
            getHeaderForLog(request.getHttpRequest().getHeaders()));
        return logAndCheckStatus(requestName, timer, response);
    }

    /**
     * The quotes and trailing space fit the log pattern "{} ({}) {}processed": body x gives "'x'
     * processed", and a request without a body gives just "processed".
     */
    private static String getBodyForLog(com.mashape.unirest.request.BaseRequest request) {
        return request instanceof RequestBodyEntity ? "'" + ((RequestBodyEntity) request).getBody() + "' " : "";
    }

    protected HttpResponse<String> getResponse(com.mashape.unirest.request.BaseRequest request) throws UnirestException {
        return request.asString();
    }

    /**
     * The body is read and logged before the status check, and the check goes through the
     * overridable checkHttpStatus, so subclasses can build their own errors from the reply.
     */
    protected String logAndCheckStatus(String requestName, StopTimer timer, @NotNull HttpResponse<String> response) {
        String responseBody = response.getBody();
        log.debug("Request {} processed in {}: http status = {}, body = '{}'",
            requestName, timer.getElapsedTimeAsString(), response.getStatus(), responseBody);

        checkHttpStatus(response);
        return responseBody;
    }

    /**
     * Returns "" for null or empty headers, and also when every header is filtered out, so no
     * empty "header params" heading is logged. Otherwise one entry {X-Id=[1]} gives "\nheader
     * params:\n\tX-Id = [1]\n".
     */
    @NotNull
    private String getHeaderForLog(Map<String, List<String>> headers) {
        if (headers == null || headers.isEmpty()) {
            return StringUtils.EMPTY;
        }
        StringBuilder result = new StringBuilder();
        result.append("\nheader params:\n\t");
        List<String> headersData = headers.entrySet().stream()
            .filter(this::filterHeader)
            .map(e -> e.getKey() + " = " + e.getValue())
            .collect(Collectors.toList());

        if (headersData.isEmpty()) {
            return StringUtils.EMPTY;
        }
        return result.append(String.join("\n\t", headersData)).append("\n").toString();
    }

    /**
     * True keeps the header in the log. Names are compared exactly, case included, so
     * "Content-Type" is dropped but "content-type" is kept.
     */
    protected boolean filterHeader(Map.Entry<String, List<String>> entry) {
        return Stream.of("accept-encoding", "Accept-Language", "Authorization", "Content-Type", "user-agent")
            .noneMatch(s -> s.equals(entry.getKey()));
    }

    /**
     * The body of a request as text for a report: its JSON pretty-printed, "" without a body.
     */
    protected String formatRequestBody(com.mashape.unirest.request.BaseRequest request) {
        // The entity is either the request itself or the body attached to its underlying
        // HttpRequest; anything else gives "". A null body turns into prettyJSON(null), which also
        // gives "".
        RequestBodyEntity entity = request instanceof RequestBodyEntity ? (RequestBodyEntity) request
            : request.getHttpRequest().getBody() instanceof RequestBodyEntity ? (RequestBodyEntity) request.getHttpRequest().getBody() : null;
        if (entity != null) {
            Object body = entity.getBody();
            return prettyJSON(body == null ? null : body.toString());
        }
        return StringUtils.EMPTY;
    }

    /**
     * JSON text indented for reading; text that is not JSON comes back as it is.
     */
    protected String prettyJSON(String body) {
        // defaultString maps null to "" and returns a blank string as it is, for example "  "
        // stays "  ".
        if (StringUtils.isBlank(body)) {
            return StringUtils.defaultString(body);
        }
        try {
            return getServerMapper().getMapper().writerWithDefaultPrettyPrinter()
                .writeValueAsString(getServerMapper().getMapper().readTree(body));
        } catch (IOException e) {
            return body;
        }
    }

    /**
     * A header value for a report: secrets (authorization, tokens, keys, passwords) keep only
     * their last 4 characters.
     */
    protected String maskValue(String key, List<String> values) {
        // Several values are joined with ", ", and a null list becomes "".
        String value = values == null ? StringUtils.EMPTY : String.join(", ", values);
        String name = StringUtils.lowerCase(key);
        // Names are lowercased and matched on substrings, so "X-Api-Key" matches through "key".
        // For example, "Token abcd1234" has 14 characters and becomes 10 asterisks plus "1234". A
        // value of 4 or fewer characters is returned whole, and a null key never matches.
        if (StringUtils.containsAny(name, "authorization", "token", "key", "password", "secret")) {
            return StringUtils.repeat('*', Math.max(0, value.length() - 4)) + StringUtils.right(value, 4);
        }
        return value;
    }

    public <T, R extends BaseRequest<T>> T getRequestForObject(R request) throws BaseServerException {
        return getRequestForObject(getUrlToHost(), request);
    }

    /**
     * Any failure while building the response, BaseServerException included, is logged together
     * with the raw reply and rethrown as a new BaseServerException that takes only its message.
     */
    public final <T, R extends BaseRequest<T>> T getRequestForObject(String urlToHost, R request) throws BaseServerException {
        String response = getRequestForString(urlToHost, request);

        try {
            return createResponseObject(response, request.getResponseType());
        } catch (Exception e) {
            log.error("Unable to send {} ({}) '{}'", request.getClass().getSimpleName(), urlToHost, response, e);
            throw new BaseServerException(e.getMessage());
        }
    }

    /**
     * Only exactly 200 passes; 201 or 204 also throw.
     */
    protected void checkHttpStatus(HttpResponse<String> response) {
        if (response.getStatus() != 200) {
            throw new ServerUnsuccessfulResponseException(response.getStatus());
        }
    }

    protected abstract HttpRequestWithBody httpPostRequest(String url);

    protected abstract HttpRequest httpGetRequest(String url);

    protected abstract String getUrlToHost();

    /**
     * Calls the subclass POST factory only to copy its headers, so a PUT carries the same
     * Content-Type and authorization headers as a POST.
     */
    protected HttpRequestWithBody httpPutRequest(String url) {
        HttpRequestWithBody request = Unirest.put(url);
        // The same headers as a POST to this host.
        request.getHeaders().putAll(httpPostRequest(url).getHeaders());
        return request;
    }

    protected <T, R extends BaseRequest<T>> String makeUrl(String host, R request) {
        // Joins host and path with one slash: host "H" and path "p" give "H/p". A path that
        // already begins with "/" gives a double slash.
        return host + "/" + request.getUrl();
    }

}
