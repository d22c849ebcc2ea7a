package ru.vallera.viki.gwt.entities.header;

/**
 * A header button held by an enum constant.
 */
public interface Tools {

	HeaderToolServerAction getAction();

	void setOnAction(Runnable action);
}
