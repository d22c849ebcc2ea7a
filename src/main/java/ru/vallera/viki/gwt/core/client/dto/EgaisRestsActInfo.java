package ru.vallera.viki.gwt.core.client.dto;

/**
 * Info of an EGAIS act on the rests (write-off, move, invoice).
 */
public class EgaisRestsActInfo extends EgaisDocumentInfo {
	public EgaisRestsActInfo() {
		super(EgaisDocumentType.RESTSACT);
	}
}
