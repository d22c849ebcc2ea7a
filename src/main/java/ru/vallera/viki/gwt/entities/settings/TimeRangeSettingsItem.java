package ru.vallera.viki.gwt.entities.settings;

import java.util.function.Consumer;

import ru.vallera.viki.gwt.core.client.dto.KeyboardInfo;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardType;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.entities.dialog.BaseAccumulator;
import ru.vallera.viki.gwt.entities.dialog.TimeRangeAccumulator;

/**
 * Range of times "HH:mm — HH:mm", edited in a dialog that starts from the given text.
 */
public class TimeRangeSettingsItem extends EditableSettingsItem {

	private String initText;

	public TimeRangeSettingsItem(String title, String description, String initText, Consumer<String> onChange) {
		super(title, description, onChange, new TimeRangeAccumulator(s -> {
		}, null)::validate);
		this.initText = initText;
		setKeyboardTask(new ShowKeyboardTask(new KeyboardInfo(KeyboardType.NUMPAD, KeyboardLayout.NUMPAD, ':')));
	}

	@Override
	protected BaseAccumulator getAccumulator() {
		return new TimeRangeAccumulator(s -> {
		}, this::onSave);
	}

	@Override
	protected String getInitText() {
		return initText;
	}

	/**
	 * The range the next dialog starts from, and the text shown for the item.
	 */
	public void refreshInitText(String initText, String description) {
		this.initText = initText;
		setDescription(description);
	}
}
