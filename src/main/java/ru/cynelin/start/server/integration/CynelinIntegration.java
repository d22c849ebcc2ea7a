package ru.cynelin.start.server.integration;

/**
 * Key activation through the integration server: a short activation key is exchanged for the
 * long key, and the outcome of the activation is reported back.
 */
public interface CynelinIntegration {

	String requestLongKey(String activationKey);

	void activationNotification(String activationKey, String cryptoKey, boolean result, String message);

	void cancelRequest();
}
