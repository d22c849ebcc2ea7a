/*
 * Wraps another X509TrustManager and passes each trust check and the accepted-issuer list straight
 * to it, so every verdict is exactly the wrapped manager's.
 */
package ru.vallera.pos.bank.smartsale.connectors.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Checks the host certificates with the given trust manager.
 */
class SavingTrustManager implements X509TrustManager {

	private final X509TrustManager trustManager;

	SavingTrustManager(X509TrustManager trustManager) {
		this.trustManager = trustManager;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// A CertificateException from the wrapped manager reaches the TLS handshake unchanged, and
		// the handshake then fails.
		trustManager.checkServerTrusted(chain, authType);
	}
}
