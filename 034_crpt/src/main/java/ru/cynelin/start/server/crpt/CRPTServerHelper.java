/*
 * Adapts the inherited local server helper to the remote service. Requests go to the base URL from
 * CRPTSettings unless they carry an absolute URL, and NativeRequest objects build their own
 * bodies. Any exception from a public GET or POST leaves as a CRPTException passed through
 * saveExceptionToReport. checkHttpStatus maps HTTP statuses and error bodies to exceptions, and
 * logAndCheckStatus lets a 404 body through for one request name. The settings object is fetched
 * once per helper and shared by all its calls.
 */
package ru.cynelin.start.server.crpt;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;
import com.mashape.unirest.request.body.RequestBodyEntity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.domain.BaseRequest;
import ru.cynelin.localcrpt.CRPTLocalServerHelper;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.server.exceptions.RefreshTokenException;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.MediaType;
import ru.cynelin.start.server.crpt.domain.BaseResponse;
import ru.cynelin.start.server.crpt.domain.NativeRequest;
import ru.cynelin.start.server.crpt.settings.CRPTSettings;
import ru.cynelin.start.server.exception.HttpStatus;
import ru.cynelin.start.server.exception.ServerUnavailableException;
import ru.cynelin.utils.time.StopTimer;

public class CRPTServerHelper extends CRPTLocalServerHelper {
    private final CRPTSettings settings = SettingsManager.getSettings(CRPTSettings.class);

    public CRPTServerHelper(DefaultServerMapper mapper) {
        super(mapper);
    }

    /**
     * Builds a HEAD request to the given path with JSON UTF-8 Accept and Content-Type headers; it
     * is only built here, and the caller executes it.
     */
    protected HttpRequest httpHeadRequest(String path) {
        return Unirest.head(path)
                .header("Accept", MediaType.JSON_UTF_8.toString())
                .header("Content-Type", MediaType.JSON_UTF_8.toString());
    }

    protected String getUrlToHost() {
        return settings.getBaseURL();
    }

    @Override
    protected <T, R extends BaseRequest<T>> String makeUrl(String host, R request) {
        // A request URL beginning with "http" (which also covers "https") is used as is, while a
        // relative one such as "/v3/info" is handed to the parent together with host.
        return request.getUrl().startsWith("http") ? request.getUrl() : super.makeUrl(host, request);
    }

    @Override
    protected <T, R extends BaseRequest<T>> RequestBodyEntity createBody(HttpRequestWithBody httpPost, R request) {
        // A NativeRequest serializes itself with this helper's Jackson mapper, and every other
        // request gets the parent's body.
        return (request instanceof NativeRequest)
                ? ((NativeRequest) request).getBody(getServerMapper().getMapper(), httpPost)
                : super.createBody(httpPost, request);
    }

    /**
     * Posts through the parent's native path, which takes no host argument, and converts failures.
     * A CRPTException keeps its details, and an unavailable server becomes an unavailability error
     * flagged true that carries the original HTTP status. Anything else is wrapped with only its
     * message.
     */
    public <T, R extends BaseRequest<T>> T postRequestForObject(R request) throws BaseServerException {
        try {
            return super.postRequestForObjectNative(request);
        } catch (CRPTException e) {
            throw saveExceptionToReport(e);
        } catch (ServerUnavailableException e) {
            throw saveExceptionToReport(
                    new CRPTException("Система\u00a0«Честный\u00a0ЗНАК» недоступна", e.getHttpStatus(), true));
        } catch (Exception e) {
            throw saveExceptionToReport(new CRPTException(e.getMessage()));
        }
    }

    /**
     * Same exception mapping as postRequestForObject, but the GET goes through the parent with the
     * configured base URL as host.
     */
    public <T, R extends BaseRequest<T>> T getRequestForObject(R request) throws BaseServerException {
        try {
            return super.getRequestForObject(getUrlToHost(), request);
        } catch (CRPTException e) {
            throw saveExceptionToReport(e);
        } catch (ServerUnavailableException e) {
            throw saveExceptionToReport(
                    new CRPTException("Система\u00a0«Честный\u00a0ЗНАК» недоступна", e.getHttpStatus(), true));
        } catch (Exception e) {
            throw saveExceptionToReport(new CRPTException(e.getMessage()));
        }
    }

    /**
     * Lets the parent log and check the response. A CRPTException is swallowed only when uri
     * equals "CisesInfoRequest" ignoring case and the status is 404, and the raw body is returned
     * instead. For example, a 404 on "cisesinforequest" returns the body, while a 404 on any other
     * uri or a 500 on that one is rethrown.
     */
    @Override
    protected String logAndCheckStatus(String uri, StopTimer st, @NotNull HttpResponse<String> response) {
        try {
            return super.logAndCheckStatus(uri, st, response);
        } catch (CRPTException e) {
            if (!StringUtils.equalsIgnoreCase(uri, "CisesInfoRequest") ||
                    e.getHttpStatus() != 404) //Если в 404 статусе нужно получить тело
            {
                throw e;
            }
        }
        return response.getBody();
    }

    /**
     * Statuses 200 and 201 pass silently. 401 raises RefreshTokenException, and 403 and 503 raise
     * CRPTException without reading the body. Any other status parses the body as BaseResponse and
     * uses its error message, or its description when the message is blank. If parsing fails with
     * IOException, the status text is used instead. 403 is the only CRPTException here built
     * without the true flag.
     */
    protected void checkHttpStatus(HttpResponse<String> response) {
        try {
            if (response.getStatus() != HttpURLConnection.HTTP_OK && response.getStatus() != HttpURLConnection.HTTP_CREATED) {
                if (response.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new RefreshTokenException("Ошибка авторизации в Честном Знаке\nПроверьте выбранный сертификат в настройках");
                }
                if (response.getStatus() == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new CRPTException(
                            StringUtils.defaultIfBlank(HttpStatus.getStatusText(response.getStatus()), response.getStatusText()),
                            response.getStatus()
                    );
                }
                if (response.getStatus() == 503) {
                    throw new CRPTException(
                            "Сервис «Честный ЗНАК» временно недоступен\nПопробуйте позднее",
                            response.getStatus(),
                            true);
                }
                final BaseResponse baseResponse = getServerMapper().getMapper().readValue(response.getBody(), BaseResponse.class);
                throw new CRPTException(StringUtils.defaultIfBlank(baseResponse.getErrorMessage(), baseResponse.getDescription()),
                        detectHttpStatus(baseResponse.getCode(), response.getStatus()), true);
            }
        } catch (IOException e) {
            throw new CRPTException(
                    StringUtils.defaultIfBlank(HttpStatus.getStatusText(response.getStatus()), response.getStatusText()),
                    response.getStatus(), true);
        }
    }

    /**
     * Prefers the code from the response body over the HTTP status: code 0 with status 400 yields
     * 400, and code 7 with status 400 yields 7. A null code throws on unboxing, and the catch
     * turns that into the HTTP status.
     */
    private int detectHttpStatus(Integer resultCode, int statusCode) {
        try {
            return (resultCode == 0) ?
                    statusCode :
                    resultCode;

        } catch (Exception ignored) {
            return statusCode;
        }
    }

    /**
     * Accepts every header entry, so none are filtered out.
     */
    protected boolean filterHeader(Map.Entry<String, List<String>> e) {
        return true;
    }
}
