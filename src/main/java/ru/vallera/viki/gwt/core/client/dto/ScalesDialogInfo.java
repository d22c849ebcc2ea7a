package ru.vallera.viki.gwt.core.client.dto;

/**
 * Info of the dialog of a weight read from the scales.
 */
public class ScalesDialogInfo extends PriceDialogInfo {
}
