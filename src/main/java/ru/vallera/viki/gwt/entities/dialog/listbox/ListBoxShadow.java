package ru.vallera.viki.gwt.entities.dialog.listbox;

import ru.vallera.viki.gwt.entities.Shadow;

/**
 * Shadow of a list box: its close and item actions.
 */
public class ListBoxShadow extends Shadow {
	public ListBoxShadow(int entityId) {
		super(entityId);
	}
}
