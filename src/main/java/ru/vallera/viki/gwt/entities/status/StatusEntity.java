/*
 * Status bar entity with four string properties that are registered on a BaseShadow and changed
 * through the setters. Its info is a new, empty Info, since nothing is read from it here.
 */
package ru.vallera.viki.gwt.entities.status;

import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.tasks.header.StatusTask;
import ru.vallera.viki.gwt.entities.BaseShadow;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.VikiStringProperty;

/**
 * The status bar: time, user name, and the information and alert messages shown.
 */
public class StatusEntity extends Entity<StatusTask, BaseShadow, Info> {

	/**
	 * Time and user name start as empty strings, while info and alert start as null.
	 */
	private final VikiStringProperty time = VikiStringProperty.empty();
	private final VikiStringProperty userName = VikiStringProperty.empty();
	private final VikiStringProperty info = VikiStringProperty.of(null);
	private final VikiStringProperty alert = VikiStringProperty.of(null);

	public StatusEntity() {
		super(new Info());
	}

	@Override
	protected StatusTask generateTask(BaseShadow shadow) {
		// Each setter returns the task, so the four registrations chain into one expression that
		// is returned.
		return new StatusTask()
				.setTime(shadow.registerClientProperty(time))
				.setUserName(shadow.registerClientProperty(userName))
				.setInfoMessage(shadow.registerClientProperty(info))
				.setAlertMessage(shadow.registerClientProperty(alert));
	}

	@Override
	protected BaseShadow generateShadow(int entityId) {
		return new BaseShadow(entityId);
	}

	public void setTime(String time) {
		this.time.set(time);
	}

	public void setUserName(String userName) {
		this.userName.set(userName);
	}

	public void setInfo(String info) {
		this.info.set(info);
	}

	public void setAlert(String alert) {
		this.alert.set(alert);
	}
}
