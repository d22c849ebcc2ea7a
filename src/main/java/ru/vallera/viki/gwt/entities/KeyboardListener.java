package ru.vallera.viki.gwt.entities;

/**
 * Receiver of the on-screen and hardware keyboard input.
 */
public interface KeyboardListener {
	void copy();

	void paste();

	void applyKey(char keyCode);

	void applyString(String key);

	void applyDelimiter(String delimiter);

	void applyBackspace();

	/**
	 * The main (apply) button.
	 */
	void applyAction();

	/**
	 * The add button.
	 */
	default void addAction() {
	}

	/**
	 * The keyboard was hidden.
	 */
	default void applyHide() {
	}

	/**
	 * Clears the input.
	 */
	default void applyClear() {
	}

	/**
	 * The delimiter key this input takes, null for none.
	 */
	default String getDelimiter() {
		return null;
	}

	/**
	 * Object's own string form (class and identity), for logs of objects whose toString shows this
	 * one.
	 */
	default String toDefaultString() {
		return getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));
	}
}
