/*
 * Partial update of the open document: new footer buttons plus two total amounts, with the
 * EgaisDocumentUpdateInfo it inherits. The task is built through void setters and dispatched as an
 * EgaisDocumentUpdateEvent.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import java.util.List;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.EgaisDocumentUpdateInfo;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.EgaisDocumentUpdateEvent;

/**
 * Updates the open document: its footer buttons and its totals.
 */
public class EgaisDocumentUpdateTask extends Task<EgaisDocumentUpdateInfo> implements TaskWithGwtEvent {

	private List<DialogAction> footerActions;
	/**
	 * Both totals are String properties, so they arrive as text and this class does no arithmetic
	 * or formatting.
	 */
	private VikiClientProperty<String> totalAmount;
	private VikiClientProperty<String> realTotalAmount;

	public List<DialogAction> getFooterActions() {
		return footerActions;
	}

	/**
	 * The caller's list is stored as is, not copied, so later changes to it show through this
	 * task.
	 */
	public void setFooterActions(List<DialogAction> footerActions) {
		this.footerActions = footerActions;
	}

	public VikiClientProperty<String> getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(VikiClientProperty<String> totalAmount) {
		this.totalAmount = totalAmount;
	}

	public VikiClientProperty<String> getRealTotalAmount() {
		return realTotalAmount;
	}

	public void setRealTotalAmount(VikiClientProperty<String> realTotalAmount) {
		this.realTotalAmount = realTotalAmount;
	}

	/**
	 * Each call wraps this task in a new event.
	 */
	@Override
	public GwtEvent createGwtEvent() {
		return new EgaisDocumentUpdateEvent(this);
	}
}
