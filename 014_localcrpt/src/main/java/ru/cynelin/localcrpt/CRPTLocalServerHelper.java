package ru.cynelin.localcrpt;

import com.mashape.unirest.http.HttpMethod;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.BaseRequest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.io.IOException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.viki.lang.V;
import ru.cynelin.localcrpt.exception.ConfiguredLocalCRPTDatabaseException;
import ru.cynelin.localcrpt.exception.WrongApiVersionException;
import ru.cynelin.server.crpt.CRPTReportData;
import ru.cynelin.server.crpt.HistoryData;
import ru.cynelin.server.crpt.HistoryType;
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
     * The settings are static and shared by all instances. They are read each time the URL is
     * built, so a change to the host or port applies to the next request.
     */
    private static final CRPTLocalModuleSettings crptLocalModuleSettings = SettingsManager.getSettings(CRPTLocalModuleSettings.class);

    /**
     * Stays null until one of the initReportData methods runs, and while it is null nothing is
     * recorded. Either method replaces the report rather than merging into it.
     */
    private CRPTReportData reportData;
    private final EdoSettings edoSettings;

    public CRPTLocalServerHelper() {
        this(new CRPTLocalServerMapper());
    }

    public CRPTLocalServerHelper(DefaultServerMapper mapper) {
        super(mapper);
        this.edoSettings = SettingsManager.getSettings(EdoSettings.class);
    }

    /**
     * Starts a fresh report labelled with the operation, a fixed file name and header, and a
     * localized button caption. The previous history is dropped.
     */
    public void initReportData(String operation) {
        //noinspection HardCodedStringLiteral
        this.reportData = new CRPTReportData(operation)
                .setFileName("\u041e\u0442\u0447\u0435\u0442_\u041b\u041c\u0427\u0417.docx")
                .setReportHeader("\u041e\u0442\u0447\u0451\u0442 \u043e \u0432\u044b\u0437\u043e\u0432\u0435 \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u043e\u0433\u043e \u043c\u043e\u0434\u0443\u043b\u044f \u00ab\u0427\u0435\u0441\u0442\u043d\u044b\u0439 \u0417\u041d\u0410\u041a\u00bb")
                .setButtonCaption(V.L("Common.Buttons.LMCZReport"));
    }

    public void initReportData(CRPTReportData reportData) {
        this.reportData = reportData;
    }

    public CRPTReportData getReportData() {
        return reportData;
    }

    /**
     * Adds the REQUEST entry before sending, so a request that fails to send is still recorded.
     * The last argument to super is true only for GET requests.
     */
    protected String getResponseAsString(BaseRequest request, String requestName) {
        HttpRequest httpRequest = request.getHttpRequest();
        if (reportData != null) {
            reportData.getHistory().add(new HistoryData(HistoryType.REQUEST, formatRequestBody(request))
                    .setMethod(httpRequest.getHttpMethod())
                    .setHeaders(httpRequest.getHeaders().entrySet().stream().filter(this::filterHeader)
                            .map(e -> e.getKey() + " = " + maskValue(e.getKey(), e.getValue()))
                            .collect(Collectors.joining("\n")))
                    .setUrl(httpRequest.getUrl()));
        }
        return super.getResponseAsString(request, requestName, httpRequest.getHttpMethod() == HttpMethod.GET);
    }

    /**
     * Returns the same exception so that callers can write throw saveExceptionToReport(...).
     */
    protected CRPTException saveExceptionToReport(CRPTException exception) {
        if (reportData != null) {
            reportData.getHistory().add(new HistoryData(exception));
        }
        return exception;
    }

    /**
     * Adds the RESPONSE entry, with the pretty-printed body, the status and the elapsed time,
     * before super checks the status. Failing responses are therefore recorded too.
     */
    @Override
    protected String logAndCheckStatus(String requestName, StopTimer timer, @NotNull HttpResponse<String> response) {
        if (reportData != null) {
            reportData.getHistory().add(new HistoryData(HistoryType.RESPONSE, prettyJSON(response.getBody()))
                    .setHeaders(response.getHeaders().entrySet().stream().filter(this::filterHeader)
                            .map(e -> e.getKey() + " = " + maskValue(e.getKey(), e.getValue()))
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
        } catch (WrongApiVersionException e) {
            // Rethrown without wrapping or recording so the module's catch can switch the API
            // version and retry. Wrapping it would turn it into another exception type, and the
            // retry would not happen.
            throw e;
        } catch (ServerUnavailableException | ConfiguredLocalCRPTDatabaseException e) {
            // A 408 message is replaced with the localized URL description, and other statuses
            // keep their own message. The status and the canSkip setting carry over. For example,
            // a ServerUnavailableException with 408 becomes
            // ConfiguredLocalCRPTDatabaseException(URL description, 408, canSkip).
            throw saveExceptionToReport(new ConfiguredLocalCRPTDatabaseException(
                e.getHttpStatus() == 408
                    ? V.L("Settings.CRPTLocalModuleErrorURLDescription")
                    : e.getMessage(),
                e.getHttpStatus(),
                edoSettings.isCanSkipCheckMarkCodeOnSale())
            );
        } catch (Exception e) {
            // Any other failure becomes a plain CRPTException that keeps only the message, without
            // the status or the cause.
            throw saveExceptionToReport(new CRPTException(e.getMessage()));
        }
    }

    /**
     * Calls super directly, so exceptions are neither wrapped nor recorded.
     */
    protected <T, R extends ru.cynelin.domain.BaseRequest<T>> T postRequestForObjectNative(R request) throws BaseServerException {
        return super.postRequestForObject(request);
    }

    @Override
    public <T, R extends ru.cynelin.domain.BaseRequest<T>> T postRequestForObject(R request) throws BaseServerException {
        try {
            return super.postRequestForObject(request);
        } catch (WrongApiVersionException e) {
            throw e;
        } catch (ServerUnavailableException | ConfiguredLocalCRPTDatabaseException e) {
            throw saveExceptionToReport(new ConfiguredLocalCRPTDatabaseException(
                e.getHttpStatus() == 408
                    ? V.L("Settings.CRPTLocalModuleErrorURLDescription")
                    : e.getMessage(),
                e.getHttpStatus(),
                edoSettings.isCanSkipCheckMarkCodeOnSale())
            );
        } catch (Exception e) {
            throw saveExceptionToReport(new CRPTException(e.getMessage()));
        }
    }

    /**
     * Only 200 passes. Other 2xx statuses also go through the error handling below.
     */
    protected void checkHttpStatus(HttpResponse<String> response) {
        if (response.getStatus() == 200) {
            return;
        }

        if (response.getStatus() == 401) {
            throw new ConfiguredLocalCRPTDatabaseException(V.L("Settings.CRPTLocalModuleErrorDescription"), response.getStatus());
        }

        // 404 means the module does not know the requested API version
        if  (response.getStatus() == 404) {
            // This is the exception the module's request methods catch to switch between v1 and
            // v2.
            throw new WrongApiVersionException();
        }

        try {
            BaseResponse baseResponse = getServerMapper().getMapper().readValue(response.getBody(), BaseResponse.class);
            // The message is preferred, and the reason is used when the message is blank. For
            // example, status 500 with a body holding errorCode 0, a blank message and reason "X"
            // gives ("X", 500).
            throw new ConfiguredLocalCRPTDatabaseException(StringUtils.defaultIfBlank(baseResponse.getMessage(), baseResponse.getReason()),
                detectHttpStatus(Integer.valueOf(baseResponse.getErrorCode()), response.getStatus()),
                edoSettings.isCanSkipCheckMarkCodeOnSale()
            );
        } catch (ConfiguredLocalCRPTDatabaseException e) {
            // Rethrown so that the generic catch below does not replace the parsed error with the
            // crash message.
            throw e;
        } catch (Exception e) {
            // A body that cannot be parsed gives the localized crash message with the real HTTP
            // status.
            throw new ConfiguredLocalCRPTDatabaseException(V.L("Settings.CRPTLocalModuleCrashError"), response.getStatus(),
                edoSettings.isCanSkipCheckMarkCodeOnSale()
            );
        }
    }

    /**
     * An errorCode of 0 falls back to the HTTP status, and any other code replaces it. A null
     * errorCode fails unboxing inside the try, and the catch also returns httpStatus.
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

    protected String getUrlToHost() {
        return "http://" + crptLocalModuleSettings.getServerHost() + ":" + crptLocalModuleSettings.getLocalCRPTModulePort();
    }

    @Override
    protected  <T> T createResponseObject(String response, Class<T> responseClass) throws InstantiationException, IllegalAccessException, IOException {
        if (responseClass.isAssignableFrom(String.class)) {
            //noinspection unchecked
            return (T) response;
        }
        if (NativeResponse.class.isAssignableFrom(responseClass)) {
            NativeResponse nativeResponse = (NativeResponse) responseClass.newInstance();
            //noinspection unchecked
            return (T) nativeResponse.fill(getServerMapper().getMapper(), response);
        }
        return super.createResponseObject(response, responseClass);
    }
}
