package ru.vallera.viki.gwt.core.client.dto;

/**
 * Info of an EDO waybill.
 */
public class EdoWaybillInfo extends EgaisDocumentInfo {
	public EdoWaybillInfo() {
		super(EgaisDocumentType.ACCEPTANCE);
	}
}
