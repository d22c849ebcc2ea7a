package ru.vallera.viki.gwt.core.client.tasks;

import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.transfer.Event;

/**
 * What the server sends to the browser to show an entity: the entity id its actions and properties
 * are addressed by, the task id and the entity's info.
 */
public abstract class Task<I extends Info> implements Event {

	private int entityId;
	private int taskId;
	protected I info;

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public int getTaskId() {
		return taskId;
	}

	public int getId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public I getInfo() {
		return info;
	}

	public void setInfo(I info) {
		this.info = info;
	}
}
