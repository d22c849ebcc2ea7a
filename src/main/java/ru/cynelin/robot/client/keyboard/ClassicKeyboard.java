package ru.cynelin.robot.client.keyboard;

import java.awt.Point;

/**
 * The search keyboard of the Viki Classic screen (1366x768).
 */
public class ClassicKeyboard extends Keyboard {

	public ClassicKeyboard() {
		super(new Point(130, 470), 100, 80);
	}
}
