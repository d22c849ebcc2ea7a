package ru.vallera.viki.core.scenarios.common;

import java.util.List;
import java.util.function.Function;

/**
 * A choice of one value: the title, the values, how each is shown, the value selected now and
 * the kind of dialog.
 */
public class SelectValueParams {
	public enum DialogType {
		SELECT_BOX
	}

	private final String title;
	private final List<?> values;
	private final Function<Object, String> description;
	private Object selected;
	private DialogType dialogType;

	public SelectValueParams(String title, List<?> values, Function<Object, String> description) {
		this.title = title;
		this.values = values;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public List<?> getValues() {
		return values;
	}

	public String getDescription(Object value) {
		return description.apply(value);
	}

	public Object getSelected() {
		return selected;
	}

	public SelectValueParams setSelected(Object selected) {
		this.selected = selected;
		return this;
	}

	public DialogType getDialogType() {
		return dialogType;
	}

	public SelectValueParams setDialogType(DialogType dialogType) {
		this.dialogType = dialogType;
		return this;
	}
}
