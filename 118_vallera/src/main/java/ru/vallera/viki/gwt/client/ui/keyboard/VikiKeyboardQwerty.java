/*
 * Builds an on-screen keyboard widget: a top layer stacks English, Russian and symbol layouts, and
 * a bottom layer holds hide, symbol, mode and language switches, a numpad, a comma-space-dot row
 * and the main and add action buttons. All keys share mouse-down handlers that forward characters,
 * backspace, hide and the two actions to a KeyboardClientListener. The active layout is held as a
 * mode plus a language, each mirrored as a style name on the root element, and every user switch
 * reports the resulting KeyboardLayout back to the listener. Shift state is kept the same way, as
 * a field plus a style name. The constructor builds everything once, and update reuses the widget
 * for a later ShowKeyboardTask.
 */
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
 * Клавиатура qwerty
 */
public class VikiKeyboardQwerty extends MaterialWidget {

    /**
     * Whether the hide button is shown; construct reads it, so it must be set before construct
     * runs.
     */
    private boolean hidable;
    /**
     * When its style name is not null, setShiftState keeps that style name on the root element.
     */
    private ShiftStates shiftState = ShiftStates.NONE;
    private KeyboardLanguage currentLanguage = KeyboardLanguage.RU;
    private KeyboardMode currentMode = KeyboardMode.QWERTY;

    /**
     * Not final because update replaces it; the handlers read this field at press time, so they
     * call whichever listener was set last.
     */
    private KeyboardClientListener listener;
    private final MouseDownHandler backspaceHandler = event -> listener.applyBackspace();
    /**
     * Shared by every character key, including the numpad and space row: it reads the pressed
     * button's text, uppercases it in SHIFT or CAPS state and sends only its first character.
     */
    private final MouseDownHandler keyHandler = event -> {
        Object src = event.getSource();
        if (!(src instanceof AbstractButton)) {
            Window.alert("Wrong key type");
            return;
        }
        String text = ((AbstractButton) src).getText();
        if (text == null) {
            Window.alert("Text of key con't be null");
            return;
        }
        switch (shiftState) {
            // SHIFT falls through into CAPS: the state goes back to NONE, then this one letter is
            // uppercased, so only the next press is affected.
            case SHIFT:
                setShiftState(ShiftStates.NONE);
            case CAPS:
                text = text.toUpperCase();
                break;
            case NONE:
            default:
                // дальше будет отправлен символ как есть
        }
        listener.applyKey(text.charAt(0));
    };
    /**
     * The three buttons below are created in the constructor and reconfigured in place by update;
     * delimiterButton is placed by the numpad layout inside construct.
     */
    private final MaterialButton mainActionButton;
    private final MaterialButton addActionButton;
    private final MaterialLink delimiterButton;
    private MaterialButton hideButton;

    public VikiKeyboardQwerty(KeyboardClientListener listener, ShowKeyboardTask eventTask) {
        super(Document.get().createDivElement(), "viki-keyboard-neo");

        this.listener = listener;
        KeyboardInfo info = eventTask.getInfo();

        hidable = info.isHidable();
        // With no delimiter in the task the key shows ','; hasDelimiter alone decides visibility,
        // and a hidden key still keeps its place because visibility, not display, is changed.
        delimiterButton = KeyboardConstructor.createKey(info.getDelimiter() != null ? info.getDelimiter() : ',', keyHandler);
        delimiterButton.setVisibility(info.hasDelimiter() ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);
        mainActionButton = KeyboardConstructor.createMainActionButton((event) -> listener.applyAction(), info.getMainIconSkin());
        addActionButton = KeyboardConstructor.createMainActionButton((event) -> listener.addAction(), UISkins.ADD_BUTTON);
        addActionButton.setVisibility(info.isVisibleAddButton() ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);

        Div top = new Div("kbd-top-layer");
        PropertyRegistrator.registerEnabledProperty(mainActionButton, eventTask.getEnabledMainButton());

        // Passing null makes switchShift step to the next state instead of forcing one.
        MouseDownHandler shiftHandler = event -> switchShift(null);

        top.add(new VikiKeyboardLayout(KeyboardMode.QWERTY, KeyboardLanguage.EN, keyHandler, shiftHandler, backspaceHandler, "qwertyuiop", "asdfghjkl", "zxcvbnm"));
        top.add(new VikiKeyboardLayout(KeyboardMode.QWERTY, KeyboardLanguage.RU, keyHandler, shiftHandler, backspaceHandler, "\u0439\u0446\u0443\u043a\u0435\u043d\u0433\u0448\u0449\u0437\u0445\u044a", "\u0444\u044b\u0432\u0430\u043f\u0440\u043e\u043b\u0434\u0436\u044d\u0451", "\u044f\u0447\u0441\u043c\u0438\u0442\u044c\u0431\u044e"));
        // The symbols layout gets no language and no shift handler.
        top.add(new VikiKeyboardLayout(KeyboardMode.SYMBOLS, null, keyHandler, null, backspaceHandler, "1234567890", "@#\u2116_%-+()/&", "$=*\"':;!?"));

        add(top);
        // Runs after the top layer is added so the bottom layer follows it, and after the buttons
        // above exist because it places them.
        construct();
        // A null shift state in the task makes switchShift step from the initial NONE.
        switchShift(info.getShiftState());
        setKeyboard(info.getLayout() != null ? info.getLayout() : KeyboardLayout.ENG);
    }

    private void construct() {
        Div bottom = new Div("kbd-bottom-layer");
        add(bottom);

        Div bottomLeft = new Div("kbd-bottom-left-layer");
        hideButton = KeyboardConstructor.createHideButton(event -> listener.applyHide());
        hideButton.setVisible(hidable);
        bottomLeft.add(hideButton);
        bottom.add(bottomLeft);

        Div bottomCenter = new Div("kbd-bottom-center-layer");
        bottom.add(bottomCenter);

        bottomLeft.add(KeyboardConstructor.createSymbolsButton(event -> switchSymbols()));
        bottomLeft.add(KeyboardConstructor.createSymbolsChangeButton(event -> switchSymbolsMode()));
        bottomLeft.add(KeyboardConstructor.createLanguageButton(event -> switchLang()));

        bottomCenter.add(new VikiKeyboardNumpadLayout(keyHandler, backspaceHandler, delimiterButton));
        Div spaceDiv = new Div("space-holder");
        spaceDiv.add(KeyboardConstructor.createKey(',', keyHandler));
        spaceDiv.add(KeyboardConstructor.createSpace(keyHandler));
        spaceDiv.add(KeyboardConstructor.createKey('.', keyHandler));
        bottomCenter.add(spaceDiv);

        Div bottomRight = new Div("kbd-bottom-right-layer");
        bottomRight.add(mainActionButton);
        bottomRight.add(addActionButton);
        bottom.add(bottomRight);
    }

    /**
     * The old state's style is removed before the field changes, and the new one added after;
     * without the first call the previous style would stay on the element.
     */
    private void setShiftState(ShiftStates shiftState) {
        switchShiftStyle(true);
        this.shiftState = shiftState;
        switchShiftStyle(false);
    }

    private void switchShift(ShiftStates shiftState) {
        setShiftState(shiftState != null
                ? shiftState
                : ShiftStates.next(this.shiftState));
    }

    /**
     * States whose style name is null add or remove nothing.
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
     * Language only matters in QWERTY mode; the symbol and numeric modes report their own layout
     * whatever the language is.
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
                break;
            default:
                // no action required
                break;
        }
    }

    /**
     * From QWERTY this goes to SYMBOLS; from SYMBOLS or NUMERIC it returns to QWERTY.
     */
    private void switchSymbols() {
        switch (currentMode) {
            case QWERTY:
                setMode(KeyboardMode.SYMBOLS);
                break;
            case SYMBOLS:
            case NUMERIC:
                setMode(KeyboardMode.QWERTY);
                break;
            default:
                break;
        }
        changeLayout();
    }

    /**
     * Toggles SYMBOLS and NUMERIC; from QWERTY it lands on SYMBOLS.
     */
    private void switchSymbolsMode() {
        setMode(currentMode == KeyboardMode.SYMBOLS ? KeyboardMode.NUMERIC : KeyboardMode.SYMBOLS);
        changeLayout();
    }

    /**
     * Also works in a symbol mode: there changeLayout still reports SYMBOLS or NUMPAD, and the new
     * language shows once the user returns to letters.
     */
    private void switchLang() {
        setLang(currentLanguage == KeyboardLanguage.RU ? KeyboardLanguage.EN : KeyboardLanguage.RU);
        changeLayout();
    }

    /**
     * Every mode style name is removed first so that only the new mode's one remains.
     */
    private void setMode(KeyboardMode mode) {
        for (int i = 0; i < KeyboardMode.MODE_STYLE_NAMES.length; i++) {
            removeStyleName(KeyboardMode.MODE_STYLE_NAMES[i]);
        }
        currentMode = mode;
        addStyleName(mode.styleName);
    }

    private void setLang(KeyboardLanguage lang) {
        for (int i = 0; i < KeyboardLanguage.LANG_STYLE_NAMES.length; i++) {
            removeStyleName(KeyboardLanguage.LANG_STYLE_NAMES[i]);
        }
        currentLanguage = lang;
        addStyleName(lang.styleName);
    }

    /**
     * Applies a layout without notifying the listener. For SYMBOLS and NUMPAD the current language
     * is reapplied so its style name stays set; for example RU then NUMPAD gives NUMERIC mode with
     * RU language, and switching back to letters shows the Russian layout.
     */
    private void setKeyboard(KeyboardLayout keyboardLayout) {
        switch (keyboardLayout) {
            case RU:
                setMode(KeyboardMode.QWERTY);
                setLang(KeyboardLanguage.RU);
                break;
            case SYMBOLS:
                setMode(KeyboardMode.SYMBOLS);
                setLang(currentLanguage);
                break;
            case NUMPAD:
                setMode(KeyboardMode.NUMERIC);
                setLang(currentLanguage);
                break;
            case ENG:
            default:
                setMode(KeyboardMode.QWERTY);
                setLang(KeyboardLanguage.EN);
                break;
        }
    }

    /**
     * Reconfigures this widget for a new task instead of building a new one; when the task has no
     * enabled-main-button property the main button is simply enabled.
     */
    public void update(KeyboardClientListener listener, ShowKeyboardTask eventTask) {

        this.listener = listener;
        KeyboardInfo info = eventTask.getInfo();

        hidable = info.isHidable();
        hideButton.setVisible(hidable);
        delimiterButton.setText(String.valueOf(info.getDelimiter() != null ? info.getDelimiter() : ','));
        delimiterButton.setVisibility(info.hasDelimiter() ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);
        addActionButton.setVisibility(info.isVisibleAddButton() ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);

        KeyboardConstructor.updateMainActionButton(mainActionButton, info.getMainIconSkin());
        KeyboardConstructor.updateMainActionButton(addActionButton, UISkins.ADD_BUTTON);

        VikiClientProperty<Boolean> enabledMainButtonProperty = eventTask.getEnabledMainButton();
        if (enabledMainButtonProperty != null) {
            PropertyRegistrator.registerEnabledProperty(mainActionButton, enabledMainButtonProperty);
        } else {
            mainActionButton.setEnabled(true);
        }

        // Here the layout is applied before the shift state, while the constructor does the
        // reverse; the two touch separate fields and style names.
        setKeyboard(info.getLayout() != null ? info.getLayout() : KeyboardLayout.ENG);
        switchShift(info.getShiftState());
    }

}
