package ru.cynelin.robot.client.keyboard;

import java.awt.Point;

/**
 * The search keyboard of the Viki Micro screen (1024x600).
 */
public class MicroKeyboard extends Keyboard {

	public MicroKeyboard() {
		super(new Point(95, 360), 75, 65);
	}
}
