/*
 * Supplies AbstractServerHelper with request builders and the address of the update server. POST
 * and GET requests both send the JVM default locale's language as Accept-Language. POST requests
 * also declare a JSON UTF-8 body. The host and port come from ServerSettings.
 */
package ru.cynelin.start.server.update;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.util.Locale;

import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.start.server.AbstractServerHelper;
import ru.cynelin.start.server.MediaType;

public class UpdateServerHelper extends AbstractServerHelper {
    private final ServerSettings serverSettings = SettingsManager.getSettings(ServerSettings.class);

    /**
     * The constructor is package-private, so UpdateServerBridgeImpl.start() creates the instance.
     */
    UpdateServerHelper() {}

    @Override
    protected final HttpRequestWithBody httpPostRequest(String url) {
        return Unirest
                .post(url)
                .header("Content-Type", MediaType.JSON_UTF_8.toString())
                .header("Accept-Language", Locale.getDefault().getLanguage());
    }

    @Override
    protected HttpRequest httpGetRequest(String url) {
        return Unirest
                .get(url)
                .header("Accept-Language", Locale.getDefault().getLanguage());
    }

    @Override
    protected final String getUrlToHost() {
        // Joins host and port with a colon, so host "h" and port 8080 give "h:8080"; any scheme
        // must already be part of the host value.
        return String.format("%s:%s", serverSettings.getHost(), serverSettings.getPort());
    }
}
