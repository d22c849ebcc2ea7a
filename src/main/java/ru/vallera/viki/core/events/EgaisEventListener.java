package ru.vallera.viki.core.events;

/**
 * Event callback that EventManager delivers to the current scenario.
 */
public interface EgaisEventListener {
	/**
	 * A position of the shown document was picked; screens that show no positions (the EDO list) leave it.
	 */
	default void egaisDocumentPositionSelected(String positionIdentity) {
	}
}
