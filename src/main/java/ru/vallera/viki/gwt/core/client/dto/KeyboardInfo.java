/*
 * Describes a keyboard request sent to the browser, with fluent setters that return this. The
 * delimiter is fixed at construction, while hasDelimiter starts from whether a delimiter was given
 * but can be changed on its own.
 */
package ru.vallera.viki.gwt.core.client.dto;

import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardType;
import ru.vallera.viki.gwt.core.client.keyboard.ShiftStates;

/**
 * What keyboard to show: its kind and layout, the delimiter key (shown only when it has one),
 * the main button's skin, whether the add button shows, whether the keyboard can be hidden, and
 * whether it locks the screen under it.
 */
public class KeyboardInfo extends Info {

	private KeyboardType type;
	private KeyboardLayout layout;
	private Character delimiter;
	private boolean hasDelimiter;
	/**
	 * Defaults to true, as hidable does, and the no-argument constructor keeps both defaults.
	 */
	private boolean locker = true;
	private boolean hidable = true;
	private boolean visibleAddButton;
	/**
	 * The main button uses this skin unless setMainIconSkin replaces it.
	 */
	private ButtonSkin mainIconSkin = UISkins.ENTER_BUTTON;
	/**
	 * Null unless set, because no constructor assigns it.
	 */
	private ShiftStates shiftState;

	public KeyboardInfo() {
	}

	public KeyboardInfo(KeyboardType type, KeyboardLayout layout) {
		// Passes a null delimiter, so hasDelimiter starts false.
		this(type, layout, null);
	}

	public KeyboardInfo(KeyboardType type, KeyboardLayout layout, Character delimiter) {
		this.type = type;
		this.layout = layout;
		this.delimiter = delimiter;
		// Derived only here: a ',' delimiter gives true and a null one gives false.
		// setHasDelimiter can later change the flag without touching the delimiter.
		this.hasDelimiter = delimiter != null;
	}

	public KeyboardType getType() {
		return type;
	}

	public KeyboardLayout getLayout() {
		return layout;
	}

	public Character getDelimiter() {
		return delimiter;
	}

	public boolean hasDelimiter() {
		return hasDelimiter;
	}

	/**
	 * Only the flag changes, because the class has no setter for the delimiter itself.
	 */
	public KeyboardInfo setHasDelimiter(boolean hasDelimiter) {
		this.hasDelimiter = hasDelimiter;
		return this;
	}

	public boolean isLocker() {
		return locker;
	}

	public KeyboardInfo setLocker(boolean locker) {
		this.locker = locker;
		return this;
	}

	public boolean isHidable() {
		return hidable;
	}

	public KeyboardInfo setHidable(boolean hidable) {
		this.hidable = hidable;
		return this;
	}

	public boolean isVisibleAddButton() {
		return visibleAddButton;
	}

	public KeyboardInfo setVisibleAddButton(boolean visibleAddButton) {
		this.visibleAddButton = visibleAddButton;
		return this;
	}

	public ButtonSkin getMainIconSkin() {
		return mainIconSkin;
	}

	public KeyboardInfo setMainIconSkin(ButtonSkin mainIconSkin) {
		this.mainIconSkin = mainIconSkin;
		return this;
	}

	public ShiftStates getShiftState() {
		return shiftState;
	}

	public KeyboardInfo setShiftState(ShiftStates shiftState) {
		this.shiftState = shiftState;
		return this;
	}
}
