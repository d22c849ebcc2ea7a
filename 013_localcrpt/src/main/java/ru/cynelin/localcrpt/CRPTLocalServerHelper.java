package ru.cynelin.localcrpt;

import static java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;
import static org.apache.commons.lang3.StringUtils.defaultIfBlank;
import static ru.vallera.viki.lang.V.L;
import static ru.cynelin.server.crpt.HistoryType.REQUEST;
import static ru.cynelin.server.crpt.HistoryType.RESPONSE;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.BaseRequest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.cynelin.localcrpt.exception.ConfiguredLocalCRPTDatabaseException;
import ru.cynelin.localcrpt.json.CRPTLocalServerMapper;
import ru.cynelin.server.crpt.CRPTReportData;
import ru.cynelin.server.crpt.HistoryData;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.start.server.AbstractServerHelper;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.MediaType;
import ru.cynelin.start.server.crpt.domain.NativeResponse;
import ru.cynelin.start.server.crpt.settings.CRPTLocalModuleSettings;
import ru.cynelin.start.server.exception.ServerUnavailableException;
import ru.cynelin.start.server.localcrpt.domain.BaseResponse;
import ru.cynelin.utils.time.StopTimer;

public class CRPTLocalServerHelper extends AbstractServerHelper {

    /**
     * Static, so all instances share one settings object; host and port are read on each URL
     * build, so changes apply to the next request.
     */
    private static final CRPTLocalModuleSettings crptLocalModuleSettings = SettingsManager.getSettings(CRPTLocalModuleSettings.class);
    /**
     * Null until initReportData is called; while null, no history is recorded.
     */
    private CRPTReportData reportData;

    private final EdoSettings edoSettings = SettingsManager.getSettings(EdoSettings.class);

    public CRPTLocalServerHelper() {
        this(new CRPTLocalServerMapper());
    }


    public CRPTLocalServerHelper(DefaultServerMapper mapper) {
        super(mapper);
    }

    /**
     * Starts a fresh history for the named operation; the overload below instead adopts a caller's
     * object, so entries land in it.
     */
    public void initReportData(String operation) {
        this.reportData = new CRPTReportData(operation);
    }

    public void initReportData(CRPTReportData reportData) {
        this.reportData = reportData;
    }

    public CRPTReportData getReportData() {
        return reportData;
    }

    @Override
    protected String getResponseAsString(BaseRequest request, String requestName) {
        HttpRequest httpRequest = request.getHttpRequest();
        if (reportData != null) {
            reportData.getHistory().add(
                    new HistoryData(REQUEST, formatRequestBody(request))
                            .setMethod(httpRequest.getHttpMethod())
                            .setHeaders(httpRequest.getHeaders().entrySet().stream()
                                    .filter(this::filterHeader)
                                    .map(e -> e.getKey() + " = " + e.getValue())
                                    .collect(Collectors.joining("\n")))
                            .setUrl(httpRequest.getUrl()));
        }
        return super.getResponseAsString(request, requestName, false);
    }

    /**
     * Returns its argument so callers can throw the result directly.
     */
    protected CRPTException saveExceptionToReport(CRPTException exception) {
        if (reportData != null) {
            reportData.getHistory().add(new HistoryData(exception));
        }
        return exception;
    }

    @Override
    protected String logAndCheckStatus(String requestName, StopTimer timer, @NotNull HttpResponse<String> response) {
        if (reportData != null) {
            reportData.getHistory().add(
                    new HistoryData(RESPONSE, prettyJSON(response.getBody()))
                            .setHeaders(response.getHeaders().entrySet().stream()
                                    .filter(this::filterHeader)
                                    .map(e -> e.getKey() + " = " + e.getValue())
                                    .collect(Collectors.joining("\n")))
                            .setHttpStatus(response.getStatus())
                            .setDuration(timer.getElapsed()));
        }
        return super.logAndCheckStatus(requestName, timer, response);
    }

    public HttpRequestWithBody httpPostRequest(String url) {
        return Unirest.post(url)
                .header("Accept", MediaType.JSON_UTF_8.toString())
                .header("Content-Type", MediaType.JSON_UTF_8.toString());
    }

    @Override
    public <T, R extends ru.cynelin.domain.BaseRequest<T>> T getRequestForObject(R request) throws BaseServerException {
        try {
            return super.getRequestForObject(request);
        } catch (ServerUnavailableException | ConfiguredLocalCRPTDatabaseException e) {
            throw saveExceptionToReport(new ConfiguredLocalCRPTDatabaseException(
                    e.getHttpStatus() == HTTP_CLIENT_TIMEOUT ? L("Settings.CRPTLocalModuleErrorURLDescription") : e.getMessage(),
                    e.getHttpStatus(), edoSettings.isCanSkipCheckMarkCodeOnSale()));
        } catch (Exception e) {
            throw saveExceptionToReport(new CRPTException(e.getMessage()));
        }
    }

    /**
     * Calls the base POST directly, so failures are neither rebuilt nor added to the history here.
     */
    protected <T, R extends ru.cynelin.domain.BaseRequest<T>> T postRequestForObjectNative(R request) throws BaseServerException {
        return super.postRequestForObject(request);
    }

    @Override
    public <T, R extends ru.cynelin.domain.BaseRequest<T>> T postRequestForObject(R request) throws BaseServerException {
        try {
            return super.postRequestForObject(request);
        } catch (ServerUnavailableException e) {
            throw saveExceptionToReport(new ConfiguredLocalCRPTDatabaseException(
                    L("Settings.CRPTLocalModuleErrorURLDescription"), HttpURLConnection.HTTP_UNAVAILABLE, edoSettings.isCanSkipCheckMarkCodeOnSale()));
        } catch (Exception e) {
            throw saveExceptionToReport(new CRPTException(e.getMessage()));
        }
    }

    @Override
    protected void checkHttpStatus(HttpResponse<String> response) {
        if (response.getStatus() == HTTP_OK) {
            return;
        }
        if (response.getStatus() == HTTP_UNAUTHORIZED) {
            throw new ConfiguredLocalCRPTDatabaseException(L("Settings.CRPTLocalModuleErrorDescription"), response.getStatus());
        }
        ConfiguredLocalCRPTDatabaseException exception;
        try {
            BaseResponse baseResponse = getServerMapper().getMapper().readValue(response.getBody(), BaseResponse.class);
            exception = new ConfiguredLocalCRPTDatabaseException(
                    defaultIfBlank(baseResponse.getMessage(), baseResponse.getReason()),
                    detectHttpStatus(baseResponse.getErrorCode(), response.getStatus()),
                    edoSettings.isCanSkipCheckMarkCodeOnSale()
            );
        } catch (Exception e) {
            exception = new ConfiguredLocalCRPTDatabaseException(L("Settings.CRPTLocalModuleCrashError"), response.getStatus(), edoSettings.isCanSkipCheckMarkCodeOnSale());
        }
        throw exception;
    }

    /**
     * A null code fails on unboxing in the comparison, and the catch then returns the HTTP status.
     */
    private int detectHttpStatus(Integer errorCode, int httpStatus) {
        try {
            return errorCode == 0 ? httpStatus : errorCode;
        } catch (Exception e) {
            return httpStatus;
        }
    }

    public HttpRequest httpGetRequest(String url) {
        return Unirest.get(url)
                .header("Accept", MediaType.JSON_UTF_8.toString())
                .header("Content-Type", MediaType.JSON_UTF_8.toString());
    }

    @Override
    protected String getUrlToHost() {
        return "http://"
                + crptLocalModuleSettings.getServerHost()
                + ":"
                + crptLocalModuleSettings.getLocalCRPTModulePort();
    }

    @Override
    protected <T> T createResponseObject(String response, Class<T> responseClass)
            throws InstantiationException, IllegalAccessException, IOException {
        if (responseClass.isAssignableFrom(String.class)) {
            return (T) response;
        }
        if (NativeResponse.class.isAssignableFrom(responseClass)) {
            NativeResponse nativeResponse = (NativeResponse) responseClass.newInstance();
            return (T) nativeResponse.fill(getServerMapper().getMapper(), response);
        } else {
            return super.createResponseObject(response, responseClass);
        }
    }
}
