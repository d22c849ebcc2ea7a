/*
 * Sets up HTTP access to the statistics server for StatisticsServerBridgeImpl. POST requests carry
 * a JSON UTF-8 content type, and both POST and GET send the default locale's language as
 * Accept-Language. The host is built as statistics host:port from ServerSettings.
 * postRequestWrapper exposes the inherited postRequestForObject to classes in this package.
 */
package ru.cynelin.start.server.statistics;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.util.Locale;

import ru.vallera.pos.settings.ServerSettings;
import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.AbstractServerHelper;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.server.MediaType;

import static ru.vallera.pos.settings.SettingsManager.getSettings;

public class StatisticsServerHelper extends AbstractServerHelper {

    /**
     * Looked up once when the helper is constructed. Every URL built by getUrlToHost reads from
     * this object.
     */
    private final ServerSettings serverSettings = getSettings(ServerSettings.class);

    StatisticsServerHelper() {
        super(new StatisticsServerMapper());
    }

    @Override
    protected final HttpRequestWithBody httpPostRequest(String url) {
        return Unirest.post(url)
                .header("Content-Type", MediaType.JSON_UTF_8.toString())
                .header("Accept-Language", Locale.getDefault().getLanguage());
    }

    @Override
    protected HttpRequest httpGetRequest(String url) {
        return Unirest.get(url).header("Accept-Language", Locale.getDefault().getLanguage());
    }

    @Override
    protected final String getUrlToHost() {
        // For example, a host "stats.local" with port 8080 gives "stats.local:8080". The scheme,
        // if any, must be part of the stored host value.
        return String.format("%s:%s", serverSettings.getStatisticsHost(), serverSettings.getStatisticsPort());
    }

    final <T, R extends BaseRequest<T>> T postRequestWrapper(R request) throws BaseServerException {
        return postRequestForObject(request);
    }
}
