/*
 * Builds an on-screen keyboard as a div of key rows. The base constructor stores the three
 * mouse-down handlers and sets CSS classes from mode and language. The longer constructor then
 * fills three rows from strings, and each character becomes one key wired to the shared key
 * handler. The third row is framed by an optional shift key and a backspace key. Subclasses reuse
 * addKeys and override stylize to build other layouts.
 */
package ru.vallera.viki.gwt.client.ui.keyboard.layouts;

import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.MouseDownHandler;

import gwt.material.design.client.base.MaterialWidget;
import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.html.Div;

import ru.vallera.viki.gwt.client.ui.keyboard.KeyboardLanguage;
import ru.vallera.viki.gwt.client.ui.keyboard.KeyboardMode;
import ru.vallera.viki.gwt.client.utils.KeyboardConstructor;

public class VikiKeyboardLayout extends MaterialWidget {
	
	private MouseDownHandler shiftHandler;
	MouseDownHandler backspaceHandler;
	MouseDownHandler keyHandler;
	
	public VikiKeyboardLayout(KeyboardMode mode, KeyboardLanguage lang, MouseDownHandler keyHandler, MouseDownHandler shiftHandler, MouseDownHandler backspaceHandler) {
		super(Document.get().createDivElement());
		this.shiftHandler = shiftHandler;
		this.backspaceHandler = backspaceHandler;
		this.keyHandler = keyHandler;
		// stylize runs inside this constructor, so a subclass override runs before that subclass's
		// own constructor body.
		stylize(mode, lang);
	}
	
	public VikiKeyboardLayout(KeyboardMode mode, KeyboardLanguage lang, MouseDownHandler keyHandler, MouseDownHandler shiftHandler, MouseDownHandler backspaceHandler, String firstRow, String secondRow, String thirdRow) {
		this(mode, lang, keyHandler, shiftHandler, backspaceHandler);
		construct(firstRow, secondRow, thirdRow);
	}
	
	private void construct(String firstRow, String secondRow, String thirdRow) {
		addKeys(KeyboardConstructor.createRow("first"), firstRow);
		addKeys(KeyboardConstructor.createRow("second"), secondRow);
		
		Div row = KeyboardConstructor.createRow("third");
		// A null shift handler leaves the third row without a shift key.
		if (shiftHandler != null) {
			row.add(KeyboardConstructor.createShift(shiftHandler));
		}		
		addKeys(row, thirdRow);
		// Backspace is added after addKeys has already attached the row, yet it still ends up as
		// the last key of that row.
		row.add(KeyboardConstructor.createBackspace(backspaceHandler));
	}
	
	/**
	 * Adds one key per character in string order, all sharing keyHandler, then attaches the row;
	 * an empty string still attaches an empty row.
	 */
	void addKeys(Div rowElement, String rowContent) {
		char[] charArray = rowContent.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			char aChar = charArray[i];
			MaterialLink child = KeyboardConstructor.createKey(aChar, keyHandler);
			rowElement.add(child);
		}
		add(rowElement);
	}
	
	void stylize(KeyboardMode mode, KeyboardLanguage lang) {
		// Example: NUMERIC with a null lang gives "kbd-layout kbd-layout-mode-numeric"; a non-null
		// lang appends a third class built from its lower-cased name.
		setStyleName("kbd-layout kbd-layout-mode-" + mode.name().toLowerCase() + (lang == null ? "" : " kbd-layout-lang-" + lang.name().toLowerCase()));
	}
	
}
