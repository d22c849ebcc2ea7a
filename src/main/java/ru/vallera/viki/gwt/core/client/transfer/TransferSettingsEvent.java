package ru.vallera.viki.gwt.core.client.transfer;

/**
 * Answer to a browser page that starts taking events: the id it polls with, and how long a poll
 * may wait.
 */
public class TransferSettingsEvent implements Event {

	private int clientId;
	private int pollTimeoutMillis;

	public TransferSettingsEvent() {
	}

	public TransferSettingsEvent(int clientId, int pollTimeoutMillis) {
		this.clientId = clientId;
		this.pollTimeoutMillis = pollTimeoutMillis;
	}

	public int getClientId() {
		return clientId;
	}

	public int getPollTimeoutMillis() {
		return pollTimeoutMillis;
	}

	@Override
	public boolean isSystemEvent() {
		return true;
	}
}
