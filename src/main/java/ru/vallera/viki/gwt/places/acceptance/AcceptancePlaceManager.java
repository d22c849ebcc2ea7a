/*
 * Declares what the program can do with the documents screen: fill and refresh its document and
 * contact lists, open a document or contact, and select, scroll to, add or delete list rows named
 * by their identity string. Being a DefaultPlaceManager, it also switches the browser to the place
 * named by getPlaceName.
 */
package ru.vallera.viki.gwt.places.acceptance;

import java.util.Optional;

import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentEntity;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentItem;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentListEntity;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentPositionItem;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentUpdateEntity;
import ru.vallera.viki.gwt.entities.acceptance.edo.EdoContactEntity;
import ru.vallera.viki.gwt.entities.acceptance.edo.EdoContactListEntity;
import ru.vallera.viki.gwt.places.DefaultPlaceManager;

/**
 * The documents screen (acceptance, EDO, rests): the list of documents and the open one.
 */
public interface AcceptancePlaceManager extends DefaultPlaceManager {

	/**
	 * The inherited show and showWith switch the browser by getPlaceName, not by a fixed name in
	 * this interface.
	 */
	void setPlaceName(String name);

	void updateWaybill(EgaisDocumentUpdateEntity documentUpdate);

	void updateWaybillItems(EgaisDocumentListEntity list);

	void updateContactItems(EdoContactListEntity contactList);

	EgaisDocumentEntity getCurrentEntity();

	void showWaybill(EgaisDocumentEntity document);

	void showContact(EdoContactEntity contact);

	void showDocument(EgaisDocumentEntity document);

	void showHint(String message);

	void selectItem(String identity);

	void selectContactItem(String identity);

	void scrollToPosition(String identity);

	void deletePosition(String identity);

	void addPosition(EgaisDocumentPositionItem actionAdd, String idAfter);

	/**
	 * The Optional lets a caller handle an identity with no item without a null check.
	 */
	Optional<EgaisDocumentItem> getCurrentListEntity(String identity);

	Optional<EgaisDocumentItem> getCurrentContactListEntity(String identity);

	void deselectContactItem();

	void deselectItem();
}
