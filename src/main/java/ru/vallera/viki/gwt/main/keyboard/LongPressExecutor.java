package ru.vallera.viki.gwt.main.keyboard;

/**
 * Hardware button: a press held at least {@link #LONG_PRESS_MILLIS} runs the long-press action,
 * a shorter one the short-press action.
 */
public class LongPressExecutor {

	static final long LONG_PRESS_MILLIS = 2000;

	private final Runnable onLongPress;
	private final Runnable onShortPress;
	private volatile long pressedAt = -1;

	public LongPressExecutor(Runnable onLongPress, Runnable onShortPress) {
		this.onLongPress = onLongPress;
		this.onShortPress = onShortPress;
	}

	public void onPressed() {
		pressedAt = System.currentTimeMillis();
	}

	/**
	 * A release without a press before it is ignored.
	 */
	public void onReleased() {
		long pressed = pressedAt;
		pressedAt = -1;
		if (pressed < 0) {
			return;
		}
		if (System.currentTimeMillis() - pressed >= LONG_PRESS_MILLIS) {
			onLongPress.run();
		} else {
			onShortPress.run();
		}
	}
}
