package ru.vallera.viki.gwt.core.client.dto;

/**
 * Info of an EGAIS waybill whose reply about the unaccepted waybills (NATTN) is shown.
 */
public class EgaisNATTNInfo extends EgaisWaybillInfo {
	public EgaisNATTNInfo() {
		super(EgaisDocumentType.NATTN);
	}
}
