package ru.vallera.viki.gwt.entities.header;

import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.core.client.dto.header.HeaderToolInfo;

/**
 * The button at the left of the header: the main menu, back, or skip (a step of the first start).
 * Each constant holds one action for the life of the class loader.
 */
public enum HeaderMenuTools implements Tools {

	MENU(ExtendedIconType.MENU),
	BACKWARD(ExtendedIconType.ARROW_LEFT),
	SKIP(ExtendedIconType.ARROW_RIGHT);

	private final HeaderToolServerAction action;

	HeaderMenuTools(ExtendedIconType icon) {
		this.action = new HeaderToolServerAction(new HeaderToolInfo().setOrder(ordinal()).setIcon(icon), true, null);
	}

	@Override
	public HeaderToolServerAction getAction() {
		return action;
	}

	@Override
	public void setOnAction(Runnable action) {
		this.action.setOnAction(action);
	}
}
