package ru.vallera.viki.gwt.core.client.properties;

import ru.vallera.viki.gwt.core.client.transfer.Event;

/**
 * Client copy of a server property: the entity and property ids that address it, and its value.
 * Sent on its own (as an event) when the server changes the value.
 */
public class VikiClientProperty<T> implements Event {

	private int id;
	private int entityId;
	private T value;
	/**
	 * Id of the server action a click on the property's widget runs (e.g. switching a toggle).
	 */
	private int actionId;

	public VikiClientProperty() {
	}

	public VikiClientProperty(int entityId, int id, T value) {
		this.entityId = entityId;
		this.id = id;
		this.value = value;
	}

	public int getId() {
		return id;
	}

	public int getEntityId() {
		return entityId;
	}

	public int getActionId() {
		return actionId;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "VikiClientProperty{entity=" + entityId + ", id=" + id + ", value=" + value + '}';
	}
}
