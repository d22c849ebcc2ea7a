package ru.vallera.viki.gwt.entities;

/**
 * Shadow with nothing beyond actions and properties.
 */
public class BaseShadow extends Shadow {
	public BaseShadow(int entityId) {
		super(entityId);
	}
}
