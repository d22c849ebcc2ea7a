package ru.vallera.viki.gwt.keyboard;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.gwt.core.client.dto.ButtonSkin;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.entities.dialog.BaseAccumulator;
import ru.vallera.viki.gwt.entities.dialog.KeyboardAccumulator;

/**
 * An input edited with the on-screen keyboard: the keyboard to show (task), the accumulator that
 * turns keys into text, and the text so far, which goes to the listener on each change.
 */
public class Keyboard {

	private final ShowKeyboardTask task;
	private BaseAccumulator accumulator;
	private String input = "";
	private Consumer<String> listener = s -> {
	};
	private Runnable onHide;
	private Consumer<String> onMainButtonAction;

	public Keyboard(ShowKeyboardTask task) {
		this.task = task;
		setAccumulator(new KeyboardAccumulator(this::setInput, null));
	}

	public ShowKeyboardTask getTask() {
		return task;
	}

	public BaseAccumulator getAccumulator() {
		return accumulator;
	}

	/**
	 * The keyboard takes the accumulator's text; the hide and main button handlers set before go
	 * to the new accumulator too.
	 */
	public void setAccumulator(BaseAccumulator accumulator) {
		this.accumulator = accumulator;
		accumulator.setInputListener((open, hidden) -> setInput(open));
		if (onHide != null) {
			accumulator.setOnHide(onHide);
		}
		if (onMainButtonAction != null) {
			accumulator.setOnMainButtonAction(onMainButtonAction);
		}
	}

	/**
	 * Sets the text (also into the accumulator, so typing goes on from it) and tells the listener.
	 */
	public void setInput(String value) {
		String text = StringUtils.defaultString(value);
		if (text.equals(input)) {
			return;
		}
		input = text;
		if (!text.equals(accumulator.getInputString())) {
			accumulator.applyString(text);
		}
		listener.accept(text);
	}

	public String getInputString() {
		return input;
	}

	/**
	 * The next key starts the text anew.
	 */
	public void reset() {
		accumulator.reset();
	}

	public void setListener(Consumer<String> listener) {
		this.listener = listener != null ? listener : s -> {
		};
	}

	public void setOnHide(Runnable onHide) {
		this.onHide = onHide;
		accumulator.setOnHide(onHide);
	}

	public void setOnMainButtonAction(Consumer<String> onMainButtonAction) {
		this.onMainButtonAction = onMainButtonAction;
		accumulator.setOnMainButtonAction(onMainButtonAction);
	}

	public void setMainButtonSkin(ButtonSkin skin) {
		task.getInfo().setMainIconSkin(skin);
	}
}
