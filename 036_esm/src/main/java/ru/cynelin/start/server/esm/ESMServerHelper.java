/*
 * Sends HTTP requests to the ESM on top of the local CRPT server helper and turns their failures
 * into the exceptions that ESMConnectorImpl reacts to. URLs come from the base URL in ESMSettings
 * unless a request carries an absolute one. Each request is sent with Unirest under a per-request
 * timeout. Both public request methods pass every failure through saveExceptionToReport, so the
 * report set up by initReportData records it. A timeout or refused connection found in the cause
 * chain becomes EsmResponseTimeoutException, and checkHttpStatus maps HTTP statuses to specific
 * exception types.
 */
package ru.cynelin.start.server.esm;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;
import com.mashape.unirest.request.body.RequestBodyEntity;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.server.esm.settings.ESMSettings;
import ru.cynelin.domain.BaseRequest;
import ru.cynelin.localcrpt.CRPTLocalServerHelper;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.server.exceptions.RefreshTokenException;
import ru.cynelin.start.server.MediaType;
import ru.cynelin.start.server.crpt.domain.BaseResponse;
import ru.cynelin.start.server.crpt.domain.NativeRequest;
import ru.cynelin.start.server.esm.exception.EsmResponseTimeoutException;
import ru.cynelin.start.server.esm.exception.EsmUnavailableException;
import ru.cynelin.start.server.exception.HttpStatus;
import ru.cynelin.start.server.exception.ServerUnavailableException;

public class ESMServerHelper extends CRPTLocalServerHelper {
    /**
     * Fetched once in the constructor; getUrlToHost reads the base URL from it on every request.
     */
    private final ESMSettings settings;

    public ESMServerHelper(ESMServerMapper serverMapper) {
        super(serverMapper);

        settings = SettingsManager.getSettings(ESMSettings.class);
    }

    @Override
    public void initReportData(String operation) {
        super.initReportData(operation);

        // Runs after super.initReportData, so these ESM-specific file name, header and button
        // caption win over whatever the base setup put there.
        getReportData()
            .setFileName("Отчет_ЕСМ.docx")
            .setReportHeader("Отчёт о вызове системы «ЕСМ»")
            .setButtonCaption(V.L("Common.Buttons.ESMReport"));
    }

    /**
     * Builds a HEAD request for url with JSON Accept and Content-Type headers and returns it
     * unsent.
     */
    protected HttpRequest httpHeadRequest(String url) {
        return Unirest.head(url)
                      .header("Accept", MediaType.JSON_UTF_8.toString())
                      .header("Content-Type", MediaType.JSON_UTF_8.toString());
    }

    @Override
    protected String getUrlToHost() {
        return settings.getBaseURL();
    }

    @Override
    protected <T, R extends BaseRequest<T>> String makeUrl(String urlToHost, R request) {
        // A request URL starting with "http" (so also "https") is used as is and the configured
        // host is ignored; otherwise the base class joins host and request path.
        if (request.getUrl().startsWith("http")) {
            return request.getUrl();
        }

        return super.makeUrl(urlToHost, request);
    }

    @Override
    protected <T, R extends BaseRequest<T>> RequestBodyEntity createBody(HttpRequestWithBody postRequest, R request) {
        if (request instanceof NativeRequest) {
            // A NativeRequest builds its own body with this helper's mapper instead of the default
            // body creation.
            return ((NativeRequest) request).getBody(getServerMapper().getMapper(), postRequest);
        }

        return super.createBody(postRequest, request);
    }

    @Override
    protected HttpResponse<String> getResponse(com.mashape.unirest.request.BaseRequest baseRequest) throws UnirestException {
        // Starts at 0 so the log line below still has a value when parsing fails before the
        // timeout is known.
        long timeout = 0L;
        try {
            // The timeout comes from the first X-REQUEST-TIMEOUT-MS header value and defaults to
            // 30000 ms; for example, a header of "5000" makes the async get below wait at most 5
            // seconds.
            timeout = Long.parseLong(
                baseRequest.getHttpRequest().getHeaders().getOrDefault("X-REQUEST-TIMEOUT-MS", Collections.singletonList(String.valueOf(30000L))).get(0)
            );
            return (HttpResponse) baseRequest.asStringAsync().get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) { //после таймаута не смогли уже получить ответ
            log.debug("Request timeout={}ms url={}", timeout, baseRequest.getHttpRequest().getUrl());
            // Every failure, including a timeout, a non-numeric header or an interrupted wait, is
            // rethrown with the original exception kept as its cause, so a TimeoutException stays
            // findable by isEsmUnavailableException.
            throw new UnirestException(e);
        }
    }

    private boolean isEsmUnavailableException(Throwable e) {
        // Walks the whole cause chain and returns true if a TimeoutException or ConnectException
        // appears at any depth.
        while (e != null) {
            if ((e instanceof TimeoutException) || (e instanceof ConnectException)) {
                return true;
            }

            e = e.getCause();
        }

        return false;
    }

    @Override
    public <T, R extends BaseRequest<T>> T postRequestForObject(R request) throws BaseServerException {
        try {
            return postRequestForObjectNative(request);
        } catch (CRPTException e) {
            throw saveExceptionToReport(e);
        } catch (ServerUnavailableException e) {
            if (isEsmUnavailableException(e)) {
                // Timeouts and refused connections become EsmResponseTimeoutException, which
                // cisInfo answers from the local CRPT database; other unavailability keeps its
                // HTTP status in a CRPTException.
                throw saveExceptionToReport(new EsmResponseTimeoutException("Единый сервисный модуль недоступен"));
            }

            throw saveExceptionToReport(
                new CRPTException("Единый сервисный модуль недоступен", e.getHttpStatus(), true)
            );
        } catch (Exception e) {
            throw saveExceptionToReport(new CRPTException(e.getMessage()));
        }
    }

    @Override
    public <T, R extends BaseRequest<T>> T getRequestForObject(R request) throws BaseServerException {
        try {
            return getRequestForObject(getUrlToHost(), request);
        } catch (CRPTException e) {
            throw saveExceptionToReport(e);
        } catch (ServerUnavailableException e) {
            // Unlike POST, GET does not single out timeouts: every ServerUnavailableException
            // becomes a CRPTException with its HTTP status.
            throw saveExceptionToReport(
                new CRPTException("Единый сервисный модуль недоступен", e.getHttpStatus(), true)
            );
        } catch (Exception e) {
            throw saveExceptionToReport(new CRPTException(e.getMessage()));
        }
    }

    @Override
    protected void checkHttpStatus(HttpResponse<String> httpResponse) {
        try {
            if ( HttpStatus.isSuccess(httpResponse.getStatus()) )
                return;

            // The special statuses are checked in order 514, 401, 403, 503 before any attempt to
            // read the body.
            if ( httpResponse.getStatus() == 514 ) {
                throw new EsmUnavailableException("Проверьте настройки ТС ПИоТ и Локального модуля Честный знак");
            }
            if ( httpResponse.getStatus() == 401 ) {
                throw new RefreshTokenException("Ошибка авторизации в Едином сервисном модуле\n" +
                                                "Проверьте выбранный сертификат в настройках");
            }
            if ( httpResponse.getStatus() == 403 ) {
                // For 403, the text from the HttpStatus table is used when it is not blank,
                // otherwise the server's own status text.
                String errorMessage = StringUtils.defaultIfBlank(
                    HttpStatus.getStatusText(httpResponse.getStatus()),
                    httpResponse.getStatusText()
                );
                throw new CRPTException(errorMessage, httpResponse.getStatus());
            }
            if ( httpResponse.getStatus() == 503 ) {
                throw new CRPTException("Единый сервисный модуль недоступен недоступен\nПопробуйте позднее", httpResponse.getStatus(), true);
            }

            // Any other failing status has its body parsed as BaseResponse; errorMessage is used,
            // or description if errorMessage is blank.
            BaseResponse baseResponse = getServerMapper().getMapper().readValue(httpResponse.getBody(), BaseResponse.class);
            String errorMessage = StringUtils.defaultIfBlank(baseResponse.getErrorMessage(), baseResponse.getDescription());
            throw new CRPTException(errorMessage, detectHttpStatus(baseResponse.getCode(), httpResponse.getStatus()), true);
        } catch (IOException e) {
            String errorMessage = StringUtils.defaultIfBlank(
                HttpStatus.getStatusText(httpResponse.getStatus()),
                httpResponse.getStatusText()
            );
            throw new CRPTException(errorMessage, httpResponse.getStatus(), true);
        }
    }

    private int detectHttpStatus(Integer errorCode, int status) {
        try {
            // A code of 0 means the HTTP status is used, e.g. code 0 with status 500 gives 500
            // while code 1001 gives 1001; a null code fails on unboxing and is caught below, which
            // also gives the status.
            return errorCode == 0 ? status : errorCode;
        }
        catch (Exception e) {
            return status;
        }
    }
}
