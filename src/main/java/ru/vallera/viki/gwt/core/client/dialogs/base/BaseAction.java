package ru.vallera.viki.gwt.core.client.dialogs.base;

import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

/**
 * Client side of a server action: the id the click is sent back with, its info, and its enabled and
 * visible properties. A closeable action closes the dialog it belongs to.
 */
public class BaseAction<I extends Info> implements Action {

	private int actionId;
	private I info;
	private boolean closeable;
	private VikiClientProperty<Boolean> enabled;
	private VikiClientProperty<Boolean> visible;

	public int getActionId() {
		return actionId;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}

	public I getInfo() {
		return info;
	}

	public void setInfo(I info) {
		this.info = info;
	}

	public boolean isCloseable() {
		return closeable;
	}

	public void setCloseable(boolean closeable) {
		this.closeable = closeable;
	}

	public VikiClientProperty<Boolean> getEnabled() {
		return enabled;
	}

	public void setEnabled(VikiClientProperty<Boolean> enabled) {
		this.enabled = enabled;
	}

	public VikiClientProperty<Boolean> getVisible() {
		return visible;
	}

	public void setVisible(VikiClientProperty<Boolean> visible) {
		this.visible = visible;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{id=" + actionId + ", info=" + info + '}';
	}
}
