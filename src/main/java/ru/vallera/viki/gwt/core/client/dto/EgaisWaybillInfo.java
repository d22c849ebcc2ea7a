/*
 * Base for waybill infos: the no-argument form uses ACCEPTANCE, and subclasses such as the NATTN
 * info pass their own kind.
 */
package ru.vallera.viki.gwt.core.client.dto;

/**
 * Info of an EGAIS waybill.
 */
public class EgaisWaybillInfo extends EgaisDocumentInfo {
	public EgaisWaybillInfo() {
		super(EgaisDocumentType.ACCEPTANCE);
	}

	protected EgaisWaybillInfo(EgaisDocumentType type) {
		super(type);
	}
}
