package ru.vallera.viki.gwt.core.client.dto;

/**
 * Kind of a document on the documents screen.
 */
public enum EgaisDocumentType {
	ACCEPTANCE, RETURN_WAYBILL, NATTN, RESTSACT
}
