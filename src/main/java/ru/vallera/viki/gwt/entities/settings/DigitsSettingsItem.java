/*
 * Numeric setting on the integer keyboard that uses the accumulator given by the caller. The
 * second argument goes to the base where the other items pass their initial value.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.function.Consumer;
import java.util.function.Predicate;

import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.entities.dialog.BaseAccumulator;

/**
 * Settings item with a number typed on the numpad into the given accumulator.
 */
public class DigitsSettingsItem extends EditableSettingsItem {

	private final BaseAccumulator accumulator;

	public DigitsSettingsItem(String title, String description, Consumer<String> onChange, BaseAccumulator accumulator, Predicate<String> validator) {
		super(title, description, onChange, validator);
		this.accumulator = accumulator;
		setKeyboardTask(ShowKeyboardTask.integerTask());
	}

	/**
	 * Returns the same accumulator from the constructor on every call, so any typed state it holds
	 * is kept between calls.
	 */
	@Override
	protected BaseAccumulator getAccumulator() {
		return accumulator;
	}
}
