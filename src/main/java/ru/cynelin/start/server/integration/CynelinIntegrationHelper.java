/*
 * Sends integration-service requests asynchronously but blocks until each answer arrives, so
 * another thread can interrupt the wait. getResponse stores the running future in a volatile field
 * before waiting on it, and cancelRequest cancels whatever future that field holds. POST and GET
 * requests both ask for JSON in UTF-8. The host comes from the server settings' services host and
 * port.
 */
package ru.cynelin.start.server.integration;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.BaseRequest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.start.server.AbstractServerHelper;
import ru.cynelin.start.server.MediaType;
import ru.cynelin.start.server.exception.ServerUnavailableException;

/**
 * Client of the integration service on the services host. A request in flight can be cancelled;
 * it then fails with a ServerUnavailableException caused by CancellationException.
 */
public class CynelinIntegrationHelper extends AbstractServerHelper {
	private final ServerSettings serverSettings = SettingsManager.getSettings(ServerSettings.class);
	/**
	 * Volatile so that cancelRequest, called from another thread, sees the latest request. It
	 * keeps the last future after it finishes, and cancelling a finished future has no effect.
	 */
	private volatile Future<HttpResponse<String>> pending;

	@Override
	protected HttpResponse<String> getResponse(BaseRequest request) throws UnirestException {
		Future<HttpResponse<String>> future = request.asStringAsync();
		// Stored before get() blocks, so a cancel that arrives during the wait reaches this
		// request.
		pending = future;
		try {
			return future.get();
		} catch (CancellationException e) {
			// A cancelled wait is reported as the server being unavailable, not as a Unirest
			// failure.
			throw new ServerUnavailableException("Request cancelled", e);
		} catch (InterruptedException | ExecutionException e) {
			throw new UnirestException(e);
		}
	}

	public void cancelRequest() {
		Future<HttpResponse<String>> future = pending;
		if (future != null) {
			future.cancel(true);
		}
	}

	@Override
	protected HttpRequestWithBody httpPostRequest(String url) {
		return Unirest.post(url)
			.header("Accept", MediaType.JSON_UTF_8.toString())
			.header("Content-Type", MediaType.JSON_UTF_8.toString());
	}

	@Override
	protected HttpRequest httpGetRequest(String url) {
		return Unirest.get(url).header("Accept", MediaType.JSON_UTF_8.toString());
	}

	@Override
	protected String getUrlToHost() {
		// Host and port are joined by a colon, so port 443 on host h gives h:443.
		return serverSettings.getServicesHost() + ':' + serverSettings.getServicesPort();
	}
}
