package ru.vallera.viki.gwt.core.client.properties;

import java.io.Serializable;

/**
 * Client copy of a server property: the entity and property ids that address it, and its value.
 */
public class VikiClientProperty<T> implements Serializable {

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
