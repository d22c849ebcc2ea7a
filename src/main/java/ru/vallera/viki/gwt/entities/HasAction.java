package ru.vallera.viki.gwt.entities;

/**
 * Something that runs an action when the browser clicks it.
 */
public interface HasAction {
	Runnable getOnAction();
}
