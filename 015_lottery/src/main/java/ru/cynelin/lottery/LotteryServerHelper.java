/*
 * Adapts the shared HTTP helper to the lottery server: it targets the base URL from
 * LotterySettings, sends JSON headers, turns non-200 replies into exceptions carrying the server's
 * message, and treats void responses as bodiless. It also opens a direct HTTPS connection to read
 * the host's certificate chain, which LotteryModule uses for expiry warnings.
 */
package ru.cynelin.lottery;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.BaseRequest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.io.IOException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.lottery.domain.BaseResponse;
import ru.cynelin.lottery.domain.VoidResponse;
import ru.cynelin.start.server.AbstractServerHelper;
import ru.cynelin.start.server.MediaType;
import ru.cynelin.start.server.exception.ServerUnavailableException;
import ru.cynelin.start.server.exception.ServerUnsuccessfulResponseException;

public class LotteryServerHelper extends AbstractServerHelper {
	private final LotterySettings settings = SettingsManager.getSettings(LotterySettings.class);

	public LotteryServerHelper() {
		super(new LotteryServerMapper());
	}

	protected void checkHttpStatus(HttpResponse<String> response) {
		// Only exactly 200 counts as success; any other status, including other 2xx codes, raises
		// ServerUnsuccessfulResponseException carrying that status.
		if (response.getStatus() != 200) {
			try {
				if (response.getBody() != null) {
					BaseResponse baseResponse = getServerMapper().createAnyData(response.getBody(), BaseResponse.class);
					throw new ServerUnsuccessfulResponseException(baseResponse.getMessage(), response.getStatus());
				} else {
					throw new ServerUnsuccessfulResponseException(V.L("Settings.Network.WrongHTTPStatus"), response.getStatus());
				}
			} catch (IOException e) {
				// Reached when the error body cannot be parsed as BaseResponse; a 404 then gets
				// the connection-check message and any other status gets the generic wrong-status
				// message.
				throw new ServerUnsuccessfulResponseException((response.getStatus() == 404) ? V.L("Settings.Network.CheckConnectionError") : V.L("Settings.Network.WrongHTTPStatus"), response.getStatus());
			}
		}
	}

	@Override
	protected <T> T createResponseObject(String response, Class<T> responseClass) throws InstantiationException, IllegalAccessException, IOException {
		// VoidResponse types are created with their no-arg constructor without parsing the body,
		// so an empty reply does not fail mapping.
		if (VoidResponse.class.isAssignableFrom(responseClass)){
			return responseClass.newInstance();
		}else {
			return super.createResponseObject(response, responseClass);
		}
	}

	@Override
	protected String getResponseAsString(BaseRequest request, String requestName) {
		try {
			return super.getResponseAsString(request, requestName);
		} catch (ServerUnavailableException e) {
			// Looks two causes deep for an SSL handshake failure and rethrows with a dedicated
			// localized message, keeping the UnirestException as cause; all other unavailability
			// errors pass through unchanged.
			if (e.getCause() != null && e.getCause() instanceof UnirestException) {
				UnirestException ue = (UnirestException) e.getCause();
				if (ue.getCause() != null && ue.getCause() instanceof SSLHandshakeException) {
					throw new ServerUnavailableException(V.L("Settings.Network.SSLHandshakeException"), e.getCause());
				}
			}
			throw e;
		}
	}

	/**
	 * The POST, GET and HEAD builders all send the same JSON Accept and Content-Type headers.
	 */
	protected HttpRequestWithBody httpPostRequest(String url) {
		return Unirest.post(url)
				.header("Accept", MediaType.JSON_UTF_8.toString())
				.header("Content-Type", MediaType.JSON_UTF_8.toString());
	}

	protected HttpRequest httpGetRequest(String url) {
		return Unirest.get(url)
				.header("Accept", MediaType.JSON_UTF_8.toString())
				.header("Content-Type", MediaType.JSON_UTF_8.toString());
	}

	protected HttpRequest httpHeadRequest(String url) {
		return Unirest.head(url)
				.header("Accept", MediaType.JSON_UTF_8.toString())
				.header("Content-Type", MediaType.JSON_UTF_8.toString());
	}

	/**
	 * Read from settings on each call, so switching the production flag or base_url takes effect
	 * on the next request.
	 */
	protected String getUrlToHost() {
		return settings.getBaseURL();
	}

	/**
	 * The certificate chain the lottery host presents; empty for a plain HTTP host or when it cannot be reached.
	 */
	public List<X509Certificate> getLotteryCertificates() {
		List<X509Certificate> result = new ArrayList<>();
		// The prefix test is case-sensitive, so a base URL starting "HTTPS:" is treated as plain
		// and yields no certificates.
		if (!getUrlToHost().startsWith("https:")) {
			return result;
		}
		HttpsURLConnection connection = null;
		try {
			connection = (HttpsURLConnection) new URL(getUrlToHost()).openConnection();
			connection.setConnectTimeout(5000);
			// connect() performs the TLS handshake, which is what makes getServerCertificates
			// available; the timeout set above bounds only this connect step.
			connection.connect();
			for (Certificate certificate : connection.getServerCertificates()) {
				if (certificate instanceof X509Certificate) {
					result.add((X509Certificate) certificate);
				}
			}
		} catch (IOException e) {
			log.warn("Unable to read the lottery host certificates: {}", e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}
}
