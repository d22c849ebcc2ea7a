package ru.vallera.viki.gwt.entities.dialog.card;

/**
 * Card item that can be made read-only.
 */
public interface ReadOnlyItem<T> {

	boolean isReadOnly();

	T setReadOnly(boolean value);
}
