package ru.vallera.viki.gwt.main;

/**
 * A part of the UI that the program drives (see {@link GwtUIManager}).
 */
public interface Manager {
}
