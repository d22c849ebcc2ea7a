/*
 * Numeric keypad variant of the keyboard layout: rows 7-8-9, 4-5-6 and 1-2-3, then a
 * caller-supplied delimiter button, the 0 key and backspace.
 */
package ru.vallera.viki.gwt.client.ui.keyboard.layouts;

import com.google.gwt.event.dom.client.MouseDownHandler;

import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.html.Div;

import ru.vallera.viki.gwt.client.ui.keyboard.KeyboardLanguage;
import ru.vallera.viki.gwt.client.ui.keyboard.KeyboardMode;
import ru.vallera.viki.gwt.client.utils.KeyboardConstructor;

public class VikiKeyboardNumpadLayout extends VikiKeyboardLayout {

	public VikiKeyboardNumpadLayout(MouseDownHandler keyHandler, MouseDownHandler backspaceHandler, MaterialLink delimiterButton) {
		// The null shift handler is only read by construct, which this constructor never calls, so
		// the keypad has no shift key.
		super(KeyboardMode.NUMERIC, null, keyHandler, null, backspaceHandler);
		addKeys(KeyboardConstructor.createRow("first"), "789");
		addKeys(KeyboardConstructor.createRow("second"), "456");
		addKeys(KeyboardConstructor.createRow("third"), "123");
		
		Div fourth = KeyboardConstructor.createRow("fourth");
		fourth.add(delimiterButton);
		fourth.add(KeyboardConstructor.createKey('0', keyHandler));
		fourth.add(KeyboardConstructor.createBackspace(backspaceHandler));
		add(fourth);
	}
	
	@Override
	void stylize(KeyboardMode mode, KeyboardLanguage lang) {
		// Ignores lang and puts kbd-numpad in front, giving "kbd-numpad kbd-layout
		// kbd-layout-mode-numeric" for the NUMERIC mode passed above.
		setStyleName("kbd-numpad kbd-layout kbd-layout-mode-" + mode.name().toLowerCase());
	}
	
}
