package ru.vallera.viki.gwt.client.ui.keyboard;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.user.client.Window;

import gwt.material.design.client.base.AbstractButton;
import gwt.material.design.client.base.MaterialWidget;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.html.Div;

import ru.vallera.viki.gwt.client.ui.keyboard.layouts.VikiKeyboardLayout;
import ru.vallera.viki.gwt.client.ui.keyboard.layouts.VikiKeyboardNumpadLayout;
import ru.vallera.viki.gwt.client.utils.KeyboardConstructor;
import ru.vallera.viki.gwt.core.client.dto.KeyboardInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardClientListener;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.keyboard.ShiftStates;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;

/**
 * Full keyboard with EN and RU letter layouts, a symbols layout and a numeric block. The current
 * mode and language exist only as mode-* and lang-* style classes on the root element.
 */
public class VikiKeyboardQwerty extends MaterialWidget {

	private boolean hidable;
	private ShiftStates shiftState = ShiftStates.NONE;
	private KeyboardLanguage currentLanguage = KeyboardLanguage.RU;
	private KeyboardMode currentMode = KeyboardMode.QWERTY;
	private KeyboardClientListener listener;
	private final MouseDownHandler backspaceHandler = (event -> listener.applyBackspace());
	/**
	 * Shift is applied here rather than in the layouts, and only the first character of a key's
	 * text is sent.
	 */
	private final MouseDownHandler keyHandler = ((event) -> {
		Object src = event.getSource();
		if (!(src instanceof AbstractButton)) {
			Window.alert("Wrong key type");
			return;
		}
		AbstractButton key = (AbstractButton) src;
		String text = key.getText();
		if (text == null) {
			Window.alert("Text of key con't be null");
			return;
		}
		switch (shiftState) {
			case SHIFT:
				// one-shot shift: reset it, then upper-case like caps
				setShiftState(ShiftStates.NONE);
			case CAPS:
				text = text.toUpperCase();
				break;
			default:
		}
		listener.applyKey(text.charAt(0));
	});
	private final MaterialButton mainActionButton, addActionButton;
	private final MaterialLink delimiterButton;
	private MaterialButton hideButton;

	public VikiKeyboardQwerty(final KeyboardClientListener listener, ShowKeyboardTask eventTask) {
		super(Document.get().createDivElement(), "viki-keyboard-neo");
		this.listener = listener;
		final KeyboardInfo info = eventTask.getInfo();
		hidable = info.isHidable();
		// Falls back to ',' when no delimiter is given, but hasDelimiter alone decides whether the
		// key is visible.
		delimiterButton = KeyboardConstructor.createKey(info.getDelimiter() != null ? info.getDelimiter() : ',', keyHandler);
		delimiterButton.setVisibility(info.hasDelimiter() ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);
		mainActionButton = KeyboardConstructor.createMainActionButton(event -> listener.applyAction(), info.getMainIconSkin());
		// The add button reuses the main-action factory with a fixed skin.
		addActionButton = KeyboardConstructor.createMainActionButton(event -> listener.addAction(), UISkins.ADD_BUTTON);
		addActionButton.setVisibility(info.isVisibleAddButton() ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);

		final Div top = new Div("kbd-top-layer");

		PropertyRegistrator.registerEnabledProperty(mainActionButton, eventTask.getEnabledMainButton());

		// Passing null advances to the next shift state instead of setting one.
		final MouseDownHandler shiftHandler = event -> switchShift(null);
		top.add(
				new VikiKeyboardLayout(KeyboardMode.QWERTY, KeyboardLanguage.EN, keyHandler, shiftHandler, backspaceHandler,
						"qwertyuiop", "asdfghjkl", "zxcvbnm"));
		top.add(
				new VikiKeyboardLayout(KeyboardMode.QWERTY, KeyboardLanguage.RU, keyHandler, shiftHandler, backspaceHandler,
						"йцукенгшщзхъ", "фывапролджэё", "ячсмитьбю"));
		// The symbols layout has no language and no shift key.
		top.add(new VikiKeyboardLayout(KeyboardMode.SYMBOLS, null, keyHandler, null, backspaceHandler,
				"1234567890", "@#№_%-+()/&", "$=*\"':;!?"));
		add(top);
		construct();
		// A null shift state here advances once from NONE.
		switchShift(info.getShiftState());

		// Defaults to the English layout when none is given.
		setKeyboard(info.getLayout() != null ? info.getLayout() : KeyboardLayout.ENG);
	}

	private void construct() {
		final Div bottom = new Div("kbd-bottom-layer");
		add(bottom);

		final Div bottomLeft = new Div("kbd-bottom-left-layer");

		hideButton = KeyboardConstructor.createHideButton(event -> listener.applyHide());
		hideButton.setVisible(hidable);
		bottomLeft.add(hideButton);

		bottom.add(bottomLeft);

		final Div bottomCenter = new Div("kbd-bottom-center-layer");
		bottom.add(bottomCenter);

		bottomLeft.add(KeyboardConstructor.createSymbolsButton(event -> switchSymbols()));
		bottomLeft.add(KeyboardConstructor.createSymbolsChangeButton(event -> switchSymbolsMode()));
		bottomLeft.add(KeyboardConstructor.createLanguageButton(event -> switchLang()));

		final VikiKeyboardNumpadLayout numpadLayout = new VikiKeyboardNumpadLayout(keyHandler, backspaceHandler, delimiterButton);
		bottomCenter.add(numpadLayout);

		final Div spaceDiv = new Div("space-holder");
		spaceDiv.add(KeyboardConstructor.createKey(',', keyHandler));
		spaceDiv.add(KeyboardConstructor.createSpace(keyHandler));
		spaceDiv.add(KeyboardConstructor.createKey('.', keyHandler));
		bottomCenter.add(spaceDiv);

		final Div bottomRight = new Div("kbd-bottom-right-layer");
		bottomRight.add(mainActionButton);
		bottomRight.add(addActionButton);
		bottom.add(bottomRight);
	}

	/**
	 * The old state's class is removed before the switch; otherwise both classes would stay on the
	 * root.
	 */
	private void setShiftState(ShiftStates shiftState) {
		switchShiftStyle(true);
		this.shiftState = shiftState;
		switchShiftStyle(false);
	}

	private void switchShift(ShiftStates shiftState) {
		setShiftState(shiftState != null ? shiftState : ShiftStates.next(this.shiftState));
	}

	/**
	 * Shift states without a style name leave the root untouched.
	 */
	private void switchShiftStyle(boolean needToRemove) {
		String styleName = shiftState.getStyleName();
		if (styleName != null) {
			if (needToRemove) {
				removeStyleName(styleName);
			} else {
				addStyleName(styleName);
			}
		}
	}

	/**
	 * Reports the layout now shown back to the listener. Mode picks the layout, and language
	 * matters only in QWERTY.
	 */
	private void changeLayout() {
		switch (currentMode) {
			case QWERTY:
				listener.changeLayout(currentLanguage == KeyboardLanguage.EN ? KeyboardLayout.ENG : KeyboardLayout.RU);
				break;
			case SYMBOLS:
				listener.changeLayout(KeyboardLayout.SYMBOLS);
				break;
			case NUMERIC:
				listener.changeLayout(KeyboardLayout.NUMPAD);
			default:
				break;
		}
	}

	/**
	 * Toggles between letters and symbols; from NUMERIC it also returns to letters.
	 */
	private void switchSymbols() {
		switch (currentMode) {
			case SYMBOLS:
			case NUMERIC:
				setMode(KeyboardMode.QWERTY);
				break;
			case QWERTY:
				setMode(KeyboardMode.SYMBOLS);
			default:
				break;
		}
		changeLayout();

	}

	private void switchSymbolsMode() {
		// Toggles between SYMBOLS and NUMERIC; from QWERTY it goes to SYMBOLS.
		setMode(currentMode == KeyboardMode.SYMBOLS ? KeyboardMode.NUMERIC : KeyboardMode.SYMBOLS);
		changeLayout();
	}

	private void switchLang() {
		setLang(currentLanguage == KeyboardLanguage.RU ? KeyboardLanguage.EN : KeyboardLanguage.RU);
		changeLayout();
	}

	private void setMode(KeyboardMode mode) {
		for(int i = 0; i < KeyboardMode.MODE_STYLE_NAMES.length; i++) {
			removeStyleName(KeyboardMode.MODE_STYLE_NAMES[i]);
		}
		currentMode = mode;
		addStyleName(mode.styleName);
	}

	private void setLang(KeyboardLanguage lang) {
		for(int i = 0; i < KeyboardLanguage.LANG_STYLE_NAMES.length; i++) {
			removeStyleName(KeyboardLanguage.LANG_STYLE_NAMES[i]);
		}
		currentLanguage = lang;
		addStyleName(lang.styleName);
	}

	private void setKeyboard(KeyboardLayout keyboardLayout) {
		switch (keyboardLayout) {
			case RU:
				setMode(KeyboardMode.QWERTY);
				setLang(KeyboardLanguage.RU);
				break;
			case SYMBOLS:
				setMode(KeyboardMode.SYMBOLS);
				// Re-applies the current language so that a lang-* class is present even on the
				// first call.
				setLang(currentLanguage);
				break;
			case NUMPAD:
				setMode(KeyboardMode.NUMERIC);
				setLang(currentLanguage);
				break;
			default:
				setMode(KeyboardMode.QWERTY);
				setLang(KeyboardLanguage.EN);
		}
	}

	public void update(KeyboardClientListener listener, final ShowKeyboardTask eventTask) {
		this.listener = listener;
		final KeyboardInfo info = eventTask.getInfo();
		hidable = info.isHidable();
		hideButton.setVisible(hidable);
		delimiterButton.setText(String.valueOf(info.getDelimiter() != null ? info.getDelimiter() : ','));
		delimiterButton.setVisibility(info.hasDelimiter() ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);
		addActionButton.setVisibility(info.isVisibleAddButton() ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);
		KeyboardConstructor.updateMainActionButton(mainActionButton, eventTask.getInfo().getMainIconSkin());
		KeyboardConstructor.updateMainActionButton(addActionButton, UISkins.ADD_BUTTON);
		VikiClientProperty<Boolean> enabledMainButtonProperty = eventTask.getEnabledMainButton();
		if (enabledMainButtonProperty != null) {
			PropertyRegistrator.registerEnabledProperty(mainActionButton, enabledMainButtonProperty);

		} else mainActionButton.setEnabled(true);
		setKeyboard(info.getLayout() != null ? info.getLayout() : KeyboardLayout.ENG);
		// Unlike in the constructor, a null shift state advances from the current state, not from
		// NONE.
		switchShift(info.getShiftState());
	}
}
