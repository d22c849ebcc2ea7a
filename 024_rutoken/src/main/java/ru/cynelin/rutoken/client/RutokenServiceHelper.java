/*
 * HTTP transport for the Rutoken client, built on AbstractServerHelper with Unirest requests that
 * send and accept JSON UTF-8. It points at a host and port read from RutokenSettings. It turns
 * low-level failures into localized messages: connection problems, an HTTP 401, other non-200
 * statuses and unparseable response bodies each get their own text. An error message in a non-200
 * JSON body is passed through to the caller.
 */
package ru.cynelin.rutoken.client;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.BaseRequest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;

import ru.vallera.pos.settings.RutokenSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.server.AbstractServerHelper;
import ru.cynelin.start.server.MediaType;
import ru.cynelin.start.server.crpt.domain.BaseResponse;
import ru.cynelin.start.server.exception.ServerUnavailableException;
import ru.cynelin.start.server.exception.ServerUnsuccessfulResponseException;

public class RutokenServiceHelper extends AbstractServerHelper {

	private final RutokenSettings rutokenSettings = SettingsManager.getSettings(RutokenSettings.class);

	/**
	 * Calls the parent with a third argument of false. When the connection is refused, the new
	 * exception keeps the UnirestException as its cause. Every other ServerUnavailableException is
	 * replaced by the same localized message with no cause attached.
	 */
	protected String getResponseAsString(BaseRequest request, String requestName) {
		try {
			return super.getResponseAsString(request, requestName, false);
		} catch (ServerUnavailableException e) {
			if (e.getCause() != null && e.getCause() instanceof UnirestException) {
				UnirestException ue = (UnirestException) e.getCause();
				if (ue.getCause() != null && ue.getCause() instanceof ConnectException) {
					throw new ServerUnavailableException(V.L("Settings.Rutoken.ConnectionError"), e.getCause());
				}
			}
			throw new ServerUnavailableException(V.L("Settings.Rutoken.ConnectionError"));
		}
	}

	@Override
	protected <T> T createResponseObject(String response, Class<T> responseClass) {
		try {
			return super.createResponseObject(response, responseClass);
		} catch (Exception e){
			throw new BaseServerException(V.L("Settings.Rutoken.NeedUpdate"));
		}
	}

	protected HttpRequestWithBody httpPostRequest(String url) {
		return Unirest.post(url)
				.header("Accept", MediaType.JSON_UTF_8.toString())
				.header("Content-Type", MediaType.JSON_UTF_8.toString());
	}

	/**
	 * Status 200 passes; 401 gets its own localized message. For any other status the body is read
	 * as a BaseResponse so the server's errorMessage reaches the user. If the body can't be read
	 * as JSON, the generic connection-error text is used, keeping the HTTP status in either case.
	 */
	protected void checkHttpStatus(HttpResponse<String> response) {
		switch (response.getStatus()) {
			case HttpURLConnection.HTTP_OK:
				return;
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				throw new ServerUnsuccessfulResponseException(V.L("Settings.Rutoken.Unauthorized"), response.getStatus());
			default:
				try {
					String message = ((BaseResponse) getServerMapper().getMapper().readValue(response.getBody(), BaseResponse.class)).getErrorMessage();
					throw new ServerUnsuccessfulResponseException(message, response.getStatus());
				} catch (IOException e) {
					throw new ServerUnsuccessfulResponseException(V.L("Settings.Rutoken.ConnectionError"), response.getStatus());
				}
		}
	}

	protected HttpRequest httpGetRequest(String url) {
		return Unirest.get(url)
				.header("Accept", MediaType.JSON_UTF_8.toString())
				.header("Content-Type", MediaType.JSON_UTF_8.toString());
	}

	protected String getUrlToHost() {
		String protocol = rutokenSettings.getRemoteRutokenPort() == 80 ? "http" : "https";
		return String.format(protocol + "://%s:%s",
				rutokenSettings.getRemoteRutokenHost(),
				rutokenSettings.getRemoteRutokenPort()
		);
	}
}
