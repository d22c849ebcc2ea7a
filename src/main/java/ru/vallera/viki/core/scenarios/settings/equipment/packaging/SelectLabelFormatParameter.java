package ru.vallera.viki.core.scenarios.settings.equipment.packaging;

import java.util.Optional;
import java.util.function.Consumer;

import ru.vallera.pos.settings.packaging.LabelFormat;

/**
 * The label format selected now, and what to call with a newly selected one.
 */
public class SelectLabelFormatParameter {
	private final LabelFormat labelFormat;
	private final Consumer<LabelFormat> onChange;

	public SelectLabelFormatParameter(LabelFormat labelFormat, Consumer<LabelFormat> onChange) {
		this.labelFormat = labelFormat;
		this.onChange = onChange;
	}

	public LabelFormat getLabelFormat() {
		return labelFormat;
	}

	public Optional<Consumer<LabelFormat>> getOnChange() {
		return Optional.ofNullable(onChange);
	}
}
