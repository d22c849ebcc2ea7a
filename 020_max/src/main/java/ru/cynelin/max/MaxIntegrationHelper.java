/*
 * Talks to the age-verification HTTP service on top of AbstractServerHelper: the base URL comes
 * from MaxSettings, GET and POST requests carry JSON Accept and Content-Type headers, and
 * checkHttpStatus turns every non-200 reply into an exception. Statuses 400, 404 and 401 get fixed
 * localized messages, and other statuses take their message from the error block in the JSON body.
 */
package ru.cynelin.max;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.BaseRequest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.io.IOException;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.max.BaseMaxResponse;
import ru.cynelin.start.max.MaxIntegrationException;
import ru.cynelin.start.max.MaxSettings;
import ru.cynelin.start.max.classes.ErrorData;
import ru.cynelin.start.server.AbstractServerHelper;
import ru.cynelin.start.server.MediaType;
import ru.cynelin.start.server.exception.ServerUnsuccessfulResponseException;

public class MaxIntegrationHelper extends AbstractServerHelper {

    /**
     * Passes false as the third argument of the superclass overload, so callers of this helper
     * never choose that flag.
     */
    protected String getResponseAsString(BaseRequest httpRequest, String requestType) {
        return super.getResponseAsString(httpRequest, requestType, false);
    }

    @Override
    protected String getUrlToHost() {
        // Settings are read again on every call, so a changed base URL applies to the next request
        // without rebuilding the helper.
        return SettingsManager.getSettings(MaxSettings.class).getBaseURL();
    }

    @Override
    protected HttpRequest httpGetRequest(String url) {
        return Unirest
                .get(url)
                .header("Accept", MediaType.JSON_UTF_8.toString())
                .header("Content-Type", MediaType.JSON_UTF_8.toString());
    }

    @Override
    protected HttpRequestWithBody httpPostRequest(String url) {
        return Unirest
                .post(url)
                .header("Accept", MediaType.JSON_UTF_8.toString())
                .header("Content-Type", MediaType.JSON_UTF_8.toString());
    }

    @Override
    protected void checkHttpStatus(HttpResponse<String> response) {
        // Only 200 counts as success; 400 and 404 share one "repeat" message, so callers cannot
        // tell them apart.
        switch (response.getStatus()) {
            case 200:
                return;
            case 400:
            case 404:
                throw new MaxIntegrationException(V.L("Dialogs.Error"), V.L("Purchase.Restrictions.CheckAge.Max.Repeat"));
            case 401:
                throw new MaxIntegrationException(V.L("Dialogs.AccessDenied"), V.L("Purchase.Restrictions.CheckAge.Max.KexExpired"));
            default:
                try {
                    // For any other status the body is parsed as BaseMaxResponse. The
                    // MaxIntegrationException thrown next is unchecked, so the IOException handler
                    // does not catch it. Only an unparseable body falls back to the generic
                    // exception carrying the status code.
                    ErrorData parsedErrorData = getServerMapper().getMapper().readValue(response.getBody(), BaseMaxResponse.class).getError();
                    throw new MaxIntegrationException(parsedErrorData.getMessage(), parsedErrorData.getDetails());
                } catch (IOException e) {
                    throw new ServerUnsuccessfulResponseException("Нет связи с сервисом", response.getStatus());
                }
        }
    }

}
