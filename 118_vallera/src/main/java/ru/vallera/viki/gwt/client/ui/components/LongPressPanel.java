/*
 * Turns a press that is held for a given delay into a callback: mouse-down or touch-start starts
 * the timer, and releasing, leaving the panel or a cancelled touch stops it before it fires.
 */
package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.user.client.Timer;

public class LongPressPanel extends VikiPanel {

	private final Timer timer;

	public LongPressPanel(Runnable onLongPress, int delay) {
		timer = new Timer() {
			@Override
			public void run() {
				// Cancelling a timer that has already fired is harmless, so the callback runs once
				// per press.
				timer.cancel();
				onLongPress.run();
			}
		};
		addMouseDownHandler(e -> timer.schedule(delay));
		addMouseOutHandler(e -> timer.cancel());
		addMouseUpHandler(e -> timer.cancel());
		addTouchStartHandler(e -> timer.schedule(delay));
		addTouchEndHandler(e -> timer.cancel());
		addTouchCancelHandler(e -> timer.cancel());
	}
}
