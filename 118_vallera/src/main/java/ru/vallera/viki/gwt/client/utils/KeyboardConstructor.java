/*
 * Static factories for the widgets of an on-screen keyboard: letter keys, a space bar, icon
 * buttons and row containers. Each button wires its handler through addMouseDownHandler, so it
 * reacts on mouse down rather than on click. Most icon buttons start from createBaseIconButton's
 * defaults, and each factory then overrides the icon, size, padding or waves.
 */
package ru.vallera.viki.gwt.client.utils;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.MouseDownHandler;

import gwt.material.design.client.constants.ButtonType;
import gwt.material.design.client.constants.Color;
import gwt.material.design.client.constants.IconPosition;
import gwt.material.design.client.constants.IconSize;
import gwt.material.design.client.constants.IconType;
import gwt.material.design.client.constants.TextAlign;
import gwt.material.design.client.constants.WavesType;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.html.Div;

import ru.vallera.viki.gwt.core.client.dto.ButtonSkin;

public class KeyboardConstructor {

	/**
	 * The shift button keeps the base size and padding and only sets the icon and class.
	 */
	public static MaterialButton createShift(MouseDownHandler shiftHandler){
		MaterialButton child = createBaseIconButton(shiftHandler);
		child.setIconType(IconType.FILE_UPLOAD);
		child.addStyleName("shift-button");
		return child;
	}

	/**
	 * Starts with empty text, flat style and no waves. It differs from createSymbolsButton only in
	 * its CSS class.
	 */
	public static MaterialButton createSymbolsChangeButton(MouseDownHandler symbolsButtonHandler){
		MaterialButton child = new MaterialButton();
		child.setText("");
		child.setType(ButtonType.FLAT);
		child.setWaves(null);
		child.addStyleName("switch-symbols-button");
		child.addMouseDownHandler(symbolsButtonHandler);
		return child;
	}

	public static MaterialButton createSymbolsButton(MouseDownHandler symbolsButtonHandler){
		MaterialButton child = new MaterialButton();
		child.setText("");
		child.setType(ButtonType.FLAT);
		child.setWaves(null);
		child.addStyleName("symbols-button");
		child.addMouseDownHandler(symbolsButtonHandler);
		return child;
	}

	/**
	 * Overrides the base 32pt icon and 8px top padding with 42pt, 12px top padding and a 16px top
	 * margin.
	 */
	public static MaterialButton createLanguageButton(MouseDownHandler langHandler){
		MaterialButton child = createBaseIconButton(langHandler);
		child.setIconType(IconType.LANGUAGE);
		child.setIconFontSize(42, Style.Unit.PT);
		child.setMarginTop(16);
		child.setPaddingTop(12);
		child.addStyleName("language-button");
		return child;
	}

	/**
	 * Uses a 40pt icon with no top padding and turns off the default waves from the base button.
	 */
	public static MaterialButton createHideButton(MouseDownHandler hideHandler){
		MaterialButton child = createBaseIconButton(hideHandler);
		child.setIconType(IconType.KEYBOARD_HIDE);
		child.setIconFontSize(40, Style.Unit.PT);
		child.setPaddingTop(0);
		child.setWaves(null);
		child.addStyleName("hide-button");
		return child;
	}

	public static MaterialButton createBackspace(MouseDownHandler backspaceHandler){
		MaterialButton child = createBaseIconButton(backspaceHandler);
		child.setIconType(IconType.BACKSPACE);
		return child;
	}

	/**
	 * Restyles an existing button from a new skin. IconType.valueOf throws
	 * IllegalArgumentException when the skin's icon name is not an enum constant. addStyleName
	 * adds "main-button" and the background classes without removing classes from an earlier skin.
	 */
	public static void updateMainActionButton(MaterialButton child, ButtonSkin skin){
		child.setIconType(IconType.valueOf(skin.getIcon()));
		child.setType(skin.getType());
		child.setIconColor(Color.fromStyleName(skin.getText()));
		child.setWaves(null);
		child.addStyleName("main-button "+skin.getBackground());

	}

	/**
	 * Like updateMainActionButton, but it starts from the base button, keeps its waves and sets no
	 * top padding.
	 */
	public static MaterialButton createMainActionButton(MouseDownHandler mainActionHandler, ButtonSkin skin){
		MaterialButton child = createBaseIconButton(mainActionHandler);
		child.setIconType(IconType.valueOf(skin.getIcon()));
		child.setType(skin.getType());
		child.setIconColor(Color.fromStyleName(skin.getText()));
		child.setPaddingTop(0);
		child.addStyleName("main-button "+skin.getBackground());
		return child;
	}

	/**
	 * Shared defaults for the icon buttons: dark grey 32pt small centered icon, no icon position,
	 * flat circular shape, 8px top padding and default waves.
	 */
	private static MaterialButton createBaseIconButton(MouseDownHandler mouseDownHandler){
		MaterialButton child = new MaterialButton();
		child.setIconColor(Color.GREY_DARKEN_3);
		child.setIconFontSize(32.0, Style.Unit.PT);
		child.setIconSize(IconSize.SMALL);
		child.setTextAlign(TextAlign.CENTER);
		child.setIconPosition(IconPosition.NONE);
		child.setType(ButtonType.FLAT);
		child.setCircle(true);
		child.setPaddingTop(8);
		child.setWaves(WavesType.DEFAULT);
		child.addMouseDownHandler(mouseDownHandler);
		return child;
	}

	/**
	 * A single space is the button text and uses light waves instead of the default waves.
	 */
	public static MaterialButton createSpace(MouseDownHandler keyHandler){
		MaterialButton child = new MaterialButton();
		child.setText(" ");
		child.setType(ButtonType.FLAT);
		child.setWaves(WavesType.LIGHT);
		child.addStyleName("space");
		child.addMouseDownHandler(keyHandler);
		return child;
	}

	/**
	 * setStyleName replaces any existing classes. Example: style "first" gives the classes "row"
	 * and "first".
	 */
	public static Div createRow(String style){
		Div div = new Div();
		div.setStyleName("row "+style);
		return div;
	}

	/**
	 * The character is carried only as the link text. The handler takes no character argument, and
	 * the same handler can be shared by many keys.
	 */
	public static MaterialLink createKey(char aChar, MouseDownHandler keyHandler){
		MaterialLink child = new MaterialLink(String.valueOf(aChar));
		child.setWaves(WavesType.DEFAULT);
		child.addStyleName("center grey-text text-darken-4");
		child.setCircle(true);
		child.addMouseDownHandler(keyHandler);
		return child;
	}
}
