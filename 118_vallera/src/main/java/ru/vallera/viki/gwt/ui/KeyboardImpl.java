/*
 * Routes keyboard input to whichever KeyboardListener is attached at the moment. show stores the
 * task and listener and asks the event source to display the keyboard, and hide reverses that.
 * Incoming events, both raw keys and listener-style calls, pass through handleEvent. handleEvent
 * runs them under one mutex and reports false when no listener is attached.
 */
package ru.vallera.viki.gwt.ui;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import ru.vallera.pos.key.Key;
import ru.vallera.viki.gwt.core.client.eventsources.KeyboardEventSource;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.entities.KeyboardListener;
import ru.vallera.viki.gwt.main.HasEventSourceClientImpl;
import ru.vallera.viki.gwt.main.Keyboard;

/**
 * Клавиатура
 */
class KeyboardImpl extends HasEventSourceClientImpl<KeyboardEventSource> implements Keyboard, KeyboardListener {

	private KeyboardListener listener = null;
	private final Object mutex = new Object();
	private ShowKeyboardTask task;
	private boolean keyboardShown;

	public Optional<KeyboardListener> getListener() {
		return Optional.ofNullable(listener);
	}

	@Override
	public void show(KeyboardListener listener, ShowKeyboardTask task) {
		// The task is stored before the listener, so once events can reach the listener, the
		// Escape check in onRawKey reads this task.
		this.task = task;
		setListener(listener);
		getEventSourceSync().show(task);
		keyboardShown = true;
	}

	@Override
	public void show(KeyboardListener listener) {
		show(listener, ShowKeyboardTask.stringTask(KeyboardLayout.RU));
	}

	@Override
	public void hide() {
		getEventSourceSync().hide();
		// Clearing the listener makes every later event return false until the next show.
		setListener(null);
		keyboardShown = false;
	}

	@Override
	public void show(ru.vallera.viki.gwt.keyboard.Keyboard keyboard) {
		show(keyboard.getAccumulator(), keyboard.getTask());
	}

	/*Внутренний интерфейс*/

	@Override
	public boolean onCopy() {
		return handleEvent(l -> {
			l.copy();
			return true;
		});
	}

	@Override
	public boolean onPaste() {
		return handleEvent(l -> {
			l.paste();
			return true;
		});
	}

	@Override
	public boolean onRawKey(final Key key) {
		return handleEvent(l -> {
			// Plain characters go to applyKey. Among special keys only Enter, Escape and Backspace
			// act, and any other special key is still reported as handled.
			if (!key.isSpecialKey()) {
				l.applyKey(key.getCharacter());
			} else if (key.isEnter()) {
				l.applyAction();
			} else if (key.isEscape()) {
				// With a non-hidable task, Escape becomes an unhandled event and the keyboard
				// stays open.
				if (!task.getInfo().isHidable()) {
					return false;
				}
				// applyHide and applyBackspace re-enter handleEvent while this lambda already
				// holds mutex. Java monitors are reentrant, so the nested lock does not deadlock.
				applyHide();
			} else if (key.isBackspace()) {
				applyBackspace();
			}
			return true;
		});
	}

	/*keyboard listener*/

	@Override
	public void applyKey(final char keycode) {
		handleEvent(wrapper(l -> l.applyKey(keycode)));
	}

	@Override
	public void copy() {
		handleEvent(wrapper(KeyboardListener::copy));
	}

	@Override
	public void paste() {
		handleEvent(wrapper(KeyboardListener::paste));
	}

	@Override
	public void applyString(String key) {
		handleEvent(wrapper(l -> l.applyString(key)));
	}

	@Override
	public void applyDelimiter(String delimiter) {
		handleEvent(wrapper(l -> l.applyDelimiter(delimiter)));
	}

	@Override
	public void applyBackspace() {
		handleEvent(wrapper(KeyboardListener::applyBackspace));
	}

	@Override
	public void applyAction() {
		handleEvent(wrapper(KeyboardListener::applyAction));
	}

	@Override
	public void addAction() {
		handleEvent(wrapper(KeyboardListener::addAction));
	}

	@Override
	public void applyHide() {
		handleEvent(wrapper(KeyboardListener::applyHide));
		hide();
	}

	/**
	 * Обертка для действий без результата
	 */
	@NotNull
	public Function<KeyboardListener, Boolean> wrapper(Consumer<KeyboardListener> action) {
		// Adapts a void action to the Function that handleEvent expects, so the action counts as
		// handled whenever a listener exists.
		return l -> {
			action.accept(l);
			return true;
		};
	}

	/**
	 * Обработка события
	 * @param doThis обработка события
	 * @return true, если обработано
	 */
	private boolean handleEvent(Function<KeyboardListener, Boolean> doThis) {
		synchronized (mutex) {
			return Optional.ofNullable(listener).map(doThis).orElse(false);
		}
	}

	private void setListener(KeyboardListener listener) {
		synchronized (mutex) {
			this.listener = listener;
		}
	}

	@Override
	public String getDelimiter() {
		// Returns null when no listener is attached.
		return Optional.ofNullable(listener).map(KeyboardListener::getDelimiter).orElse(null);
	}

	@Override
	public boolean isKeyboardShown() {
		return keyboardShown;
	}
}
