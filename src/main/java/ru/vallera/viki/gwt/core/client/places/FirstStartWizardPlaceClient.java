package ru.vallera.viki.gwt.core.client.places;

/**
 * What the browser sends to the first start wizard.
 */
public interface FirstStartWizardPlaceClient {

	void fireWidgetIsReady();
}
