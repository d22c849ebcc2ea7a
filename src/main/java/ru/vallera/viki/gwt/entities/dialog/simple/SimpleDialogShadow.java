/*
 * Dialog shadow that only passes the entity id to the base Shadow and adds nothing of its own.
 */
package ru.vallera.viki.gwt.entities.dialog.simple;

import ru.vallera.viki.gwt.entities.Shadow;

/**
 * Shadow of a dialog.
 */
public class SimpleDialogShadow extends Shadow {
	public SimpleDialogShadow(int entityId) {
		super(entityId);
	}
}
