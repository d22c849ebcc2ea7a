/*
 * Full view of an open document: a list of position actions, a list of card fields, footer buttons
 * and a save action, with the EgaisDocumentInfo it inherits. The task is filled through its void
 * setters and then wrapped in an EgaisDocumentEvent. EgaisDocumentUpdateTask later carries only
 * new footer buttons and totals for the same screen.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import java.util.List;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.card.CardReflex;
import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.EgaisDocumentInfo;
import ru.vallera.viki.gwt.core.client.places.acceptance.EgaisDocumentPositionAction;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.EgaisDocumentEvent;

/**
 * Shows a document: its positions, the card of its fields, the footer buttons and the action that
 * saves the receipts note.
 */
public class EgaisDocumentTask extends Task<EgaisDocumentInfo> implements TaskWithGwtEvent {

	/**
	 * Each position entry is an EgaisDocumentPositionAction, the same type that
	 * EgaisAddPositionTask inserts.
	 */
	private List<EgaisDocumentPositionAction> egaisDocumentPositionActions;
	private List<DialogAction> footerActions;
	/**
	 * Each list setter keeps the caller's list itself, so edits made to it after the set show
	 * through this task.
	 */
	private List<CardReflex> cardReflexList;
	private DialogAction saveTicketsAction;

	public List<EgaisDocumentPositionAction> getEgaisDocumentPositionActions() {
		return egaisDocumentPositionActions;
	}

	public void setEgaisDocumentPositionActions(List<EgaisDocumentPositionAction> egaisDocumentPositionActions) {
		this.egaisDocumentPositionActions = egaisDocumentPositionActions;
	}

	public List<DialogAction> getFooterActions() {
		return footerActions;
	}

	/**
	 * This list is the one that EgaisDocumentUpdateTask can later replace with its own
	 * footerActions, without resending the positions.
	 */
	public void setFooterActions(List<DialogAction> footerActions) {
		this.footerActions = footerActions;
	}

	public List<CardReflex> getCardReflexList() {
		return cardReflexList;
	}

	public void setCardReflexList(List<CardReflex> cardReflexList) {
		this.cardReflexList = cardReflexList;
	}

	public DialogAction getSaveTicketsAction() {
		return saveTicketsAction;
	}

	public void setSaveTicketsAction(DialogAction saveTicketsAction) {
		this.saveTicketsAction = saveTicketsAction;
	}

	/**
	 * This builds a new event around this task on each call.
	 */
	@Override
	public GwtEvent createGwtEvent() {
		return new EgaisDocumentEvent(this);
	}
}
