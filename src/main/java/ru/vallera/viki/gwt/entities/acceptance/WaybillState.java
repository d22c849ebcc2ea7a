package ru.vallera.viki.gwt.entities.acceptance;

/**
 * State of a document, shown as a style of its screen.
 */
public enum WaybillState {
	DEFAULT("-default"),
	CHANGE_QUANTITY("-change-quantity"),
	CHANGE_BARCODE("-change-barcode"),
	REQUEST_WAYBILL("-request-waybill"),
	REQUEST_NATTN("-request-nattn");

	private final String style;

	WaybillState(String style) {
		this.style = style;
	}

	public String getStyle() {
		return style;
	}
}
