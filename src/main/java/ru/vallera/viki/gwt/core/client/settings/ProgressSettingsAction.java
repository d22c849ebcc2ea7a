package ru.vallera.viki.gwt.core.client.settings;

import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

/**
 * Settings item with a progress bar (percent; negative: unknown; null: hidden).
 */
public class ProgressSettingsAction extends RunnableSettingsAction {

	private VikiClientProperty<Double> progressProperty;

	public VikiClientProperty<Double> getProgressProperty() {
		return progressProperty;
	}

	public void setProgressProperty(VikiClientProperty<Double> progressProperty) {
		this.progressProperty = progressProperty;
	}
}
