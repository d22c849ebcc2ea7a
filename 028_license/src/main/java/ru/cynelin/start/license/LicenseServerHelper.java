/*
 * HTTP client for the license server, built on Unirest and AbstractServerHelper. It supplies JSON
 * headers, the base URL from LicenseSettings, a timed asynchronous send and a status check that
 * turns error replies into exceptions. A 401 reply becomes a RefreshTokenException, which
 * LicenseModuleImpl uses as its signal to fetch a new token and retry.
 */
package ru.cynelin.start.license;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.BaseRequest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.server.exceptions.RefreshTokenException;
import ru.cynelin.start.license.domain.BaseResponse;
import ru.cynelin.start.server.AbstractServerHelper;
import ru.cynelin.start.server.MediaType;
import ru.cynelin.start.server.exception.ServerUnsuccessfulResponseException;

public class LicenseServerHelper extends AbstractServerHelper {

    private final LicenseSettings settings;
    /**
     * Holds the Future of the most recent asynchronous request; each getResponse call replaces it.
     */
    private final AtomicReference<Future<HttpResponse<String>>> executor = new AtomicReference<>();

    public LicenseServerHelper() {
        super(new LicenseServerMapper());
        settings = SettingsManager.getSettings(LicenseSettings.class);
    }

    protected String getResponseAsString(BaseRequest request, String requestName) {
        // Delegates to the superclass with the third argument fixed to false.
        return super.getResponseAsString(request, requestName, false);
    }

    protected HttpResponse<String> getResponse(BaseRequest request)  {
        try {
            executor.set(request.asStringAsync());
            // The timeout is whole seconds taken from settings. A 1500 ms setting waits 1 s, and
            // anything under one second gives a zero wait, so a reply that is not already done
            // times out. Timeout and execution failures are wrapped in a RuntimeException below.
            return executor.get().get(settings.getTimeout().getSeconds(), TimeUnit.SECONDS);
        } catch (InterruptedException | NullPointerException e) {
            throw new CancellationException("Операция прервана");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void checkHttpStatus(HttpResponse<String> response) {
        try {
            // Only status 200 passes. Any other body is expected to be the server's BaseResponse
            // JSON carrying a message.
            if (response.getStatus() != 200) {
                BaseResponse<?> baseResponse = getServerMapper().getMapper().readValue(response.getBody(), BaseResponse.class);
                if (response.getStatus() == 401) {
                    throw new RefreshTokenException(baseResponse.getMessage());
                } else {
                    throw new ServerUnsuccessfulResponseException(baseResponse.getMessage(), response.getStatus());
                }
            }
        } catch (IOException e) {
            if (StringUtils.isNotBlank(response.getBody())) {
                throw new ServerUnsuccessfulResponseException(response.getBody(), response.getStatus());
            } else {
                super.checkHttpStatus(response);
            }
        }
    }

    protected HttpRequestWithBody httpPostRequest(String url) {
        // POST requests declare JSON UTF-8 for both Accept and Content-Type, and GET requests
        // below get the same two headers.
        return Unirest.post(url)
                .header("Accept", MediaType.JSON_UTF_8.toString())
                .header("Content-Type", MediaType.JSON_UTF_8.toString());
    }

    protected HttpRequest httpGetRequest(String url) {
        return Unirest.get(url)
                .header("Accept", MediaType.JSON_UTF_8.toString())
                .header("Content-Type", MediaType.JSON_UTF_8.toString());
    }

    protected String getUrlToHost() {
        // Read from settings on each call rather than cached here.
        return settings.getBaseURL();
    }
}
