/*
 * Builds Unirest HTTP requests for a fixed local host and port. Each request carries the JVM's
 * default language in Accept-Language, and POST requests also declare a JSON UTF-8 body.
 */
package ru.cynelin.start.services.comproxy.info;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.util.Locale;

import ru.cynelin.start.server.AbstractServerHelper;
import ru.cynelin.start.server.MediaType;

public class ComProxyTcpHelper extends AbstractServerHelper {

    protected HttpRequestWithBody httpPostRequest(String url) {
        return Unirest.post(url)
            .header("Content-Type", MediaType.JSON_UTF_8.toString())
            .header("Accept-Language", Locale.getDefault().getLanguage());
    }

    protected HttpRequest httpGetRequest(String url) {
        return Unirest.get(url).header("Accept-Language", Locale.getDefault().getLanguage());
    }

    protected String getUrlToHost() {
        return "http://127.0.0.1:5321";
    }
}
