/*
 * Holds four client string properties for the status bar: time, user name, info message and alert
 * message. Each is set through a setter that returns this for chaining, and any left unset stays
 * null. It extends Task<Info> but does not implement TaskWithGwtEvent, so it builds no GWT event
 * itself.
 */
package ru.vallera.viki.gwt.core.client.tasks.header;

import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.Task;

/**
 * The status bar: time, user name, and the information and alert messages shown.
 */
public class StatusTask extends Task<Info> {

	/**
	 * Each field keeps a property object rather than a plain string.
	 */
	private VikiClientProperty<String> time;
	private VikiClientProperty<String> userName;
	private VikiClientProperty<String> infoMessage;
	private VikiClientProperty<String> alertMessage;

	public VikiClientProperty<String> getTime() {
		return time;
	}

	/**
	 * Stores the property object itself, not its current string, so the caller and this task share
	 * one property.
	 */
	public StatusTask setTime(VikiClientProperty<String> time) {
		this.time = time;
		return this;
	}

	public VikiClientProperty<String> getUserName() {
		return userName;
	}

	public StatusTask setUserName(VikiClientProperty<String> userName) {
		this.userName = userName;
		return this;
	}

	public VikiClientProperty<String> getInfoMessage() {
		return infoMessage;
	}

	public StatusTask setInfoMessage(VikiClientProperty<String> infoMessage) {
		this.infoMessage = infoMessage;
		return this;
	}

	public VikiClientProperty<String> getAlertMessage() {
		return alertMessage;
	}

	public StatusTask setAlertMessage(VikiClientProperty<String> alertMessage) {
		this.alertMessage = alertMessage;
		return this;
	}
}
