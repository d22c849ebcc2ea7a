package ru.vallera.viki.gwt.core.client.card;

import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

/**
 * Card item with a text input: whether it has focus, whether it has the show/hide button (a
 * password) and whether it only runs an action.
 */
public class CardInputReflexBase extends CardBaseTemplateReflex {

	private VikiClientProperty<Boolean> focusedProperty;
	private boolean withHide;
	private boolean runnable;

	public VikiClientProperty<Boolean> getFocusedProperty() {
		return focusedProperty;
	}

	public void setFocusedProperty(VikiClientProperty<Boolean> focusedProperty) {
		this.focusedProperty = focusedProperty;
	}

	public boolean isWithHide() {
		return withHide;
	}

	public void setWithHide(boolean withHide) {
		this.withHide = withHide;
	}

	public boolean isRunnable() {
		return runnable;
	}

	public void setRunnable(boolean runnable) {
		this.runnable = runnable;
	}
}
