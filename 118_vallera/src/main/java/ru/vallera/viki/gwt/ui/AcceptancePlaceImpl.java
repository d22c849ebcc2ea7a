/*
 * Acceptance place that keeps the current document, contact and their lists, and forwards each to
 * the UI through an AcceptanceEventSource. Showing and list updates go through three GraveDigger
 * instances, each handed the entity plus a callback that sends the task to the event source;
 * documents and contacts share one digger, waybill and contact lists share another. Selection,
 * lookup and deselection then work on the stored lists locally, while position add and delete
 * change the stored document before sending a task.
 */
package ru.vallera.viki.gwt.ui;

import java.util.Optional;

import ru.vallera.viki.gwt.core.client.dto.EgaisScrollPositionInfo;
import ru.vallera.viki.gwt.core.client.eventsources.AcceptanceEventSource;
import ru.vallera.viki.gwt.core.client.tasks.EgaisAddPositionTask;
import ru.vallera.viki.gwt.core.client.tasks.EgaisDeletePositionTask;
import ru.vallera.viki.gwt.core.client.tasks.EgaisScrollPositionTask;
import ru.vallera.viki.gwt.core.client.tasks.ShowWaybillHintTask;
import ru.vallera.viki.gwt.entities.GraveDigger;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentEntity;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentItem;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentListEntity;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentListGroup;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentPositionItem;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentUpdateEntity;
import ru.vallera.viki.gwt.entities.acceptance.edo.EdoContactEntity;
import ru.vallera.viki.gwt.entities.acceptance.edo.EdoContactListEntity;
import ru.vallera.viki.gwt.main.HasEventSourceClientImpl;
import ru.vallera.viki.gwt.places.acceptance.AcceptancePlace;

class AcceptancePlaceImpl extends HasEventSourceClientImpl<AcceptanceEventSource> implements AcceptancePlace {
  /**
   * Shared by showWaybill, showContact and showDocument.
   */
  private GraveDigger documentGraveDigger = new GraveDigger();
  /**
   * Shared by updateWaybillItems and updateContactItems.
   */
  private GraveDigger documentItemsGraveDigger = new GraveDigger();
  private GraveDigger documentUpdatesGraveDigger = new GraveDigger();

  private EgaisDocumentEntity currentDocument;
  private EdoContactEntity currentContact;

  private EgaisDocumentListEntity currentList;
  private EdoContactListEntity currentContactList;
  private String name;

  @Override
  public void updateWaybill(EgaisDocumentUpdateEntity documentUpdate) {
    documentUpdatesGraveDigger.entityBorned(documentUpdate, task -> getEventSourceSync().updateCurrentWaybill(task));
  }

  @Override
  public void updateWaybillItems(EgaisDocumentListEntity list) {
    // Stored so that selectItem, deselectItem and getCurrentListEntity search this list.
    this.currentList = list;
    documentItemsGraveDigger.entityBorned(list, task -> getEventSourceSync().updateWaybillItems(task));
  }

  @Override
  public void updateContactItems(EdoContactListEntity contactList) {
    currentContactList = contactList;
    documentItemsGraveDigger.entityBorned(contactList, task -> getEventSourceSync().updateContactItems(task));
  }

  @Override
  public EgaisDocumentEntity getCurrentEntity() {
    return currentDocument;
  }

  @Override
  public void showWaybill(EgaisDocumentEntity document) {
    currentDocument = document;
    documentGraveDigger.entityBorned(document, task -> getEventSourceSync().showWayBill(task));
  }

  @Override
  public void showContact(EdoContactEntity contact) {
    currentContact = contact;
    documentGraveDigger.entityBorned(contact, task -> getEventSourceSync().showContact(task));
  }

  @Override
  public void showDocument(EgaisDocumentEntity document) {
    currentDocument = document;
    // Unlike showWaybill, the task goes to showWith instead of a dedicated event source method.
    documentGraveDigger.entityBorned(document, this::showWith);
  }

  @Override
  public void showHint(String message) {
    getEventSourceSync().showHint(new ShowWaybillHintTask(message));
  }

  @Override
  public void selectItem(String identity) {
    // Marks only the matching item selected; it does not clear other selections, which
    // deselectItem does for the whole list.
    getCurrentListEntity(identity).ifPresent(a -> a.select(true));
  }

  @Override
  public void selectContactItem(String identity) {
    getCurrentContactListEntity(identity).ifPresent(a -> a.select(true));
  }

  @Override
  public void scrollToPosition(String identity) {
    getEventSourceSync().scrollToPosition(new EgaisScrollPositionTask(new EgaisScrollPositionInfo(identity)));
  }

  @Override
  public void deletePosition(String identity) {
    // Requires a document from showWaybill or showDocument; the stored copy is changed first, then
    // the UI is told which identity to remove.
    currentDocument.deletePosition(identity);
    getEventSourceSync().deletePosition(new EgaisDeletePositionTask(new EgaisScrollPositionInfo(identity)));
  }

  @Override
  public void addPosition(EgaisDocumentPositionItem actionAdd, String idAfter) {
    currentDocument.addPosition(actionAdd);
    // The task carries the client action built against the document's shadow, plus the given
    // idAfter.
    getEventSourceSync().addPosition(new EgaisAddPositionTask(actionAdd.createClientAction(currentDocument.getShadow())).setIdAfter(idAfter));
  }

  @Override
  public Optional<EgaisDocumentItem> getCurrentListEntity(String identity) {
    // A null list or a null identity yields empty without searching.
    if (currentList == null || identity == null) {
      return Optional.empty();
 }
    // Linear search over every group's items, returning the first whose identity equals the
    // argument; for example identity "7" with one group holding items "5" and "7" matches the
    // second item.
    for (EgaisDocumentListGroup g : currentList.getGroups()) {
      for (EgaisDocumentItem i : g.getItems()) {
        if (identity.equals(i.getIdentity())) {
          return Optional.of(i);
        }
      }
    }
    return Optional.empty();
  }

  @Override
  public Optional<EgaisDocumentItem> getCurrentContactListEntity(String identity) {
    if (currentContactList == null || identity == null) {
      return Optional.empty();
 }
    // Same search as getCurrentListEntity, but over the contact list, whose groups also hold
    // EgaisDocumentItem entries.
    for (EgaisDocumentListGroup g : currentContactList.getGroups()) {
      for (EgaisDocumentItem i : g.getItems()) {
        if (identity.equals(i.getIdentity())) {
          return Optional.of(i);
        }
      }
    }
    return Optional.empty();
  }

  @Override
  public void deselectContactItem() {
    if (currentContactList == null) {
      return;
 }
    // Clears selection on every item in every group; does nothing if no contact list was set.
    currentContactList.getGroups().forEach(g -> g.getItems().forEach(a -> a.select(false)));
  }

  @Override
  public void deselectItem() {
    if (currentList == null) {
      return;
    }
    currentList.getGroups().forEach(g -> g.getItems().forEach(a -> a.select(false)));
  }

@Override
public void setPlaceName(String name) {
  this.name = name;
}

@Override
public String getPlaceName() {
  // Falls back to "acceptance" until setPlaceName gives a non-null name.
  return name == null ? "acceptance" : name;
}

}
