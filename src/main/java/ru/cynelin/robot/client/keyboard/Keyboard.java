package ru.cynelin.robot.client.keyboard;

import java.awt.Point;

/**
 * The on-screen keyboard of the register's search: the screen point of the key that types a
 * letter. The keys are laid out in the Russian ЙЦУКЕН rows, each row centred under the one above.
 */
public abstract class Keyboard {

	private static final String[] ROWS = {"йцукенгшщзхъ", "фывапролджэ", "ячсмитьбю"};

	private final Point firstKey;
	private final int keyWidth;
	private final int keyHeight;

	/**
	 * firstKey: the centre of the first key of the top row.
	 */
	protected Keyboard(Point firstKey, int keyWidth, int keyHeight) {
		this.firstKey = firstKey;
		this.keyWidth = keyWidth;
		this.keyHeight = keyHeight;
	}

	public Point getPoint(char c) {
		char letter = Character.toLowerCase(c == 'ё' || c == 'Ё' ? 'е' : c);
		for (int row = 0; row < ROWS.length; row++) {
			int index = ROWS[row].indexOf(letter);
			if (index >= 0) {
				int shift = (ROWS[0].length() - ROWS[row].length()) * keyWidth / 2;
				return new Point(firstKey.x + shift + index * keyWidth, firstKey.y + row * keyHeight);
			}
		}
		throw new IllegalArgumentException("No key for '" + c + "'");
	}
}
