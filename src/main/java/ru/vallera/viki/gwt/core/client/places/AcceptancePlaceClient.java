package ru.vallera.viki.gwt.core.client.places;

/**
 * What the browser sends to the documents screen (nothing beyond the dialogs and actions of its entities).
 */
public interface AcceptancePlaceClient {
}
