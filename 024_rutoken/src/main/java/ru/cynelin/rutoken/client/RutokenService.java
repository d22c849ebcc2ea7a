/*
 * Client side of a remote Rutoken signing service: each public method builds a request from
 * RutokenSettings, adds the remote user name and password as credentials, and sends it through
 * RutokenServiceHelper. Info requests go out as GET and sign and decrypt requests as POST, all
 * through the single callRemoteRutoken path. That path also turns every failure into a
 * RutokenException.
 */
package ru.cynelin.rutoken.client;

import ru.vallera.pos.settings.RutokenSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.rutoken.RemoteRutokenInterface;
import ru.cynelin.rutoken.RutokenException;
import ru.cynelin.rutoken.RutokenInfo;
import ru.cynelin.start.server.crpt.domain.BaseResponse;
import ru.cynelin.start.server.kabinet.domain.BasicAuthRequest;
import ru.cynelin.start.server.rutoken.domain.RutokenDecryptRequest;
import ru.cynelin.start.server.rutoken.domain.RutokenInfoRequest;
import ru.cynelin.start.server.rutoken.domain.RutokenInfoResponse;
import ru.cynelin.start.server.rutoken.domain.RutokenResponse;
import ru.cynelin.start.server.rutoken.domain.RutokenSignRequest;

public class RutokenService implements RemoteRutokenInterface {

	private final RutokenServiceHelper helper = new RutokenServiceHelper();

	private final RutokenSettings rutokenSettings = SettingsManager.getSettings(RutokenSettings.class);

	public byte[] sign(byte[] data, boolean detached, boolean includeCert, boolean derEncoding) throws RutokenException {
		RutokenResponse signResponse = callRemoteRutoken(
				new RutokenSignRequest(rutokenSettings.getCertificateSerialNumber(),
						rutokenSettings.getPinRutoken(),
						data, detached, includeCert, derEncoding
				)
						.setLogin(rutokenSettings.getRemoteUserName())
						.setPassword(rutokenSettings.getRemoteUserPassword())
		);
		return signResponse.getData();
	}

	public byte[] decrypt(byte[] data) throws RutokenException {
		RutokenResponse decryptResponse = callRemoteRutoken(
				new RutokenDecryptRequest(rutokenSettings.getCertificateSerialNumber(), rutokenSettings.getPinRutoken(), data)
						.setLogin(rutokenSettings.getRemoteUserName())
						.setPassword(rutokenSettings.getRemoteUserPassword())
		);
		return decryptResponse.getData();
	}

	public RutokenInfo getRutokenInfo() throws RutokenException {
		RutokenInfoResponse rutokenInfoResponse = callRemoteRutoken(new RutokenInfoRequest()
				.setLogin(rutokenSettings.getRemoteUserName())
				.setPassword(rutokenSettings.getRemoteUserPassword())
		);
		return new RutokenInfo(rutokenInfoResponse.getVersion(), rutokenInfoResponse.getRutokenSerial())
				.setCertificates(rutokenInfoResponse.getCertificates());
	}

	/**
	 * Routes by request type: a RutokenInfoRequest is sent with GET and its response code is not
	 * checked, while any other request is sent with POST and a non-zero code becomes a
	 * RutokenException carrying the server's error message. A RutokenException is rethrown as is.
	 * Any other exception, such as an HTTP or parsing failure from the helper, is rewrapped
	 * keeping only its message, so its cause and stack are dropped.
	 */
	private <T extends BaseResponse> T callRemoteRutoken(BasicAuthRequest<T> request) {
		try {
			boolean isGetRequest = request instanceof RutokenInfoRequest;
			T response = isGetRequest ? helper.getRequestForObject(request) : helper.postRequestForObject(request);
			if (!isGetRequest && response.getCode() != 0) {
				throw new RutokenException(response.getErrorMessage());
			}
			return response;
		} catch (RutokenException e) {
			throw e;
		} catch (Exception e) {
			throw new RutokenException(e.getMessage());
		}
	}

}
